/*
 * Reply of the now-hold call: one nullable HoldItem for each free-page ball, named like the six
 * business ids in Constants. Gson leaves a ball null when its key is missing from the JSON.
 */
package com.valrobex.wangzhelibao.bean

class NowHoldBean {
    var code: Int = 0
    var msg: String? = null
    var data: Hold? = null

    class Hold {
        var sign: HoldItem? = null
        var lottery: HoldItem? = null
        var share: HoldItem? = null
        var strategy: HoldItem? = null
        var vdo_one: HoldItem? = null
        var vdo_two: HoldItem? = null

        class HoldItem {
            var have: Int = 0
            var able: Int = 0
            var typeId: Int? = null
            var name: String? = null
        }
    }
}
