// Stand-in for the Umeng analytics MobclickAgent: it only logs and sends nothing.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {

    private const val TAG = "MobclickAgent"

    @JvmStatic
    fun onEvent(context: Context?, id: String) {
        Log.d(TAG, "event $id")
    }

    @JvmStatic
    fun onResume(context: Context?) {
        Log.d(TAG, "resume ${context?.javaClass?.simpleName}")
    }

    @JvmStatic
    fun onPause(context: Context?) {
        Log.d(TAG, "pause ${context?.javaClass?.simpleName}")
    }
}
