// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import android.content.Context
import android.content.SharedPreferences
import com.feisukj.base.BaseApplication

/** The app's key-value store. Every put is saved at once (apply) and returns this for chaining. */
class SPUtil private constructor() {

    companion object {
        private val instance = SPUtil()

        @JvmStatic
        fun getInstance(): SPUtil = instance
    }

    private val sp: SharedPreferences
        get() = BaseApplication.application.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    fun getInt(key: String): Int = sp.getInt(key, 0)

    fun getLong(key: String): Long = sp.getLong(key, 0L)

    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)

    fun getString(key: String): String? = sp.getString(key, null)

    fun putInt(key: String, value: Int): SPUtil {
        sp.edit().putInt(key, value).apply()
        return this
    }

    fun putLong(key: String, value: Long): SPUtil {
        sp.edit().putLong(key, value).apply()
        return this
    }

    fun putBoolean(key: String, value: Boolean): SPUtil {
        sp.edit().putBoolean(key, value).apply()
        return this
    }

    fun putString(key: String, value: String?): SPUtil {
        sp.edit().putString(key, value).apply()
        return this
    }
}
