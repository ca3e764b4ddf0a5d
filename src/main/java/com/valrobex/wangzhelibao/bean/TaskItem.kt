/*
 * Because id and name both have defaults, Kotlin also gives this class a no-arg constructor.
 */
package com.valrobex.wangzhelibao.bean

class TaskItem(var id: Int = 0, var name: String = "") {
    var describe: String = ""
    var img_url: String = ""
    var show_award: Int = 0
}
