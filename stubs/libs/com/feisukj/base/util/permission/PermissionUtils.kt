// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util.permission

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object PermissionUtils {

    /**
     * Runs onGranted at once when every permission is held. Otherwise explains why, asks for them
     * on yes, and runs onGranted (on the main thread) only when all of them are granted.
     */
    @JvmStatic
    fun askPermission(
        activity: FragmentActivity,
        explanation: String,
        permissions: Array<String>,
        onGranted: () -> Unit
    ) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(explanation)
            .setPositiveButton("确定") { _, _ ->
                val fragment = PermissionFragment()
                fragment.permissions = permissions
                fragment.onGranted = onGranted
                activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** Headless fragment that asks for the permissions and receives the answer. */
    class PermissionFragment : Fragment() {
        var permissions: Array<String> = emptyArray()
        var onGranted: (() -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode == REQUEST_CODE && grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            ) {
                onGranted?.invoke()
            }
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    private const val REQUEST_CODE = 1
}
