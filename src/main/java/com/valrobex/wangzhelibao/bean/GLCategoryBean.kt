/*
 * Reply of GET article/category: a bare list whose ids and names may be null.
 */
package com.valrobex.wangzhelibao.bean

class GLCategoryBean {
    var code: Int = 0
    var msg: String? = null
    var data: List<GlCategoryList>? = null

    class GlCategoryList {
        var id: Int? = null
        var name: String? = null
    }
}
