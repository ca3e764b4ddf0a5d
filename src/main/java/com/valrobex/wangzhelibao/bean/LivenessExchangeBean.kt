/*
 * Reply of GET liveness/exchange_list: each entry pairs a user_nick with an operate_gold.
 */
package com.valrobex.wangzhelibao.bean

class LivenessExchangeBean {
    var code: Int = 0
    var msg: String? = null
    var data: List<Data>? = null

    class Data {
        var user_nick: String = ""
        var operate_gold: Int = 0
    }
}
