/*
 * Gson reply of the goods-exchange call: a String code and a url in data.
 */
package com.valrobex.wangzhelibao.bean

class ExchangeBean {
    var code: String? = null
    var msg: String? = null
    var data: Data? = null

    class Data {
        var url: String? = null
    }
}
