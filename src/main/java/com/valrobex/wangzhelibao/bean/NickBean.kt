/*
 * Reply of the re-nick call: a String code and data.user_nick.
 */
package com.valrobex.wangzhelibao.bean

class NickBean {
    var code: String? = null
    var msg: String? = null
    var data: Data? = null

    class Data {
        var user_nick: String = ""
    }
}
