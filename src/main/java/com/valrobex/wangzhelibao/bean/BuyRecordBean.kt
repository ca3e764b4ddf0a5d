/*
 * Gson reply of the buy-record call: an Int code and, under data.list, one ItemBean per purchase.
 */
package com.valrobex.wangzhelibao.bean

class BuyRecordBean {
    var code: Int = 0
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var list: List<ItemBean>? = null

        class ItemBean {
            var commodity_id: Int = 0
            var commodity_name: String = ""
            var commodity_img: String = ""
            var buy_price: Int = 0
            var create_time: String = ""
        }
    }
}
