/*
 * Reply of the sign-list call: the server time, the last sign-in time with a history string, and a
 * list of award amounts.
 */
package com.valrobex.wangzhelibao.bean

class SignListBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var now_server_time: Long = 0
        var list: SignInfo? = null
        var award: List<Award>? = null
    }

    class SignInfo {
        var signin_last_time: Long = 0
        var signin_history: String? = null
    }

    class Award {
        var award: Int = 0
    }
}
