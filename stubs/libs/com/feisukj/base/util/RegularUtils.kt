// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

object RegularUtils {
    private val PHONE = Regex("^1[3-9]\\d{9}$")

    /** A mainland mobile number: 11 digits starting 13..19. */
    @JvmStatic
    fun validatePhoneNumber(phone: String): Boolean = PHONE.matches(phone)
}
