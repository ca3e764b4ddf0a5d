// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import android.os.Looper
import android.widget.Toast
import com.feisukj.base.BaseApplication

object ToastUtil {

    /** Shows a short toast; from another thread it is posted to the main thread. */
    @JvmStatic
    fun showToast(msg: String?) {
        val show = Runnable { Toast.makeText(BaseApplication.application, msg, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else BaseApplication.handler.post(show)
    }
}
