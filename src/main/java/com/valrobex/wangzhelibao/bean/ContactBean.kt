/*
 * Gson reply of the GET contact/list call; data is the list itself, with no wrapping object.
 */
package com.valrobex.wangzhelibao.bean

class ContactBean {
    var code: Int = 0
    var msg: String? = null
    var data: List<ContactItemBean>? = null

    class ContactItemBean {
        var id: Int = 0
        var name: String = ""
        var number: String = ""
        var time: String = ""
    }
}
