/*
 * Reply of the sign-click call, holding only an Int code and a message.
 */
package com.valrobex.wangzhelibao.bean

class SignBean {
    var code: Int = 0
    var msg: String? = null
}
