/*
 * Gson reply of the rush-click call, with goldcoin in data and an Int code.
 */
package com.valrobex.wangzhelibao.bean

class ClickRushBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var goldcoin: Int = 0
    }
}
