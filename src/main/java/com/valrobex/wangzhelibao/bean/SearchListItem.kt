/*
 * One search hit; unlike GoodsListItem, it has no discount_price or isRushBuy.
 */
package com.valrobex.wangzhelibao.bean

class SearchListItem {
    var id: Int = 0
    var name: String = ""
    var img_url: String = ""
    var original_price: Int = 0
    var count: Int = 0
}
