/*
 * Gson reply of the GET category/list call: an Int code and data.list of id and name pairs.
 */
package com.valrobex.wangzhelibao.bean

class CategoryBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var list: List<Item>? = null
    }

    class Item {
        var id: Int = 0
        var name: String = ""
    }
}
