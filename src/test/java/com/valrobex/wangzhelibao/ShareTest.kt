package com.valrobex.wangzhelibao

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.feisukj.base.util.SPUtil
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.ShareDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer

class ShareTest : AppTest() {
    /** Launches with WeChat's share target installed. */
    private fun launchWithWeChat(): HomeActivity {
        val home = launchReady()
        // Registers an ACTION_SEND text/plain target in the shadow package manager, so that a
        // query for share apps finds the WeChat package.
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.tools.ShareImgUI" }
            nonLocalizedLabel = "发送给朋友"
        })
        return home
    }

    /** Taps WeChat in the open ShareDialog, then comes back from the chooser after [ms] (doing [away] meanwhile). */
    private fun shareAndReturn(home: HomeActivity, ms: Long, away: () -> Unit = {}): Intent {
        click(dialog(home, ShareDialog::class.java)!!.requireView().findViewById(R.id.weChat))
        // Peeks rather than takes, so that the chooser intent stays queued until request 288 shows
        // up.
        waitUntil("chooser for request 288") { shadowOf(home).peekNextStartedActivityForResult()?.requestCode == 288 }
        val started = shadowOf(home).nextStartedActivityForResult
        away()
        // Advancing the looper does not move System.currentTimeMillis, so a real sleep is needed
        // to stay away long enough.
        Thread.sleep(ms)  // the app times the share by the wall clock
        advance()
        // The chooser comes back with RESULT_OK after the wait.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null)
        advance()
        return started.intent
    }

    @Test
    fun shareTaskSendsTheLinkAndReturnPaysGold() {
        val home = launchWithWeChat()
        click(taskRow(fragment(home, MyFragment::class.java), "分享好友"))
        // A wait of 3100 ms is just over the three seconds that the share must last.
        val chooser = shareAndReturn(home, 3100)
        // The chooser wraps the actual send intent as EXTRA_INTENT.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mm", sent.component?.packageName)
        assertEquals("${Constants.BaseUrl}/page/share", sent.getStringExtra(Intent.EXTRA_TEXT))
        waitUntil("share reward") { dialog(home, Gold_RewardDialog::class.java)?.view != null }
        assertEquals("200", dialog(home, Gold_RewardDialog::class.java)!!.requireView().text(R.id.gold_num))
        // 1000 starting gold plus the 200 share reward gives 1200.
        assertEquals(1200, serverGold(userId()))
    }

    @Test
    fun rewardOnlyOnChooserReturnAfterThreeSecondsThreeADay() {
        val home = launchWithWeChat()
        val my = fragment(home, MyFragment::class.java)
        fun share(ms: Long) {
            my.startShare()
            advance()
            shareAndReturn(home, ms)
        }
        // Returning at once pays nothing: no success toast, and SHARE_NUM stays at 3.
        share(0)  // back at once
        assertNotEquals("分享成功", ShadowToast.getTextOfLatestToast())
        assertEquals(3, SPUtil.getInstance().getInt(Constants.SHARE_NUM))
        share(3100)
        waitUntil("first reward") { SPUtil.getInstance().getInt(Constants.SHARE_NUM) == 2 }

        // The toast count before the other screen's return is the baseline for the later checks.
        val toasts = ShadowToast.shownToastCount()
        // A result from the phone-binding screen, arriving after the chooser, must not be taken
        // for a share.
        click(taskRow(my, "绑定手机号"))  // another screen's return, 3 s after the chooser
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        advance()
        assertEquals(toasts, ShadowToast.shownToastCount())

        share(3100)
        waitUntil("second reward") { SPUtil.getInstance().getInt(Constants.SHARE_NUM) == 1 }
        share(3100)
        waitUntil("third reward") { SPUtil.getInstance().getInt(Constants.SHARE_NUM) == 0 }
        share(3100)  // a fourth share today
        // Only the second and third shares add a toast; the fourth, with SHARE_NUM at 0, adds
        // none.
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        // Three paid shares: 1000 + 3 × 200 = 1600.
        assertEquals(1600, serverGold(userId()))
    }

    @Test
    fun shareRewardWithTheServerDownEndsInATip() {
        val home = launchWithWeChat()
        click(taskRow(fragment(home, MyFragment::class.java), "分享好友"))
        // The server stops while the user is away, so the claim on return fails.
        shareAndReturn(home, 3100) { StandInServer.stop() }
        // Each poll advances by 500 ms so that the claim's retries can run out and the tip
        // appears.
        waitUntil("tip") { advance(500); dialog(home, TipDialog::class.java)?.view != null }
        assertEquals("因连接服务器失败，未能获得金币奖励", dialog(home, TipDialog::class.java)!!.requireView().text(R.id.msg))
    }
}
