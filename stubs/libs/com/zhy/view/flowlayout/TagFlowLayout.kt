// Stand-in for the tag flow layout library's TagFlowLayout (with the click, long-click and row-limit members the app uses).
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View

class TagFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlowLayout(context, attrs, defStyleAttr) {

    private var onTagClickListener: OnTagClickListener? = null
    private var onLongClickListener: OnLongClickListener? = null

    var adapter: TagAdapter<*>? = null
        set(value) {
            field = value
            value?.onDataChanged = { changeAdapter() }
            changeAdapter()
        }

    /** Rebuilds one tag view per item of the adapter. */
    private fun changeAdapter() {
        removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val adapter = adapter as TagAdapter<Any?>? ?: return
        for (i in 0 until adapter.getCount()) {
            val view = adapter.getView(this, i, adapter.getItem(i))
            view.setOnClickListener { onTagClickListener?.onTagClick(it, i, this) }
            view.setOnLongClickListener {
                onLongClickListener?.onLongClick(it, i)
                onLongClickListener != null
            }
            addView(view)
        }
    }

    fun setOnTagClickListener(listener: OnTagClickListener) {
        onTagClickListener = listener
    }

    fun setOnLongClickListener(listener: OnLongClickListener) {
        onLongClickListener = listener
    }

    /** true shows at most two rows of tags, false shows them all. */
    fun setLimit(limit: Boolean) {
        maxRows = if (limit) 2 else 0
        requestLayout()
    }

    interface OnTagClickListener {
        fun onTagClick(view: View?, position: Int, parent: FlowLayout?)
    }

    interface OnLongClickListener {
        fun onLongClick(v: View?, position: Int)
    }
}
