package com.valrobex.wangzhelibao

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager whose smooth scroll moves slowly and evenly, so that
 * smoothScrollToPosition on the endless liveness feed turns into a steady auto-scroll.
 */
class AutoScrollLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // The super constructor may call this, so the value must not come from a field of this
            // object.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return MILLISECONDS_PER_DP / displayMetrics.density
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    companion object {
        /**
         * 40 ms per dp: one 60 dp row passes in about 2.4 s.
         */
        private const val MILLISECONDS_PER_DP = 40f
    }
}
