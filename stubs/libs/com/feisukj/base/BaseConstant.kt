// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base

import com.feisukj.base.util.SPUtil
import com.valrobex.welfare_cat.BuildConfig
import java.util.UUID

object BaseConstant {
    private const val KEY_UNIQUE = "base_device_unique"

    /** The build's product flavor, e.g. "_huawei". */
    val channel: String = BuildConfig.FLAVOR

    /** This device's id: made once, then kept in the preferences. */
    val unique: String
        get() = SPUtil.getInstance().getString(KEY_UNIQUE)
            ?: UUID.randomUUID().toString().also { SPUtil.getInstance().putString(KEY_UNIQUE, it) }

    // A field, not a property: a getter would clash with getVersionName() on the JVM.
    @JvmField
    val versionName: String = BuildConfig.VERSION_NAME

    @JvmStatic
    fun getVersionName(): String = versionName

    val packageName: String
        get() = BaseApplication.application.packageName
}
