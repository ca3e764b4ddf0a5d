/*
 * Gson reply of the bind-mobile and allow-push calls; code is a String.
 */
package com.valrobex.wangzhelibao.bean

class BindingBean {
    var code: String? = null
    var msg: String? = null
    var data: Data? = null

    class Data {
        var goldcoin: Int = 0
    }
}
