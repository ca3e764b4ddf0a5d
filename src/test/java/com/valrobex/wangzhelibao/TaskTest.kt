/*
 * Checks the task list on the My tab: the rows and section titles it shows, where each task leads
 * when tapped, how the new-user tasks drop out once they are done on the server, and how an
 * offline refresh ends. Rows are found by their name1 text through the taskRows and taskRow
 * helpers. The tab is switched through the home ViewPager, and showing page 2 reloads the user and
 * the tasks.
 */
package com.valrobex.wangzhelibao

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.valrobex.wangzhelibao.ui.activity.UserInfoActivity
import com.valrobex.wangzhelibao.ui.dialog.LuckyDialog
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

class TaskTest : AppTest() {
    /**
     * The names include the section titles 新手任务 and 日常任务 along with the tasks themselves.
     */
    private fun names(my: MyFragment) = taskRows(my).map { it.text(R.id.name1) }

    @Test
    fun newUserAndDailyTasksEachTapLeadsToItsPlace() {
        val home = launchReady()
        val my = fragment(home, MyFragment::class.java)
        assertEquals(listOf("新手任务", "绑定手机号", "允许推送", "日常任务", "观看视频", "阅读攻略", "幸运抽奖", "分享好友"), names(my))

        click(taskRow(my, "阅读攻略"))
        // The reading task switches the pager to page 1.
        assertEquals(1, home.viewpager.currentItem)
        click(taskRow(my, "绑定手机号"))
        assertEquals(UserInfoActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component?.className)
        click(taskRow(my, "允许推送"))
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(home).nextStartedActivityForResult.intent.action)
        val main = fragment(home, MainFragment::class.java)
        // The prize images must all be loaded before the draw task can open its dialog.
        waitUntil("prizes") { main.imageList.all { it != null } }
        click(taskRow(my, "幸运抽奖"))
        // The draw task goes back to page 0 and opens LuckyDialog there.
        assertEquals(0, home.viewpager.currentItem)
        waitUntil("draw dialog") { dialog(home, LuckyDialog::class.java) != null }
    }

    @Test
    fun boundMobileAndAllowedPushDropTheNewUserTasks() {
        val home = launchReady()
        val my = fragment(home, MyFragment::class.java)
        taskRows(my)
        val id = userId()
        // Takes the four digits just before a closing quote in the send-code reply; a reply
        // containing 1234" gives the code 1234, which then binds the mobile number.
        val code = Regex("(\\d{4})\"").find(server(Constants.SEND_CODE, "user_id" to id, "mobile" to "13800000000"))!!.groupValues[1]
        server(Constants.BINDMOBILE, "user_id" to id, "mobile" to "13800000000", "code_key" to code)
        server(Constants.ALLOWPUSH, "user_id" to id)
        home.viewpager.currentItem = 2  // showing the My tab reloads the user and the tasks
        // The pruned list starts at the daily section once both new-user tasks are done.
        waitUntil("tasks pruned") { names(my).first() == "日常任务" }
        assertEquals(listOf("日常任务", "观看视频", "阅读攻略", "幸运抽奖", "分享好友"), names(my))
    }

    @Test
    fun offlineRefreshEndsItsSpinnerAndTasksAfterLeavingAreDropped() {
        val home = launchHome()
        val my = fragment(home, MyFragment::class.java)
        taskRows(my)
        val smart = my.requireView().findViewById<SmartRefreshLayout>(R.id.smart)
        StandInServer.stop()
        pull(smart, loadMore = false)
        // This first wait makes sure the refresh has started, so the next wait cannot pass before
        // anything has happened.
        waitUntil("refreshing") { smart.state != RefreshState.None }
        // With the server down, the refresh must still return to RefreshState.None.
        waitUntil("spinner ended") { smart.state == RefreshState.None }
        StandInServer.start()
        home.viewpager.currentItem = 2 // reloads the user, then the tasks...
        // Destroying the home screen before the reload's replies arrive exercises late replies
        // reaching a destroyed screen.
        homeCtrl.pause().stop().destroy() // ...but the user leaves before they come
        settle()
    }
}
