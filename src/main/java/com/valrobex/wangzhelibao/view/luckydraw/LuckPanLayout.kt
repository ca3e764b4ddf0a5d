package com.valrobex.wangzhelibao.view.luckydraw

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

/**
 * Holds the RotatePan (a direct child), draws the pointer at the pan's top and spins the pan.
 */
class LuckPanLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var animationEndListener: AnimationEndListener? = null
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = POINTER_COLOR }
    private val pointer = Path()

    interface AnimationEndListener {
        fun endAnimation(position: Int)
    }

    fun setAnimationEndListener(animationEndListener: AnimationEndListener) {
        this.animationEndListener = animationEndListener
    }

    /**
     * Spins the pan clockwise so that sector index stops under the pointer, then reports the
     * sector found under the pointer from the final angle. x is read as the time per sector
     * passed, in ms: the pan makes FULL_TURNS whole turns plus the way to the sector, so
     * rotate(index, 100) lasts 3.2 to 3.9 s.
     */
    fun rotate(index: Int, x: Int) {
        val pan = findPan() ?: return
        val from = pan.rotation % 360f
        // Sector i is under the pointer when the rotation is -i * SECTOR_ANGLE (mod 360).
        var way = (360f - index * RotatePan.SECTOR_ANGLE - from) % 360f
        if (way < 0) way += 360f
        val sweep = FULL_TURNS * 360f + way
        val animator = ObjectAnimator.ofFloat(pan, View.ROTATION, from, from + sweep)
        animator.duration = (sweep / RotatePan.SECTOR_ANGLE * x).toLong()
        animator.interpolator = DecelerateInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animationEndListener?.endAnimation(sectorUnderPointer(pan.rotation))
            }
        })
        animator.start()
    }

    private fun sectorUnderPointer(rotation: Float): Int {
        val angle = (rotation % 360f + 360f) % 360f
        return Math.round((360f - angle) / RotatePan.SECTOR_ANGLE) % RotatePan.SECTOR_COUNT
    }

    private fun findPan(): RotatePan? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is RotatePan) return child
        }
        return null
    }

    /**
     * The pointer is a small triangle over the pan's top edge, pointing at the centre.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val pan = findPan() ?: return
        val size = Math.min(pan.width, pan.height) / 10f
        if (size <= 0) return
        val cx = pan.left + pan.width / 2f
        val top = pan.top + pan.height / 2f - Math.min(pan.width, pan.height) / 2f
        pointer.reset()
        pointer.moveTo(cx - size / 2, top)
        pointer.lineTo(cx + size / 2, top)
        pointer.lineTo(cx, top + size)
        pointer.close()
        canvas.drawPath(pointer, pointerPaint)
    }

    companion object {
        private const val FULL_TURNS = 4
        private const val POINTER_COLOR = 0xFFE53935.toInt()
    }
}
