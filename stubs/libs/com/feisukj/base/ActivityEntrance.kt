// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base

/** The app registers its entry classes here; the splash ad reads HomeActivity to go on. */
enum class ActivityEntrance {
    HomeActivity, SplashActivityAD, SplashActivity;

    private var target: Class<*>? = null

    fun setCls(cls: Class<*>) {
        target = cls
    }

    fun getCls(): Class<*>? = target
}
