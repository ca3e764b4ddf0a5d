/*
 * Reply of the now-have call: usable_goldcoin and usable_active, both Ints.
 */
package com.valrobex.wangzhelibao.bean

class NowHaveBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var usable_goldcoin: Int = 0
        var usable_active: Int = 0
    }
}
