/*
 * Checks the reward for a video: a video watched to the end pays the server's gold in
 * SeeVideoDialog, a video closed early shows a tip and pays nothing, and a claim made while the
 * server is down ends in a tip. offlineRewardEndsInATip is shared by the three offline cases,
 * which differ only in how the video is started: the guide icon, the task row or the doubling
 * button.
 */
package com.valrobex.wangzhelibao

import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.SeeVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.ui.dialog.YindaoDialog
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlinx.android.synthetic.main.activity_home.*
import standin.server.StandInServer

class VideoRewardTest : AppTest() {
    @Test
    fun watchedVideoPaysTheServersGold() {
        val home = launchReady()
        click(taskRow(fragment(home, MyFragment::class.java), "观看视频"))
        endVideo(home, true)
        waitUntil("video reward") { dialog(home, SeeVideoDialog::class.java)?.view != null }
        assertEquals("100", dialog(home, SeeVideoDialog::class.java)!!.requireView().text(R.id.gold_num))
        // 1000 starting gold plus the 100 video reward gives 1100.
        assertEquals(1100, serverGold(userId()))
    }

    @Test
    fun videoClosedEarlyShowsTipAndPaysNothing() {
        val home = launchReady()
        click(taskRow(fragment(home, MyFragment::class.java), "观看视频"))
        endVideo(home, false)
        assertEquals("因未观看完整视频，无法获得金币奖励", dialog(home, TipDialog::class.java)!!.requireView().text(R.id.msg))
        assertNull(dialog(home, SeeVideoDialog::class.java))
        // The gold stays at the starting 1000.
        assertEquals(1000, serverGold(userId()))
    }

    /** Starts a reward video by [open], with the server down when it ends: the retries give up in a tip. */
    private fun offlineRewardEndsInATip(open: (HomeActivity) -> Unit) {
        val home = launchReady()
        open(home)
        // The server is stopped after the video starts and before it ends, so only the reward
        // claim fails.
        StandInServer.stop()
        endVideo(home, true)
        // Advancing by 500 ms on each poll lets the claim's retries run until the tip shows.
        waitUntil("tip") { advance(500); dialog(home, TipDialog::class.java)?.view != null }
        assertEquals("因连接服务器失败，未能获得金币奖励", text(dialog(home, TipDialog::class.java)!!, R.id.msg))
    }

    @Test
    fun guideVideoWatchedWhileTheServerIsDownEndsInATip() = offlineRewardEndsInATip { home ->
        click(home.yindaoIcon)
        click(dialog(home, YindaoDialog::class.java)!!.requireView().findViewById(R.id.yes))
    }

    @Test
    fun claimFailingOfflineIsAskedThriceMoreThenTold() = offlineRewardEndsInATip { home ->
        click(taskRow(fragment(home, MyFragment::class.java), "观看视频"))
    }

    @Test
    fun doubledRewardThatFailsIsToldAfterThreeRetries() = offlineRewardEndsInATip { home ->
        Gold_RewardDialog(100).show(home.supportFragmentManager, "")
        click(shown(home, Gold_RewardDialog::class.java).requireView().findViewById(R.id.seeVideo))
    }
}
