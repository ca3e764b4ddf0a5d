// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.feisukj.base.baseclass.ForegroundObserver
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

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
        // the lists pull to refresh and load more through a header and a footer
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
    }
}
