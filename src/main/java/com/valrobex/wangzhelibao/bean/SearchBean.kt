/*
 * Reply of the goods-search call: data.list of SearchListItem.
 */
package com.valrobex.wangzhelibao.bean

class SearchBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var list: List<SearchListItem>? = null
    }
}
