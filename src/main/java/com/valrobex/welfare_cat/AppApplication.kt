/*
 * Registers the home and splash activity classes with ActivityEntrance at startup, before any
 * activity is created.
 */
package com.valrobex.welfare_cat

import com.feisukj.ad.SplashActivityAD
import com.feisukj.base.ActivityEntrance
import com.feisukj.base.BaseApplication
import com.valrobex.wangzhelibao.ui.activity.HomeActivity

import org.json.JSONException
import org.json.JSONObject

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        ActivityEntrance.HomeActivity.setCls(HomeActivity::class.java)
        ActivityEntrance.SplashActivityAD.setCls(SplashActivityAD::class.java)
        // Both splash entries map to SplashActivityAD, so either one opens the same ad splash
        // screen.
        ActivityEntrance.SplashActivity.setCls(
            SplashActivityAD::class.java
        )

        val appInfo = JSONObject()
        try {
            appInfo.put("appId", packageName)
            // loadLabel returns the manifest label, or falls back to the package name when no
            // label is set.
            appInfo.put("appName", applicationInfo.loadLabel(packageManager))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
