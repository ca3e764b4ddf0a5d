/*
 * Runs the flash-sale screen: it fetches the sessions, shows one page per session, counts down to
 * the current session and sends rush clicks to the server. getRush requests the data, and showView
 * builds three RushFragment pages from the first three list entries. showView also picks the
 * current session index rushId using the server's own time, labels the tabs and starts one
 * TimeCount. When that countdown ends, the session's page is switched to START and getRush runs
 * again five seconds later, which rebuilds everything. The reminder button makes sure a device
 * calendar exists, then writes one event with a one-minute alert for each session start.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Parcelable
import android.provider.CalendarContract
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.util.permission.PermissionUtils
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.ClickRushBean
import com.valrobex.wangzhelibao.bean.RushBuyBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.RushDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.ui.fragment.RushFragment
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_rush.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class RushActivity : BaseActivity(), RushFragment.ClickRushCallback {

    /**
     * Index 0 to 2 of the session treated as current. It is set only when TimeUtils.isRushing
     * returns 1, so it keeps its earlier value (0 at first) on a reply where no session matches.
     * It drives the open page, the tab labels, the button flags and which start time the countdown
     * targets.
     */
    private var rushId: Int = 0
    /**
     * The three pages are rebuilt on every reply; TimeCount.onFinish dereferences them with !!,
     * which is valid because a TimeCount is only started after all three are set.
     */
    private var fragment1: RushFragment? = null
    private var fragment2: RushFragment? = null
    private var fragment3: RushFragment? = null
    /**
     * Session start times in seconds, in list order; every use multiplies them by 1000. It stays
     * null until the first successful reply, and the reminder button does nothing while it is null
     * or empty.
     */
    var timelist: List<Long>? = null
    /**
     * At most one countdown runs; showView cancels the previous one before starting a new one.
     */
    private var timeCount: TimeCount? = null

    private var CALANDER_URL = CalendarContract.Calendars.CONTENT_URI
    private val CALANDER_EVENT_URL = CalendarContract.Events.CONTENT_URI
    private val CALANDER_REMIDER_URL = CalendarContract.Reminders.CONTENT_URI
    /**
     * The name, account name and account type are used both as the row values and as URI query
     * parameters when addCalendarAccount inserts the local calendar.
     */
    private var CALENDARS_NAME = "detonation_product"
    private val CALENDARS_ACCOUNT_NAME = "calendar@localhost.com"
    private val CALENDARS_ACCOUNT_TYPE = "LOCAL"
    private val CALENDARS_DISPLAY_NAME = "日程"

    override fun getLayoutId(): Int {
        return R.layout.activity_rush
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(false).init()
        MobclickAgent.onEvent(this, "30001_flash_sale")
        downTimeTip.text = "本场开始\n倒计时"
        getRush()
        // The reminder counts as already set when TimeUtils.IsOneDay matches the stored reminder
        // time against either now or now plus 86,400,000 ms (one day); the button is then disabled
        // for this visit.
        if (TimeUtils.IsOneDay(
                System.currentTimeMillis(), SPUtil.getInstance()
                    .getLong(Constants.RUSH_REMIND)
            ) || TimeUtils.IsOneDay(
                System.currentTimeMillis() + 86400 * 1000,
                SPUtil.getInstance().getLong(Constants.RUSH_REMIND)
            )
        ) {
            tixing.isEnabled = false
            tixing_text.text = "已设置提醒"
        }
        help.setOnClickListener {
            TipDialog().setTitle("参与规则")
                .setMsg("1.限时抢购活跃度累计总数达到15点即可参加， 消耗的活跃度也算累计总数。\n\n2.抢购失败会返给您一定数量的金币鼓励下次继续抢购。")
                .show(supportFragmentManager, "")
        }

        barBack.setOnClickListener {
            finish()
        }

        tixing.setOnClickListener {

            // The block passed to askPermission requests both read and write calendar access,
            // because the code queries calendars and also inserts calendars, events and reminders.
            PermissionUtils.askPermission(
                this,
                "我们将向您申请日历权限以在日历中添加提醒，是否前往授权？",
                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            ) {
                if (timelist.isNullOrEmpty()) return@askPermission
                val checkAndAddCalendarAccount = checkAndAddCalendarAccount(mContext)
                // A negative id means no calendar was found and none could be created, so no
                // events are written.
                if (checkAndAddCalendarAccount < 0) {
                    return@askPermission
                }
                // If the last session start (seconds × 1000) is already past, every session today
                // is over, so each event is moved one day ahead. For example, a start of
                // 1,700,000,000 s becomes 1,700,086,400,000 ms. Otherwise the start times are used
                // as given, including any that have already passed.
                if (System.currentTimeMillis() > timelist!!.last() * 1000) {
                    for (time in timelist!!) {
                        addCalendarEvent(
                            this@RushActivity,
                            checkAndAddCalendarAccount, "抢购即将开始", "您关注的抢购即将开始",
                            time * 1000 + 86400 * 1000
                        )
                    }
                } else {
                    for (time in timelist!!) {
                        addCalendarEvent(
                            this@RushActivity,
                            checkAndAddCalendarAccount, "抢购即将开始", "您关注的抢购即将开始",
                            time * 1000
                        )
                    }
                }

                tixing_text.text = "已设置提醒"
                tixing.isEnabled = false
                // Storing the current time is what makes the IsOneDay check in initView disable
                // the button on later visits.
                SPUtil.getInstance().putLong(Constants.RUSH_REMIND, System.currentTimeMillis())
                ToastUtil.showToast("设置提醒成功")
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun getRush() {
        // Runs on the first view setup and again five seconds after each countdown ends. A 200
        // code builds the screen, any other code shows the server's msg, and an empty body shows
        // the error body text. Exceptions thrown inside showView are caught and only printed, so
        // the screen stays as it was.
        HttpUtils().doRushBuy(object : Callback<RushBuyBean> {
            override fun onFailure(call: Call<RushBuyBean>, t: Throwable) {
                ToastUtil.showToast("连接服务器失败")
            }

            override fun onResponse(call: Call<RushBuyBean>, response: Response<RushBuyBean>) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == 200) {
                            showView(response)
                        } else {
                            ToastUtil.showToast("${response.body()?.msg}")
                        }
                    } else {
                        ToastUtil.showToast("${response.errorBody()?.string()}")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun showView(response: Response<RushBuyBean>) {
        // Each page takes the commodity of list entries 0, 1 and 2; a reply with fewer entries or
        // a missing commodity throws here, and getRush catches it.
        fragment1 = RushFragment(
            this,
            response.body()?.data?.list?.get(0)?.commodity!!
        )
        fragment2 = RushFragment(this, response.body()?.data?.list?.get(1)?.commodity!!)
        fragment3 = RushFragment(this, response.body()?.data?.list?.get(2)?.commodity!!)
        fragment1!!.setCallback(this)
        fragment2!!.setCallback(this)
        fragment3!!.setCallback(this)
        // Server time in seconds; the session choice and the countdown use it rather than the
        // device clock.
        val time = response.body()?.data!!.nowTime
        // filterNotNull drops missing start times, so the list can hold fewer than three. setTab
        // checks for exactly three before labelling.
        timelist = arrayOfNulls<Long>(
            3
        ).let {
            it[0] = response.body()?.data!!.list!![0].start_time
            it[1] = response.body()?.data!!.list!![1].start_time
            it[2] = response.body()?.data!!.list!![2].start_time
            return@let it
        }.filterNotNull()

        //判断当前是否抢购中开始
        for (i in 0..2) {
            // The first index where isRushing returns 1 becomes rushId, and the loop stops there.
            if (TimeUtils.isRushing(time!!.toLong(), timelist!![i]) == 1) {
                rushId = i
                break
            }
        }

        setTab(timelist!!)
        timeCount?.let {
            it.cancel()
        }
        timeCount = null
        // If the chosen start is still ahead, the countdown runs to it. For example, a start of
        // 36,000 s with the time now at 35,000 s gives 1,000 s, or 1,000,000 ms.
        if (timelist!![rushId] > time!!) {
            timeCount = TimeCount((timelist!![rushId] - time) * 1000, 1000)
            timeCount!!.start()
        } else {
            // If the start has passed, the countdown runs to the same clock time on the next day.
            // For example, a start of 36,000 s with now at 40,000 s gives 86,400 + 36,000 − 40,000
            // = 82,400 s.
            timeCount = TimeCount((86400 + timelist!![rushId] - time) * 1000, 1000)
            timeCount!!.start()
        }

        val fragments = listOf(fragment1!!, fragment2!!, fragment3!!)
        // The adapter always hands out the three fixed fragment instances built above, by
        // position.
        viewpager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            // The pages are made afresh from this reply, so pages saved before a restart are not
            // taken back in their place.
            override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
        }

        // With the limit equal to the page count, all three pages stay created while another is
        // shown, so their button flags and views are kept.
        viewpager.offscreenPageLimit = fragments.size

        // Opens on the current session's page; the highlight set below must match this index.
        viewpager.currentItem = rushId

        when (rushId) {
            0 -> {
                tab_1.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                tab_2.background = null
                tab_3.background = null
            }
            1 -> {
                tab_2.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                tab_1.background = null
                tab_3.background = null
            }
            2 -> {
                tab_3.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                tab_1.background = null
                tab_2.background = null
            }
            else -> {
                tab_1.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                tab_2.background = null
                tab_3.background = null
            }
        }
        // Keeps the tab highlight in step with swipes and with the tab clicks set in setTab. It
        // uses the same position-to-tab mapping as the block above.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        tab_1.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                        tab_2.background = null
                        tab_3.background = null
                    }
                    1 -> {
                        tab_2.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                        tab_1.background = null
                        tab_3.background = null
                    }
                    2 -> {
                        tab_3.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                        tab_1.background = null
                        tab_2.background = null
                    }
                    else -> {
                        tab_1.setBackgroundResource(R.drawable.shape_rush_tab_root_bg)
                        tab_2.background = null
                        tab_3.background = null
                    }
                }
            }
        })

        // Sessions before rushId get STOP and the rest get WAIT. START is set only in
        // TimeCount.onFinish, for the rushId page.
        when (rushId) {
            0 -> {
                fragment1!!.btn_flag = RushFragment.WAIT
                fragment2!!.btn_flag = RushFragment.WAIT
                fragment3!!.btn_flag = RushFragment.WAIT
            }
            1 -> {
                fragment1!!.btn_flag = RushFragment.STOP
                fragment2!!.btn_flag = RushFragment.WAIT
                fragment3!!.btn_flag = RushFragment.WAIT
            }
            2 -> {
                fragment1!!.btn_flag = RushFragment.STOP
                fragment2!!.btn_flag = RushFragment.STOP
                fragment3!!.btn_flag = RushFragment.WAIT
            }
            else -> {

            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setTab(list: List<Long>) {
        // Needs exactly three start times. Each tab shows its start as HH:mm (seconds × 1000) plus
        // a status: sessions before rushId read as ended, rushId reads as about to start and later
        // ones as waiting.
        if (list.size != 3) return
        tab_1_1.text = "${TimeUtils.timeToHHmm(list[0] * 1000)}场"
        tab_2_1.text = "${TimeUtils.timeToHHmm(list[1] * 1000)}场"
        tab_3_1.text = "${TimeUtils.timeToHHmm(list[2] * 1000)}场"
        when (rushId) {
            0 -> {
                tab_1_2.text = "即将开场"
                tab_2_2.text = "等待开场"
                tab_3_2.text = "等待开场"
                tab_1_2.setBackgroundResource(R.drawable.shape_rush_tab_bg)
                tab_2_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
                tab_3_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
            }
            1 -> {
                tab_1_2.text = "开场结束"
                tab_2_2.text = "即将开场"
                tab_3_2.text = "等待开场"
                tab_1_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
                tab_2_2.setBackgroundResource(R.drawable.shape_rush_tab_bg)
                tab_3_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
            }
            2 -> {
                tab_1_2.text = "开场结束"
                tab_2_2.text = "开场结束"
                tab_3_2.text = "即将开场"
                tab_1_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
                tab_2_2.setBackgroundResource(R.drawable.shape_rush_tab_bg_n)
                tab_3_2.setBackgroundResource(R.drawable.shape_rush_tab_bg)
            }
        }
        // Tab clicks only move the pager; the highlight then follows through onPageSelected.
        tab_1.setOnClickListener {
            viewpager.currentItem = 0
        }
        tab_2.setOnClickListener {
            viewpager.currentItem = 1
        }
        tab_3.setOnClickListener {
            viewpager.currentItem = 2
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Also cancels the countdown when leaving with the back button, before onDestroy does the
        // same.
        if (timeCount != null) timeCount!!.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // However the screen is left, the countdown stops with it.
        timeCount?.cancel()
    }

    /**
     * Called by a RushFragment with the id it passes in, which is sent unchanged to doClickRush. A
     * stored user id of 0 is treated as not logged in, and no request is sent.
     */
    override fun click(id: Int) {
        MobclickAgent.onEvent(this, "30002_flash_sale_click")
        val userid = SPUtil.getInstance().getInt(Constants.USER_ID)
        if (userid == 0) {
            ToastUtil.showToast("未登录")
            return
        }
        HttpUtils().doClickRush(userid, id, object : Callback<ClickRushBean> {
            override fun onFailure(call: Call<ClickRushBean>, t: Throwable) {
                ToastUtil.showToast("连接服务器失败")
            }

            override fun onResponse(call: Call<ClickRushBean>, response: Response<ClickRushBean>) {
                try {
                    if (response.body() != null) {
                        // Each result code opens its own dialog: 200 opens the FAIL dialog with
                        // the goldcoin value from the reply, 488 opens NO_GOLD and 489 opens
                        // NO_LIVENESS. Any other code only shows the server's msg.
                        when (response.body()?.code) {
                            200 -> {
                                MobclickAgent.onEvent(this@RushActivity, "30003_flash_sale_get_the_gold")
                                RushDialog(
                                    "抢购失败",
                                    "不要灰心，下次还有机会,安慰你${response.body()?.data?.goldcoin}金币",
                                    RushDialog.FAIL
                                ).show(supportFragmentManager, "")
                            }
                            488 -> {
                                RushDialog("金币不足", "金币不足抢购失败，去赚金币把！", RushDialog.NO_GOLD)
                                    .show(supportFragmentManager, "")
                            }
                            489 -> {
                                RushDialog("活跃度不够", "需要达到20活跃度即可参加限时抢购活动！", RushDialog.NO_LIVENESS)
                                    .show(supportFragmentManager, "")
                            }
                            else -> {
                                ToastUtil.showToast("${response.body()?.msg}")
                            }
                        }
                    } else {
                        ToastUtil.showToast("${response.errorBody()?.string()}")
                    }
                } catch (e: Exception) {
                    // Unlike getRush, an exception while handling this reply also shows the
                    // failure toast.
                    e.printStackTrace()
                    ToastUtil.showToast("连接服务器失败")
                }
            }
        })
    }

    @SuppressLint("WrongConstant")
    private fun checkCalendarAccount(context: Context): Int {
        // Queries every calendar with no filter, so the id returned is that of the first row the
        // provider gives back, not necessarily the calendar made by addCalendarAccount.
        var cursor =
            CALANDER_URL?.let { context.contentResolver.query(it, null, null, null, null) }
        // use closes the cursor on both return paths. The method returns -1 when the query gives
        // no cursor or no rows.
        cursor?.use {
            return if (it.count > 0) {
                it.moveToFirst()
                it.getInt(it.getColumnIndex(CalendarContract.Calendars._ID))
            } else
                -1
        }
        return -1
    }

    @SuppressLint("WrongConstant")
    private fun addCalendarAccount(context: Context): Long {
        val timeZone = TimeZone.getDefault()
        val value = ContentValues()
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME)
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME)
        value.put(CalendarContract.Calendars.VISIBLE, 1)
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
        value.put(
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CAL_ACCESS_OWNER
        )
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.id)
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME)
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)

        var calendarUri = CALANDER_URL
        // Adding the sync-adapter flag with the account name and type is how the calendar provider
        // accepts inserting a calendar for a LOCAL account.
        calendarUri = calendarUri!!.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
            .build()

        val result = context.contentResolver.insert(calendarUri, value)
        // Returns the new row id taken from the inserted URI, or -1 if the provider inserted
        // nothing.
        return if (result == null) -1 else ContentUris.parseId(result)
    }

    /**
     * Returns an existing calendar id if there is one. Otherwise it creates a calendar and queries
     * again, so the returned id comes from checkCalendarAccount. It returns -1 only when creation
     * fails.
     */
    fun checkAndAddCalendarAccount(context: Context): Int {
        val oldId = checkCalendarAccount(context)
        if (oldId >= 0) {
            return oldId
        } else {
            val addId = addCalendarAccount(context)
            if (addId >= 0) {
                return checkCalendarAccount(context)
            } else {
                return -1
            }
        }
    }

    /**
     * beginTime is in milliseconds. The event lasts 30 seconds from it and uses the device's
     * default time zone.
     */
    fun addCalendarEvent(
        context: Context,
        calId: Int,
        title: String?,
        description: String?,
        beginTime: Long
    ) {
        val timeMillis = beginTime
        val event = ContentValues()
        event.put(CalendarContract.Events.TITLE, title)
        event.put(CalendarContract.Events.DESCRIPTION, description)
        event.put(CalendarContract.Events.CALENDAR_ID, calId)
        // Passing the time through Calendar gives back the same millisecond values; the end is
        // simply beginTime + 30,000 ms.
        val mCalendar = Calendar.getInstance()
        mCalendar.timeInMillis = timeMillis
        val start = mCalendar.time
        val startDate = start.time
        mCalendar.timeInMillis = timeMillis + 30 * 1000
        val end = mCalendar.time
        val endDate = end.time
        event.put(CalendarContract.Events.DTSTART, startDate)
        event.put(CalendarContract.Events.DTEND, endDate)
        event.put(CalendarContract.Events.HAS_ALARM, 1)
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        //添加事件
        val newEvent = context.contentResolver.insert(CALANDER_EVENT_URL, event) ?: return
        //事件提醒的设定
        val eventId = ContentUris.parseId(newEvent)
        val values = ContentValues()
        values.put(CalendarContract.Reminders.EVENT_ID, eventId)
        // A reminder row ties the alert to the new event id; with METHOD_ALERT it fires one minute
        // before DTSTART.
        values.put(CalendarContract.Reminders.MINUTES, 1)// 提前1分钟提醒
        values.put(
            CalendarContract.Reminders.METHOD,
            CalendarContract.Reminders.METHOD_ALERT
        )
        context.contentResolver.insert(CALANDER_REMIDER_URL, values)
    }

    fun deleteCalendarEvent(
        context: Context,
        title: String
    ) {
        // Scans every event on the device and deletes each one whose title equals the given
        // non-empty title. An empty title deletes nothing.
        val cursor = context.contentResolver?.query(CALANDER_EVENT_URL, null, null, null, null)
        cursor?.use {
            if (it.count > 0) {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val eventTitle =
                        it.getString(it.getColumnIndex(CalendarContract.Events.TITLE))
                    if (!TextUtils.isEmpty(title) && title == eventTitle) {
                        // Calendars._ID and Events._ID are both the base _id column, so this reads
                        // the event's own id.
                        val id = it.getInt(it.getColumnIndex(CalendarContract.Calendars._ID))//取得id
                        val deleteUri = ContentUris.withAppendedId(CALANDER_EVENT_URL, (id.toLong()))
                        val rows = context.contentResolver?.delete(deleteUri, null, null)
                        // A result of -1 stops the scan; rows not yet visited are left as they
                        // are.
                        if (rows == -1) {//事件删除失败
                            return
                        }
                    }
                    it.moveToNext()
                }
            }
        }

    }

    /**
     * Ticks once a second on the main thread, so it can update the views directly.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // The remaining milliseconds are passed as given. The result is shown only when it is
            // exactly eight characters long, one character in each of tv_1 to tv_8; any other
            // length leaves the previous digits on screen.
            val time = TimeUtils.secondToHHmmss(millisUntilFinished)
            if (time.length == 8) {
                tv_1.text = time.substring(0, 1)
                tv_2.text = time.substring(1, 2)
                tv_3.text = time.substring(2, 3)
                tv_4.text = time.substring(3, 4)
                tv_5.text = time.substring(4, 5)
                tv_6.text = time.substring(5, 6)
                tv_7.text = time.substring(6, 7)
                tv_8.text = time.substring(7, 8)
            }
        }

        override fun onFinish() {
            // rushId is always 0 to 2 from showView, so the page of the session that just began
            // gets START.
            if (rushId < 3) {
                when (rushId) {
                    1 -> {
                        fragment2!!.btn_flag = RushFragment.START
                    }
                    2 -> {
                        fragment3!!.btn_flag = RushFragment.START
                    }
                    0 -> {
                        fragment1!!.btn_flag = RushFragment.START
                    }
                }
            }

            // The five-second delay comes before getRush, which rebuilds the pages, restarts the
            // countdown for the session then in force and cancels this timer's successor only if a
            // new one exists.
            val timer = Timer()
            // TimerTask runs on a background thread, so the reload is posted back to the UI
            // thread. The timer runs once, and cancelling it ends its thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    runOnUiThread {
                        getRush()
                    }
                }
            }, 5 * 1000)
        }

    }
}
