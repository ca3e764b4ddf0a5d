/*
 * Reply of GET rush/list: the server's nowTime and a list of rounds, each holding a start_time and
 * its commodities.
 */
package com.valrobex.wangzhelibao.bean

class RushBuyBean {
    var code: Int = 0
    var msg: String? = null
    var data: RushBuyData? = null

    class RushBuyData {
        /**
         * Long? here and in start_time, so an absent key stays null instead of becoming 0, unlike
         * the Int fields below.
         */
        var nowTime: Long? = null
        var list: List<DataList>? = null

        class DataList {
            var start_time: Long? = null
            var commodity: MutableList<Commodity>? = null

            class Commodity {
                var id: Int = 0
                var name: String = ""
                var img_url: String = ""
                var discount_price: Int = 0
            }
        }
    }
}
