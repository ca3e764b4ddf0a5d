package com.valrobex.wangzhelibao

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.WebViewActivity
import com.valrobex.wangzhelibao.ui.activity.SettingActivity
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.LogoutDialog
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A phone-sized screen, so that the feed and the task list get room. */
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest : AppTest() {
    @Test
    fun settingsShowAppDocumentsAndLogout() {
        // The user id is taken before logout, so that the server can be asked about this account
        // once it is gone.
        val home = launchHome()
        val id = userId()
        click(fragment(home, MyFragment::class.java).requireView().findViewById(R.id.setting))
        val settings = follow(home, SettingActivity::class.java)
        assertEquals("金币福利", settings.findViewById<TextView>(R.id.appName).text)
        // The expected version is read from the installed package rather than written out, so the
        // check holds for any build.
        val version = settings.packageManager.getPackageInfo(settings.packageName, 0).versionName
        assertEquals("V$version", settings.findViewById<TextView>(R.id.appVersion).text)
        // Each row must open WebViewActivity with its own type_key; for example the user_private
        // row must carry 5.
        for ((row, key) in listOf(R.id.xieyi to 0, R.id.yinsi to 1, R.id.user_private to 5, R.id.sdk_list to 4)) {
            click(settings.findViewById(row))
            // nextStartedActivity takes the intent off the queue, so each pass checks the intent
            // its own click started.
            val doc = shadowOf(settings).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, doc.component!!.className)
            // The default of -1 makes a missing extra fail; with a default of 0, the xieyi row
            // (expected 0) would pass even without the extra.
            assertEquals(key, doc.getIntExtra("type_key", -1))
        }
        // logout cancels the account on the server, then only closes its dialog
        click(settings.findViewById(R.id.zhuxiao))
        click(dialog(settings, LogoutDialog::class.java)!!.requireView().findViewById(R.id.yes))
        // The dialog closes only after the server answers, so the test polls rather than asserting
        // at once.
        waitUntil("logged out") { dialog(settings, LogoutDialog::class.java) == null }
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        // Asks the server directly whether the account id still exists.
        assertTrue(server(Constants.NOWHAVE, "user_id" to id).contains("用户不存在"))
        // Logout must leave the settings screen open.
        assertFalse(settings.isFinishing)
    }

    @Test
    fun pushRewardOnlyOnceNotificationsAreOn() {
        val home = launchHome()
        val tasks = fragment(home, MyFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // Looks only at the rows currently attached to the RecyclerView, and gives null when no
        // attached row is titled for push.
        fun pushRow(): View? = (0 until tasks.childCount).map { tasks.getChildAt(it) }
            .find { it.findViewById<TextView>(R.id.name1).text == "允许推送" }
        waitUntil("push task") { pushRow() != null }
        // The shadow NotificationManager lets the test switch the app-wide notifications flag.
        val notifications = shadowOf(home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // back from the settings with notifications still off: nothing is claimed
        notifications.setNotificationsEnabled(false)
        click(pushRow())
        val toSettings = shadowOf(home).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", toSettings.action)
        // Both returns from the system settings use RESULT_CANCELED, so the difference between the
        // two claims comes from the notifications flag alone.
        shadowOf(home).receiveResult(toSettings, Activity.RESULT_CANCELED, null)
        // No event is awaited here, so the test waits out a fixed stretch of wall-clock time
        // before checking that no reward dialog appeared.
        val settled = System.currentTimeMillis() + 500 // a reward request would be answered well within this
        waitUntil("no claim") { System.currentTimeMillis() > settled }
        assertNull(dialog(home, Gold_RewardDialog::class.java))
        // turned on: the reward is shown and the task leaves the list
        notifications.setNotificationsEnabled(true)
        click(pushRow())
        // Takes the second click's intent off the queue and returns from it.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_CANCELED, null)
        waitUntil("reward") { dialog(home, Gold_RewardDialog::class.java)?.view != null }
        // The push task pays 300 gold.
        assertEquals("300", dialog(home, Gold_RewardDialog::class.java)!!.requireView().findViewById<TextView>(R.id.gold_num).text)
        // Requiring childCount > 0 keeps an empty, not yet refilled list from passing as the row's
        // removal.
        waitUntil("task gone") { pushRow() == null && tasks.childCount > 0 }
    }

    @Test
    fun backOnHomeAsksBeforeQuitting() {
        val home = launchHome()
        // The first back press shows the quit AlertDialog; its negative button dismisses the
        // dialog without finishing the activity.
        home.onBackPressed()
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(home.isFinishing)
        home.onBackPressed()
        // The positive button finishes the home activity.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(home.isFinishing)
    }
}
