// Stand-in for the tag flow layout library's TagAdapter (with the setData member the app uses).
package com.zhy.view.flowlayout

import android.view.View

abstract class TagAdapter<T>(private var datas: List<T>) {

    /** Set by the TagFlowLayout showing this adapter. */
    internal var onDataChanged: (() -> Unit)? = null

    abstract fun getView(parent: FlowLayout?, position: Int, t: T): View

    fun getCount(): Int {
        return datas.size
    }

    fun getItem(position: Int): T {
        return datas[position]
    }

    fun setData(list: List<T>) {
        datas = list
    }

    fun notifyDataChanged() {
        onDataChanged?.invoke()
    }
}
