/*
 * Tests the exchange-record list reached from the My tab: paging, what the oldest row shows, where
 * a row tap leads, and a refusal ending the refresh. Records are first created on the server so
 * their number is known. Eleven exchanges fill a first page of ten and a second page of one.
 */
package com.valrobex.wangzhelibao

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.util.SPUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.valrobex.wangzhelibao.ui.activity.BuyRecordActivity
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

class RecordsTest : AppTest() {
    @Test
    fun recordsPageAndOpenTheVoucherRecord() {
        val home = launchHome()
        val user = "user_id" to userId()
        // earn 9800 gold (3000 from liveness, 58 videos), then exchange the voucher (103) and ten 100-gold items
        server(Constants.CONVERT, user)
        // 58 videos at 100 gold each give 5800, and with 1000 to start and 3000 from liveness the
        // total is 9800.
        repeat(58) { server(Constants.SEEVIDEO, user) }
        // Commodity 103 costs 8800, as the oldest row shows, and ten of 301 at 100 each spend the
        // remaining 1000.
        for (id in listOf(103) + List(10) { 301 }) server(Constants.EXCHANGE, user, "commodity_id" to id)
        click(fragment(home, MyFragment::class.java).requireView().findViewById(R.id.duihuan))
        val records = follow(home, BuyRecordActivity::class.java)
        val list = records.findViewById<RecyclerView>(R.id.recyclerview)
        // The first page holds ten of the eleven records, newest first.
        waitUntil("first page") { list.adapter!!.itemCount == 10 }
        // Pulling loads the next page, which holds only the voucher record.
        pull(records.findViewById(R.id.smart))
        waitUntil("second page") { list.adapter!!.itemCount == 11 }
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled to row 10 first.
        list.scrollToPosition(10)
        waitUntil("last row") { list.findViewHolderForAdapterPosition(10) != null }
        val oldest = list.findViewHolderForAdapterPosition(10)!!.itemView
        assertEquals("限定皮肤兑换券", oldest.findViewById<TextView>(R.id.name1).text)
        assertEquals("8800金币", oldest.findViewById<TextView>(R.id.gold).text)
        // The time column shows today's date in the ISO form that LocalDate prints.
        assertEquals("时间：${LocalDate.now()}", oldest.findViewById<TextView>(R.id.count).text)
        click(oldest)
        // Only the voucher row starts ReadingActivity, with Constants.URL as its URL extra.
        val reading = shadowOf(records).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name, reading.component!!.className)
        assertEquals(Constants.URL, reading.getStringExtra(ReadingActivity.URL))
        // other records only point to customer service
        click(list.findViewHolderForAdapterPosition(9)!!.itemView)
        assertEquals("请联系客服", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedRecordsAreToldAndTheRefreshEnds() {
        // User id 1 makes the server refuse the records request.
        SPUtil.getInstance().putInt(Constants.USER_ID, 1) // a user the server does not know
        val records = Robolectric.buildActivity(BuyRecordActivity::class.java).setup().get()
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "用户不存在，请重新登录" }
        val smart = records.findViewById<SmartRefreshLayout>(R.id.smart)
        // After the reset, shownToastCount counts only the toast caused by the pull below.
        ShadowToast.reset()
        pull(smart, false)
        waitUntil("refused again") { ShadowToast.shownToastCount() == 1 }
        // The layout must return to the None state after the refusal, not stay refreshing.
        waitUntil("refresh ended") { smart.state == RefreshState.None }
    }
}
