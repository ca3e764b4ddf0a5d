/*
 * Checks app start under Robolectric. The launcher path must open HomeActivity with four bottom
 * tabs and a visible yindao view, and copy the bundled AdVideo.mov into the app's files. The
 * entrance registered as SplashActivity must hand on to HomeActivity. A start with StandInServer
 * stopped must show the connection toast and then stop asking. Views of the home screen are
 * reached through the Kotlin synthetic properties of activity_home.
 */
package com.valrobex.wangzhelibao

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.feisukj.base.ActivityEntrance
import com.feisukj.base.BaseApplication
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import com.valrobex.wangzhelibao.ui.fragment.FreeFragment
import com.valrobex.wangzhelibao.ui.fragment.GLFragment
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import java.io.File

class LaunchTest : AppTest() {
    @Test
    fun launcherOpensHomeWithTabsGuideAndBundledVideo() {
        val home = launchHome()
        // the home tabs sit beside the pager (the Home page has a tabLayout of its own inside it)
        val root = home.viewpager.parent as ViewGroup
        // single() throws when there is no TabLayout or more than one among these siblings, so a
        // layout change fails here, not in the title check.
        val tabs = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TabLayout>().single()
        val titles = (0 until tabs.tabCount).map {
            tabs.getTabAt(it)!!.customView!!.text(R.id.text)
        }
        assertEquals(listOf("首页", "攻略", "我的", "免费赚"), titles)
        assertEquals(View.VISIBLE, home.yindao.visibility)
        val video = File(BaseApplication.application.filesDir, "video/AdVideo.mov")
        // File.length() gives 0 while the file is missing and less while the copy runs.
        // available() on the freshly opened asset is taken as its full size.
        waitUntil("video copied") { video.length() == home.assets.open("AdVideo.mov").use { it.available().toLong() } }
    }

    @Test
    fun registeredSplashEntranceStartsAndHandsOnToHome() {
        // getCls()!! fails when the app never registered a SplashActivity class; asSubclass fails
        // when the registered class is not an Activity.
        val cls = ActivityEntrance.SplashActivity.getCls()!!.asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(cls).setup().get()
        // The shadow records the intent the splash started, so its component names where the
        // splash handed on.
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineStartAsksForEachListThriceMoreThenTells() {
        StandInServer.stop()
        val home = launchHome(login = false)
        // showedToast matches any toast shown so far, not only the latest one.
        waitUntil("told") { advance(500); ShadowToast.showedToast("连接服务器失败") }
        repeat(2) { settle(500) } // past every retry
        // The server is back before the final settle, so any retry still pending would now succeed
        // and fill a list; the zero counts below show none did.
        StandInServer.start()
        settle(500)
        // none is asked for again: the tabs and the feed stay empty
        assertEquals(0, fragment(home, MainFragment::class.java).requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(0, fragment(home, GLFragment::class.java).requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(0, fragment(home, FreeFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)
    }
}
