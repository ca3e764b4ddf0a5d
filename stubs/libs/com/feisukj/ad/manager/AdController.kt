// Stand-in for the ad SDK's AdController: it never shows an ad, and every rewarded video reports error().
package com.feisukj.ad.manager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

class AdController private constructor(private val page: String) {

    class Builder(activity: Activity, private val page: String) {

        fun setContainer(container: FrameLayout): Builder {
            return this
        }

        fun create(): AdController {
            return AdController(page)
        }
    }

    /** The container stays empty. */
    fun show() {
        Log.d("AdController", "no ad for $page")
    }

    /**
     * Reports error() later on the main thread, so the caller's own fallback runs. The posted
     * runnable holds the callback until it fires, even when the caller is gone by then.
     */
    fun showFullVideo(callback: JILICallback) {
        Log.d("AdController", "no rewarded video for $page")
        Handler(Looper.getMainLooper()).post { callback.error() }
    }

    interface JILICallback {
        fun close(played: Boolean)
        fun error()
        fun success()
    }
}
