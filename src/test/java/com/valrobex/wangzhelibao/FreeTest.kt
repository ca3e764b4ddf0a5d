package com.valrobex.wangzhelibao

import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.util.SPUtil
import com.google.gson.Gson
import com.valrobex.wangzhelibao.bean.LivenessExchangeBean
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ConvertGoldDialog
import com.valrobex.wangzhelibao.ui.dialog.SeeVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.SignDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.ui.fragment.FreeFragment
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A phone-sized screen, so that the feed and the task list get room. */
@Config(qualifiers = "w411dp-h891dp")
class FreeTest : AppTest() {
    private fun openFree(): Pair<HomeActivity, View> {
        val home = launchHome()
        home.viewpager.currentItem = 3
        val free = fragment(home, FreeFragment::class.java).requireView()
        waitUntil("balls") { free.findViewById<TextView>(R.id.tv_tip_1).text == "签到" }
        return home to free
    }

    @Test
    fun freeTabFeedBallsConvertVideoAndRules() {
        val (home, free) = openFree()
        // the liveness feed shows the server's list, endlessly
        val feed = Gson().fromJson(server("liveness/exchange_list"), LivenessExchangeBean::class.java).data!!
        val list = free.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("feed") { list.childCount > 0 }
        val row = list.getChildAt(0)
        val item = feed[list.getChildAdapterPosition(row) % feed.size]
        assertEquals(item.user_nick, row.text(R.id.user_name))
        assertEquals("${item.operate_gold / Constants.LIVENESS_TO_GOLD}活跃度", row.text(R.id.user_liveness))
        assertEquals(Int.MAX_VALUE, list.adapter!!.itemCount)
        waitUntil("liveness") { free.text(R.id.liveness) == "30" }
        // mystery reward: no ad, so the bundled video plays; watched to the end it pays
        waitUntil("video copied") { !SPUtil.getInstance().getBoolean("import", true) }
        click(free.findViewById(R.id.jili))
        endVideo(home, watched = true)
        waitUntil("reward") { dialog(home, SeeVideoDialog::class.java)?.view != null }
        assertEquals("100", dialog(home, SeeVideoDialog::class.java)!!.requireView().text(R.id.gold_num))
        // the video ball (slot 5) turns collectable; collecting it adds liveness and hides it
        waitUntil("ball ready") { free.findViewById<TextView>(R.id.gold_num_5).currentTextColor == Color.parseColor("#FF7700") }
        click(free.findViewById(R.id.gold_bg_5))
        waitUntil("collected") { free.text(R.id.liveness) == "31" }
        assertEquals("领取成功，活跃度+1", ShadowToast.getTextOfLatestToast())
        waitUntil("ball hidden") { free.findViewById<View>(R.id.gold_bg_5).visibility == View.INVISIBLE }
        // liveness -> gold in whole tens
        click(free.findViewById(R.id.convert))
        waitUntil("convert dialog") { dialog(home, ConvertGoldDialog::class.java)?.view != null }
        val convert = dialog(home, ConvertGoldDialog::class.java)!!.requireView()
        assertEquals("你确定将30活跃度兑换3000金币吗？", convert.text(R.id.body))
        click(convert.findViewById(R.id.yes))
        waitUntil("converted") { dialog(home, ConvertGoldDialog::class.java) == null }
        assertEquals("兑换成功，获得3000金币", ShadowToast.getTextOfLatestToast())
        nowHave(userId()).let { assertEquals(1000 + 100 + 3000, it.usable_goldcoin); assertEquals(1, it.usable_active) }
        // rules help
        click(free.findViewById(R.id.help))
        waitUntil("help") { dialog(home, TipDialog::class.java)?.view != null }
        val tip = dialog(home, TipDialog::class.java)!!.requireView()
        assertEquals("兑换规则", tip.text(R.id.title_text))
    }

    @Test
    fun freeTabRefusals() {
        val (home, free) = openFree()
        // a grey ball is not collected: the sign ball leads to the My tab's sign-in
        click(free.findViewById(R.id.gold_bg_1))
        waitUntil("sign dialog") { dialog(home, SignDialog::class.java) != null }
        assertEquals(2, home.viewpager.currentItem)
        // converting below 10 liveness is refused without a request
        server(Constants.CONVERT, "user_id" to userId())
        click(free.findViewById(R.id.convert))
        waitUntil("convert dialog") { dialog(home, ConvertGoldDialog::class.java)?.view != null }
        val convert = dialog(home, ConvertGoldDialog::class.java)!!.requireView()
        assertEquals("活跃度达到10后才可以兑换金币", convert.text(R.id.body))
        click(convert.findViewById(R.id.yes))
        assertNull(dialog(home, ConvertGoldDialog::class.java))
        // a video closed early pays nothing
        waitUntil("video copied") { !SPUtil.getInstance().getBoolean("import", true) }
        click(free.findViewById(R.id.jili))
        waitUntil("video") { dialog(home, AdVideoDialog::class.java)?.view != null }
        click(dialog(home, AdVideoDialog::class.java)!!.requireView().findViewById(R.id.close))
        waitUntil("tip") { dialog(home, TipDialog::class.java)?.view != null }
        assertEquals("因未观看完整视频，无法获得金币奖励", dialog(home, TipDialog::class.java)!!.requireView().text(R.id.msg))
        assertEquals(3000 + 1000, nowHave(userId()).usable_goldcoin)
    }

    @Test
    fun exactlyTenLivenessIsOfferedForConversion() {
        val host = host().get()
        ConvertGoldDialog(10, 1).show(host.supportFragmentManager, "")
        val convert = shown(host, ConvertGoldDialog::class.java)
        assertEquals("你确定将10活跃度兑换1000金币吗？", text(convert, R.id.body))
        assertEquals("确定兑换", text(convert, R.id.btn_text))
    }

    @Test
    fun ballsShowOnANewViewOfTheTab() {
        val (home, _) = openFree()
        val free = fragment(home, FreeFragment::class.java)
        home.supportFragmentManager.beginTransaction().detach(free).commitNow() // as a pager lets a page go
        home.supportFragmentManager.beginTransaction().attach(free).commitNow() // and makes it again
        val ball = free.requireView().findViewById<View>(R.id.gold_bg_1)
        waitUntil("balls again") { ball.visibility == View.VISIBLE }
    }

    @Test
    fun leavingWhileACollectedBallFliesCrashesNothing() {
        val (home, free) = openFree()
        serverPost(Constants.SEEVIDEO, "user_id" to userId()) // the video ball turns collectable
        home.viewpager.currentItem = 0
        home.viewpager.currentItem = 3
        waitUntil("ball ready") { free.findViewById<TextView>(R.id.gold_num_5).currentTextColor == Color.parseColor("#FF7700") }
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            click(free.findViewById(R.id.gold_bg_5))
            waitUntil("flying") { free.findViewById<View>(R.id.gold_bg_5).visibility == View.INVISIBLE }
            homeCtrl.pause().stop().destroy()
            Thread.sleep(800)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertTrue(crashes.toString(), crashes.isEmpty())
    }
}
