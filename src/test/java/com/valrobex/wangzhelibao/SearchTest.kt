/*
 * Tests SearchActivity: hot tags, search history, empty input, paged results, exchanging from a
 * result and deleting history. It also tests RecordsDao on its own and the clearing of results
 * when a search finds nothing. tags reads a TagFlowLayout's labels in child order. confirm presses
 * the positive button of the latest AlertDialog and advances the clock so its action runs.
 */
package com.valrobex.wangzhelibao

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.valrobex.wangzhelibao.ui.activity.SearchActivity
import com.valrobex.wangzhelibao.ui.dialog.ExchangeDialog
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.utils.sql.RecordsDao
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SearchTest : AppTest() {
    private fun tags(flow: TagFlowLayout) = (0 until flow.childCount).map { (flow.getChildAt(it) as TextView).text.toString() }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Advancing runs the posted deletion before the next check.
        advance()
    }

    @Test
    fun searchShowsHotAndHistoryPagesResultsAndExchanges() {
        val home = launchHome()
        click(fragment(home, MainFragment::class.java).requireView().findViewById(R.id.go_search))
        val search = follow(home, SearchActivity::class.java)
        val hot = search.findViewById<TagFlowLayout>(R.id.hot_search_records)
        val history = search.findViewById<TagFlowLayout>(R.id.history_search_records)
        waitUntil("hot searches") { hot.childCount > 0 }
        assertEquals(listOf("点券", "皮肤", "钻石", "体验卡"), tags(hot).take(4)) // most searched first
        click(search.findViewById(R.id.search))
        // An empty keyword is refused with a toast and starts no search.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast())

        // a typed keyword: 16 goods, 12 a page; kept in the history
        search.findViewById<EditText>(R.id.et_search).setText("×")
        click(search.findViewById(R.id.search))
        val results = search.findViewById<RecyclerView>(R.id.recyclerview)
        val smart = search.findViewById<SmartRefreshLayout>(R.id.smart)
        waitUntil("first page") { results.adapter!!.itemCount == 12 }
        assertEquals(View.VISIBLE, smart.visibility)
        pull(smart)
        // Pulling loads the remaining 4 of the 16 goods, 12 + 4.
        waitUntil("second page") { results.adapter!!.itemCount == 16 }
        // a hot tag searches anew and goes into the history too, newest first
        click(hot.getChildAt(0))
        waitUntil("history") { tags(history) == listOf("点券", "×") }
        waitUntil("new results") { results.adapter!!.itemCount == 7 }

        // exchange from the results: 点券×60 costs 600 of the new user's 1000
        click(row(results, 0))
        val ask = shown(search, ExchangeDialog::class.java)
        // The exchange dialog asks with the goods name, "点券×60".
        assertEquals("确定兑换点券×60吗", text(ask, R.id.body))
        click(ask.requireView().findViewById(R.id.yes))
        waitUntil("exchange page") { shadowOf(search).peekNextStartedActivity() != null }
        follow(search, ReadingActivity::class.java)
        // The exchange debits 600 on the server, 1000 down to 400.
        assertEquals(400, serverGold(userId()))

        // history: delete one by a long press, then all
        history.getChildAt(1).performLongClick()
        confirm()
        waitUntil("one deleted") { tags(history) == listOf("点券") }
        click(search.findViewById(R.id.deleteAll))
        confirm()
        waitUntil("all deleted") { history.childCount == 0 }
        // An empty history hides its heading.
        assertEquals(View.INVISIBLE, search.findViewById<View>(R.id.tv_history).visibility)
    }

    @Test
    fun recordsDaoKeepsEachUsersKeywordsNewestFirstOnceEach() {
        val app = RuntimeEnvironment.getApplication()
        // Two daos for the users "a" and "b" keep separate records.
        val dao = RecordsDao(app, "a")
        val other = RecordsDao(app, "b")
        var told = 0
        dao.setNotifyDataChanged(object : RecordsDao.NotifyDataChanged {
            override fun notifyDataChanged() { told++ }
        })
        // Adding "皮肤" a second time moves it to the front instead of storing it twice.
        listOf("皮肤", "点券", "钻石", "皮肤").forEach { dao.addRecords(it) }
        other.addRecords("耳机")
        // Newest first: "皮肤" was added last, then "钻石", then "点券".
        assertEquals(listOf("皮肤", "钻石", "点券"), dao.getRecordsByNumber(10))
        // getRecordsByNumber returns at most the requested count, taken from the newest end.
        assertEquals(listOf("皮肤", "钻石"), dao.getRecordsByNumber(2))
        dao.deleteRecord("钻石")
        assertEquals(listOf("皮肤", "点券"), dao.getRecordsByNumber(10))
        dao.deleteUsernameAllRecords()
        assertEquals(listOf<String>(), dao.getRecordsByNumber(10))
        assertEquals(listOf("耳机"), other.getRecordsByNumber(10))
        // Four adds, counting the repeat, one delete and one clear give six notices. The add on
        // "other" is not counted because no listener is set on it.
        assertEquals(6, told)
    }

    @Test
    fun searchWithNoHitsClearsTheEarlierResults() {
        launchHome()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.recyclerview)
        search.findViewById<EditText>(R.id.et_search).setText("皮肤")
        click(search.findViewById(R.id.search))
        waitUntil("results") { results.adapter!!.itemCount > 0 }
        search.findViewById<EditText>(R.id.et_search).setText("无此商品")
        click(search.findViewById(R.id.search))
        // A search with no hits must empty the list, not leave the earlier "皮肤" results.
        waitUntil("no hits") { results.adapter!!.itemCount == 0 }
        assertEquals("没有搜索到相关商品", ShadowToast.getTextOfLatestToast())
    }
}
