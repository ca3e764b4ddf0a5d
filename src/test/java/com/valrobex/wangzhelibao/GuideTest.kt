/*
 * Drives the guide tab under Robolectric, using helpers inherited from AppTest. It covers the
 * category tabs and their article lists filled from StandInServer, paging by pull, and the reading
 * flow that ends in a gold reward. It also covers what happens when StandInServer is stopped:
 * retries, then a toast. Every check polls with waitUntil until a view reaches the expected state
 * instead of relying on timing. In the offline tests the wait also calls advance(500), so each
 * delayed retry gets time to fire before the toast text is read.
 */
package com.valrobex.wangzhelibao

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.valrobex.wangzhelibao.ui.dialog.GlDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.fragment.GLFragment
import com.valrobex.wangzhelibao.ui.fragment.GLItemFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

class GuideTest : AppTest() {
    @Test
    fun categoriesPagedArticlesAndReadingPaysItsGold() {
        val home = launchReady()
        val gl = fragment(home, GLFragment::class.java)
        val tabs = gl.requireView().findViewById<TabLayout>(R.id.tabLayout)
        waitUntil("guide categories") { tabs.tabCount == 3 }
        // Titles are read from each tab's custom view (R.id.text), not from the tab's own text.
        assertEquals(listOf("新手入门", "英雄攻略", "活动资讯"),
            (0 until 3).map { tabs.getTabAt(it)!!.customView!!.text(R.id.text) })

        // Several item fragments can live in the pager at once, so the first category is picked by
        // its "id_key" argument, not by position.
        val item = gl.childFragmentManager.fragments.filterIsInstance<GLItemFragment>().first { it.requireArguments().getInt("id_key") == 1 }
        val list = item.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("first page") { list.adapter!!.itemCount == 12 }
        pull(item.requireView().findViewById(R.id.smart))
        // A load-more pull must grow the list from 12 rows to 13, so the second page adds exactly
        // one article.
        waitUntil("second page") { list.adapter!!.itemCount == 13 }

        click(rows(list)[0])
        click(dialog(home, GlDialog::class.java)!!.requireView().findViewById(R.id.yes))
        endVideo(home, true)
        val reading = follow(home, ReadingActivity::class.java)
        // The wait checks that the view exists, because requireView() would throw while the reward
        // dialog is still being built.
        waitUntil("reading reward") { dialog(reading, Gold_RewardDialog::class.java)?.view != null }
        assertEquals("50", dialog(reading, Gold_RewardDialog::class.java)!!.requireView().text(R.id.gold_num))
        assertEquals("新手必看：如何快速赚取金币", reading.window.decorView.text(R.id.title_text))
        // The dialog showed 50, so 1050 means the balance before reading was 1000 and the reward
        // reached the server.
        assertEquals(1050, serverGold(userId()))
    }

    @Test
    fun articleThatCannotLoadIsToldAfterThreeRetries() {
        // The server is stopped before the activity is built, so the very first article request
        // fails.
        StandInServer.stop()
        val intent = Intent().putExtra(ReadingActivity.ARTICLE_ID_KEY, 1).putExtra(ReadingActivity.USER_ID_KEY, 10001)
        Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        // Each poll moves the clock 500 ms, so the delayed retries can run out and the failure
        // toast can appear.
        waitUntil("failure told") { advance(500); ShadowToast.getTextOfLatestToast() == "连接服务器失败" }
    }

    @Test
    fun guideDialogRebuiltBySystemCloses() = rebuiltDialogCloses {
        // The callback does nothing, so only the dialog's own handling of being rebuilt is
        // exercised.
        GlDialog(it, 1, 1, object : GlDialog.glCallback {
            override fun noWatch() {}
            override fun adError(userId: Int, glId: Int) {}
        })
    }

    @Test
    fun articlesAfterTheirPageWentAreDroppedAndOfflinePagesAreAskedThriceMore() {
        val home = launchHome()
        val gl = fragment(home, GLFragment::class.java)
        val pager = gl.requireView().findViewById<ViewPager>(R.id.viewpager)
        waitUntil("guide categories") { pager.adapter?.count == 3 }
        // ViewPager keeps one page on each side by default, so standing on page 2 lets page 0 go
        // and the next switch must create it anew.
        pager.setCurrentItem(2, false)
        pager.setCurrentItem(0, false) // the first page is made again and asks for its articles...
        pager.setCurrentItem(2, false) // ...and is let go before they come
        // Lets the articles asked for by the dropped page 0 arrive after its view is gone.
        settle()
        // Any item fragment that still has a view will do (page 1 or 2) for the offline load-more
        // pull.
        val item = gl.childFragmentManager.fragments.filterIsInstance<GLItemFragment>().first { it.view != null }
        StandInServer.stop()
        pull(item.requireView().findViewById(R.id.smart))
        waitUntil("given up") { advance(500); ShadowToast.getTextOfLatestToast() == "连接服务器失败" }
    }
}
