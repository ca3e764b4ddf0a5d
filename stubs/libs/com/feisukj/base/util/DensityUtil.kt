// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import com.feisukj.base.BaseApplication

object DensityUtil {

    @JvmStatic
    fun dipTopx(dp: Float): Float = dp * BaseApplication.application.resources.displayMetrics.density

    @JvmStatic
    fun dipTopxAsInt(dp: Float): Int = (dipTopx(dp) + 0.5f).toInt()
}
