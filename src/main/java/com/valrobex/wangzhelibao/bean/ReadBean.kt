/*
 * Reply of the article-reading call: title, content and goldcoin, all nullable.
 */
package com.valrobex.wangzhelibao.bean

class ReadBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var title: String? = null
        var content: String? = null
        var goldcoin: Int? = null
    }
}
