/*
 * Reply of GET share/url: a String code and data.down_url.
 */
package com.valrobex.wangzhelibao.bean

class ShareBean {
    var code: String? = null
    var msg: String? = null
    var data: Data? = null

    class Data {
        var down_url: String? = null
    }
}
