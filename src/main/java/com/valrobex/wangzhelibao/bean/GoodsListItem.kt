/*
 * One good in the goods-list reply; its prices and counts are plain Ints.
 */
package com.valrobex.wangzhelibao.bean

class GoodsListItem {
    var id: Int = 0
    var name: String = ""
    var img_url: String = ""
    var original_price: Int = 0
    var discount_price: Int = 0
    var count: Int = 0
    var isRushBuy: Int = 0
}
