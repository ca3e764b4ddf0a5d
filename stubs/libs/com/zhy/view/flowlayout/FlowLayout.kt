// Stand-in for the tag flow layout library's FlowLayout: lays its children out in rows that wrap.
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

open class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** Rows shown at most; 0 shows every row. Children of later rows are not shown. */
    protected var maxRows = 0

    private val rows = mutableListOf<MutableList<View>>()
    private val rowHeights = mutableListOf<Int>()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val lineWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else widthSize - paddingLeft - paddingRight
        rows.clear()
        rowHeights.clear()
        var row = mutableListOf<View>()
        var rowWidth = 0
        var rowHeight = 0
        var maxWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (row.isNotEmpty() && rowWidth + childWidth > lineWidth) {
                rows.add(row)
                rowHeights.add(rowHeight)
                row = mutableListOf()
                rowWidth = 0
                rowHeight = 0
            }
            row.add(child)
            rowWidth += childWidth
            rowHeight = maxOf(rowHeight, childHeight)
            maxWidth = maxOf(maxWidth, rowWidth)
        }
        if (row.isNotEmpty()) {
            rows.add(row)
            rowHeights.add(rowHeight)
        }
        val shown = if (maxRows > 0) minOf(maxRows, rows.size) else rows.size
        val height = paddingTop + paddingBottom + rowHeights.take(shown).sum()
        val width = if (widthMode == MeasureSpec.EXACTLY) widthSize
        else resolveSize(maxWidth + paddingLeft + paddingRight, widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    /**
     * Each row starts at paddingLeft and runs from left to right, because this stub ignores the
     * tag_gravity attribute. The library's FlowLayout reads that attribute from the XML and can
     * centre or right-align each row.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val shown = if (maxRows > 0) minOf(maxRows, rows.size) else rows.size
        var top = paddingTop
        rows.forEachIndexed { index, row ->
            var left = paddingLeft
            for (child in row) {
                if (index >= shown) {
                    child.layout(0, 0, 0, 0)
                    continue
                }
                val lp = child.layoutParams as MarginLayoutParams
                val childLeft = left + lp.leftMargin
                val childTop = top + lp.topMargin
                child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
                left += child.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            if (index < shown) top += rowHeights[index]
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams {
        return MarginLayoutParams(p)
    }

    override fun checkLayoutParams(p: LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }
}
