/*
 * Reply of the visitor call: the user's ids, profile, usable gold and active counts, and push
 * flag. data starts as an empty Data instead of null, but JSON with data set to null still leaves
 * it null.
 */
package com.valrobex.wangzhelibao.bean

class UserBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data = Data()

    class Data {
        var user_id: Int = 0
        var user_unique: String = ""
        var user_nick: String = ""
        var user_avatar: String = ""
        var user_mobile: String = ""
        var user_open_id: String = ""
        var user_usable_goldcoin: Int = 0
        var user_usable_active: Int = 0
        var user_allow_push: Int = 0
    }
}
