/*
 * Draws a row of equal rounded cells, one per award, spread across the view's width, at a fixed
 * height unless the parent sets one. setData stores the count of signed days, today's signed flag
 * and the awards, then asks for a redraw. onDraw works out the cell width, text size and positions
 * from these each time it runs, and draws nothing for an empty list.
 */
package com.valrobex.wangzhelibao.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * The sign-in awards: one cell per award in the order given, showing "+award" and its day. The
 * first signDay cells are marked as signed; while today is not signed yet, the next cell is
 * outlined as today's.
 */
class SignView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var signDay = 0
    private var isSign = false
    private var list: List<Int> = emptyList()

    private val density = resources.displayMetrics.density
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val todayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = TODAY_COLOR
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    fun setData(signDay: Int, isSign: Boolean, list: List<Int>) {
        this.signDay = signDay
        this.isSign = isSign
        this.list = list
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize takes the parent's offered width under both AT_MOST and EXACTLY, so
        // wrap_content still spans the available width.
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // Asks for 64 dp plus vertical padding: 192 px at density 3 with no padding. resolveSize
        // caps this under AT_MOST and replaces it under EXACTLY.
        val height = resolveSize((HEIGHT_DP * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = list.size
        if (count == 0) return
        val gap = GAP_DP * density
        val radius = 6 * density
        // The width left after padding and count - 1 gaps is split evenly. For 7 cells in 1000 px
        // at density 3, with 12 px gaps, each cell is (1000 - 72) / 7, about 132.6 px.
        val cellWidth = (width - paddingLeft - paddingRight - gap * (count - 1)) / count
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        // The text is 12 sp but no more than the cell width / 3.5. For 132.6 px cells the cap is
        // about 37.9 px, so at a scale of 3 the 36 px of 12 sp is used.
        val textSize = Math.min(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SP, resources.displayMetrics),
            cellWidth / 3.5f
        )
        textPaint.textSize = textSize
        for (i in 0 until count) {
            val left = paddingLeft + i * (cellWidth + gap)
            rect.set(left, top, left + cellWidth, bottom)
            val signed = i < signDay
            cellPaint.color = if (signed) SIGNED_COLOR else UNSIGNED_COLOR
            canvas.drawRoundRect(rect, radius, radius, cellPaint)
            // Outlined only while today is unsigned. When signDay is list.size or more, no index
            // matches and no cell is outlined.
            if (!isSign && i == signDay) {
                // The stroke is centred on the path, so insetting by half its width keeps the 2 dp
                // outline inside the cell's bounds.
                val inset = todayPaint.strokeWidth / 2
                rect.inset(inset, inset)
                canvas.drawRoundRect(rect, radius, radius, todayPaint)
                rect.inset(-inset, -inset)
            }
            textPaint.color = if (signed) Color.WHITE else AWARD_COLOR
            // The award baseline sits 0.3 text sizes above the cell centre and the day label 1.1
            // below it: 10.8 px and 39.6 px at a text size of 36 px.
            canvas.drawText("+" + list[i], rect.centerX(), rect.centerY() - textSize * 0.3f, textPaint)
            textPaint.color = if (signed) Color.WHITE else DAY_COLOR
            canvas.drawText(if (signed) "已签" else "第" + (i + 1) + "天", rect.centerX(), rect.centerY() + textSize * 1.1f, textPaint)
        }
    }

    companion object {
        private const val HEIGHT_DP = 64
        private const val GAP_DP = 4
        private const val TEXT_SP = 12f
        /**
         * These ARGB literals exceed Int.MAX_VALUE and so are Longs; toInt keeps their bit pattern
         * as the Int colour that Paint expects.
         */
        private const val SIGNED_COLOR = 0xFFFFB300.toInt()
        private const val UNSIGNED_COLOR = 0xFFFFF3E0.toInt()
        private const val TODAY_COLOR = 0xFFFF5722.toInt()
        private const val AWARD_COLOR = 0xFFFF6D00.toInt()
        private const val DAY_COLOR = 0xFF999999.toInt()
    }
}
