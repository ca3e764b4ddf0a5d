/*
 * Gson reply of the article-list call: data.list holds each article's id, title, cover image and
 * read count.
 */
package com.valrobex.wangzhelibao.bean

class GlListBean {
    var code: Int = 0
    var msg: String? = null
    var data: GlData? = null

    class GlData {
        var list: List<GlItem>? = null

        class GlItem {
            var article_id: Int = 0
            var title: String = ""
            var cover_img: String = ""
            var read_count: Int = 0
        }
    }
}
