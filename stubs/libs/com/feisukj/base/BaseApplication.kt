// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.feisukj.base.baseclass.ForegroundObserver

open class BaseApplication : Application() {

    companion object {
        lateinit var application: Application
        /** Runs its posts on the main thread. */
        lateinit var handler: Handler
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        handler = Handler(Looper.getMainLooper())
        registerActivityLifecycleCallbacks(ForegroundObserver())
    }
}
