/*
 * Gson reply of the lottery-draw call: type, goldcoin and afterwards, each an Int.
 */
package com.valrobex.wangzhelibao.bean

class LotteryBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var type: Int = 0
        var goldcoin: Int = 0
        var afterwards: Int = 0
    }
}
