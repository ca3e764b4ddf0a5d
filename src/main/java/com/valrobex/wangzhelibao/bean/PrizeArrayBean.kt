/*
 * Reply of GET lottery/prizes: data.list of prizes, each with a nullable describe and img_url.
 */
package com.valrobex.wangzhelibao.bean

class PrizeArrayBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var list: List<Item>? = null
    }

    class Item {
        var describe: String? = null
        var img_url: String? = null
    }
}
