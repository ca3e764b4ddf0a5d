/*
 * Reply of GET goods/hot_history: a mutable list of names with their counts.
 */
package com.valrobex.wangzhelibao.bean

class HotHistoryBean {
    var code: Int = 0
    var msg: String? = null
    var data: MutableList<Item>? = null

    class Item {
        var name: String = ""
        var count: Int = 0
    }
}
