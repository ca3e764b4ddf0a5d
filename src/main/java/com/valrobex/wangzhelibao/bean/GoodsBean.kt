/*
 * Gson reply of the goods-list call: a total and a mutable list of GoodsListItem.
 */
package com.valrobex.wangzhelibao.bean

class GoodsBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var total: Int = 0
        var list: MutableList<GoodsListItem>? = null
    }
}
