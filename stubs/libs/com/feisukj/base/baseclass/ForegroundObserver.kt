// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.baseclass

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the app comes back to the foreground. No ad is shown then; hideAd (set before the
 * app sends the user to another app) is used up on that return.
 */
class ForegroundObserver : Application.ActivityLifecycleCallbacks {

    companion object {
        var hideAd = false
    }

    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) hideAd = false
    }

    override fun onActivityStopped(activity: Activity) {
        started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
