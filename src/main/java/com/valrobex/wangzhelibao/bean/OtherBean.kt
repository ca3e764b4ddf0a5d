/*
 * Reply that holds only a String code and a message; feedback and logout both use it.
 */
package com.valrobex.wangzhelibao.bean

class OtherBean {
    var code: String? = null
    var msg: String? = null
}
