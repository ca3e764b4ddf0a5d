package com.valrobex.wangzhelibao

import android.widget.VideoView
import com.feisukj.base.util.SPUtil
import com.valrobex.wangzhelibao.adapter.MainItemAdapter
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ExchangeDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import kotlinx.android.synthetic.main.activity_reading.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.File

class ExchangeTest : AppTest() {
    @Test
    fun exchangeOpensItsPageAndTooLittleGoldLeadsToTheVideoReward() {
        val home = launchHome()
        val hot = goodsPage(home, 1)
        val pos = (hot.goods().adapter as MainItemAdapter).mList.indexOfFirst { it.id == 101 } // 点券×60, 600 gold
        click(row(hot.goods(), pos))
        val ask = shown(home, ExchangeDialog::class.java)
        assertEquals("确定兑换点券×60吗", text(ask, R.id.body))
        click(ask.requireView().findViewById(R.id.yes))
        waitUntil("exchange page") { shadowOf(home).peekNextStartedActivity() != null }
        val page = follow(home, ReadingActivity::class.java)
        val url = page.intent.getStringExtra(ReadingActivity.URL)!!
        assertTrue(url, url.startsWith("${Constants.BaseUrl}/page/exchange?id="))
        assertEquals(url, shadowOf(page.body_text).lastLoadedUrl)
        assertEquals(400, serverGold(userId()))

        // 400 gold is too little now: "get gold" plays the bundled video in place of the ad
        waitUntil("video copied") { !SPUtil.getInstance().getBoolean("import", true) }
        click(row(hot.goods(), pos))
        val short = shown(home, ExchangeDialog::class.java) { it !== ask }
        assertEquals("你的金币不足以兑换点券×60，快去获取金币吧", text(short, R.id.body))
        click(short.requireView().findViewById(R.id.yes))
        endVideo(home, watched = true)
        val reward = shown(home, Gold_RewardDialog::class.java)
        assertEquals("100", text(reward, R.id.gold_num))
        assertEquals(500, serverGold(userId()))
    }

    @Test
    fun exchangeDialogBranchesOnTheFetchedBalanceAndShowsARefusal() {
        val home = launchHome()
        val hot = goodsPage(home, 1)
        val pos = (hot.goods().adapter as MainItemAdapter).mList.indexOfFirst { it.id == 104 } // 钻石×100, 1000 gold
        // a balance equal to the price is enough
        click(row(hot.goods(), pos))
        val ask = shown(home, ExchangeDialog::class.java)
        assertEquals("确定兑换", text(ask, R.id.btn_text))
        // gold spent elsewhere before confirming: the server refuses and the app shows its message
        serverPost(Constants.EXCHANGE, "user_id" to userId(), "commodity_id" to 106)
        click(ask.requireView().findViewById(R.id.yes))
        val tip = shown(home, TipDialog::class.java)
        assertEquals("金币不足，无法兑换钻石×100", text(tip, R.id.msg))
        assertNull(shadowOf(home).peekNextStartedActivity())
        assertEquals(700, serverGold(userId()))
    }

    @Test
    fun failedVideoRewardIsToldAfterThreeRetries() {
        val host = host().get()
        val ask = ExchangeDialog(host, false, 1, 102, "点券×300", null)
        ask.show(host.supportFragmentManager, "")
        advance()
        // the ad reports a video watched to the end while the server is down
        StandInServer.stop()
        ask.close(true)
        waitUntil("failure told") { advance(500); ShadowToast.getTextOfLatestToast() == "连接服务器失败" }
    }

    @Test
    fun dialogRebuiltBySystemCloses() = rebuiltDialogCloses { ExchangeDialog(it, true, 1, 101, "点券×60", null) }
}
