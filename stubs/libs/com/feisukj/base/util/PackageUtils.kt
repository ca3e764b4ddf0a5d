// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import android.content.Context

object PackageUtils {

    /** The app's label. */
    @JvmStatic
    fun getAppName(context: Context): String? =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()
}
