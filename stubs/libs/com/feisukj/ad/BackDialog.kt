// Stand-in for the ad SDK's exit dialog: asks whether to quit, without the exit-page ad.
package com.feisukj.ad

import android.app.Activity
import android.app.AlertDialog

class BackDialog(private val activity: Activity) {

    fun show() {
        AlertDialog.Builder(activity)
            .setMessage("确定退出吗？")
            .setPositiveButton("退出") { _, _ -> activity.finish() }
            .setNegativeButton("取消", null)
            .show()
    }
}
