/*
 * Reply of GET task/list, split into a first task list and a daily task list.
 */
package com.valrobex.wangzhelibao.bean

class TaskBean {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data {
        var first: MutableList<TaskItem>? = null
        var daily: MutableList<TaskItem>? = null
    }
}
