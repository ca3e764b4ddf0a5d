/*
 * Tests the rush sale: the home goods page header countdown, the three-session RushActivity and
 * its calendar reminder. It also covers how a rush tap answers by gold and liveness, and how
 * countdowns stop when their screen or page goes away. TestCalendar is created under
 * CalendarContract.AUTHORITY so the reminder's inserts can be read back from its rows. sessions
 * waits for the pager adapter, takes its three RushFragment pages and waits for their views; tests
 * call it before touching a page.
 */
package com.valrobex.wangzhelibao

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.valrobex.wangzhelibao.adapter.MainItemAdapter
import com.valrobex.wangzhelibao.ui.activity.RushActivity
import com.valrobex.wangzhelibao.ui.dialog.RushDialog
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.RushFragment
import kotlinx.android.synthetic.main.activity_rush.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The device's calendar for the test: one calendar (id 7); inserted rows are kept. */
class TestCalendar : ContentProvider() {
    /**
     * Every insert, to events or reminders alike, is recorded with its uri in call order.
     */
    val rows = mutableListOf<Pair<Uri, ContentValues>>()
    override fun onCreate() = true
    /**
     * Any query returns a single calendar with id 7, whatever the uri or selection.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { addRow(arrayOf(7)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += uri to values!!
        // The returned id is the row count after the insert, so the first insert gets id 1 and the
        // second id 2.
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates change nothing and report zero rows.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class RushTest : AppTest() {
    private fun sessions(rush: RushActivity): List<RushFragment> {
        waitUntil("rush sessions") { rush.viewpager.adapter != null }
        // Three sessions give pages 0 to 2, and each is cast to RushFragment.
        val pages = (0..2).map { (rush.viewpager.adapter as FragmentStatePagerAdapter).getItem(it) as RushFragment }
        waitUntil("rush pages") { pages.all { it.view != null } }
        return pages
    }

    @Test
    fun headerCountsDownAndOpensTheSessionsWhoseReminderGoesToTheCalendar() {
        val home = launchHome()
        val hot = goodsPage(home, 1).requireView()
        val downTime = hot.findViewById<TextView>(R.id.downTime)
        // The countdown is running once it shows two digits each for hours, minutes and seconds.
        waitUntil("countdown") { downTime.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }
        click(hot.findViewById(R.id.rushRootView))
        val rush = follow(home, RushActivity::class.java)
        val pages = sessions(rush)
        // Every session holds five commodities.
        assertEquals(listOf(5, 5, 5), pages.map { it.commodityList.size })
        assertEquals(listOf("10:00场", "15:00场", "20:00场"), listOf(rush.tab_1_1, rush.tab_2_1, rush.tab_3_1).map { it.text })
        // the header shows the session the rush screen opens on, and its first three commodities
        val now = pages[rush.viewpager.currentItem]
        // The header's session time must equal the tab label of the page the rush screen opens on.
        assertEquals(listOf(rush.tab_1_1, rush.tab_2_1, rush.tab_3_1)[rush.viewpager.currentItem].text, hot.findViewById<TextView>(R.id.rushTime).text)
        val slots = (goodsPage(home, 1).goods().adapter as MainItemAdapter).mList.take(3)
        // The header's first three goods must be that session's first three commodities.
        assertEquals(now.commodityList.take(3).map { it.name }, slots.map { it.name })

        // the reminder writes one event per session into the calendar
        val calendar = Robolectric.buildContentProvider(TestCalendar::class.java).create(CalendarContract.AUTHORITY).get()
        // Both calendar permissions are granted before the tap so the reminder can write.
        shadowOf(rush.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        click(rush.tixing)
        assertEquals("已设置提醒", rush.tixing_text.text)
        assertEquals("设置提醒成功", ShadowToast.getTextOfLatestToast())
        val starts = calendar.rows.filter { it.first == CalendarContract.Events.CONTENT_URI }.map { it.second.getAsLong(CalendarContract.Events.DTSTART) }
        // timelist holds seconds while the clock is in ms. If the last session has passed, every
        // start moves one day (86_400_000 ms) ahead; at 21:00 the 20:00 session goes to tomorrow.
        val shift = if (System.currentTimeMillis() > rush.timelist!!.last() * 1000) 86_400_000L else 0L
        // Each start is the session time times 1000 plus the shift, in session order.
        assertEquals(rush.timelist!!.map { it * 1000 + shift }, starts)
        // Each of the three events gets one reminder row.
        assertEquals(3, calendar.rows.count { it.first == CalendarContract.Reminders.CONTENT_URI })
    }

    @Test
    fun rushClickAnswersByGoldThenLiveness() {
        launchHome()
        val rush = Robolectric.buildActivity(RushActivity::class.java).setup().get()
        val page = sessions(rush)[rush.viewpager.currentItem]
        val prices = page.commodityList.map { it.discount_price }
        val buttons = listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5).map { page.requireView().findViewById<TextView>(it) }
        fun tap(price: Int): RushDialog {
            // Setting the flag by hand makes the tap count as a started session whatever the clock
            // shows.
            page.btn_flag = RushFragment.START // as when the countdown to this session ends
            click(buttons[prices.indexOf(price)])
            val d = shown(rush, RushDialog::class.java)
            // Dismissing each dialog lets the next tap open a fresh one.
            d.dismiss()
            return d
        }
        val before = serverGold(userId())
        // The cheapest item loses for a new user, and the consolation shown equals the gold the
        // server added.
        val lost = tap(prices.minOrNull()!!) // a new user: 1000 gold, 30 liveness
        assertEquals(RushDialog.FAIL, lost.flag)
        assertEquals("不要灰心，下次还有机会,安慰你${serverGold(userId()) - before}金币", lost.body)
        // The dearest item costs more than the user's 1000 gold, so the dialog reports NO_GOLD.
        assertEquals(RushDialog.NO_GOLD, tap(prices.maxOrNull()!!).flag) // every session has one above 1000
        serverPost(Constants.CONVERT, "user_id" to userId()) // liveness 30 -> 0, gold enough
        // With liveness at zero even the cheapest item is refused, under the title "活跃度不够".
        assertEquals("活跃度不够", tap(prices.minOrNull()!!).title)
    }

    @Test
    fun countdownStopsWhenTheScreenIsLeftByItsBackButton() {
        val screen = Robolectric.buildActivity(RushActivity::class.java).setup()
        val rush = screen.get()
        sessions(rush)
        // The back bar is tapped before the activity is moved through pause, stop and destroy.
        click(rush.barBack)
        screen.pause().stop().destroy()
        val shown = rush.tv_8.text.toString()
        // 3000 ms of clock must leave tv_8 unchanged, so no countdown tick runs after destroy.
        advance(3000)
        assertEquals(shown, rush.tv_8.text.toString())
    }

    @Test
    fun headerCountdownStopsWithItsPageAndStartsAgainOnReturn() {
        val home = launchHome()
        val downTime = goodsPage(home, 1).requireView().findViewById<TextView>(R.id.downTime)
        waitUntil("countdown") { downTime.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }
        val pager = fragment(home, MainFragment::class.java).requireView().findViewById<ViewPager>(R.id.viewpager)
        pager.setCurrentItem(3, false) // the first tab's page is let go
        // The text at release is kept and must not change while the page is away.
        val left = downTime.text
        advance(3000)
        assertEquals(left, downTime.text)
        pager.setCurrentItem(0, false)
        // The view is looked up again instead of reusing downTime, because the page was let go and
        // may have a new view.
        val back = goodsPage(home, 1).requireView().findViewById<TextView>(R.id.downTime)
        waitUntil("countdown again") { back.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }
    }

    @Test
    fun sessionsShowAgainWhenTheScreenIsRecreated() {
        val first = Robolectric.buildActivity(RushActivity::class.java).setup()
        sessions(first.get())
        // On the recreated activity each page must show its session's first commodity name again.
        val rush = recreate(first) // e.g. the device turns
        for (page in sessions(rush)) assertEquals(page.commodityList[0].name, page.requireView().text(R.id.name1))
    }
}
