/*
 * Drives the profile screen opened from the My tab's avatar: avatar upload, nickname change, and
 * binding a mobile number with a code the server issued. It also checks the refusals for bad
 * input. openProfile launches home and follows the avatar tap into UserInfoActivity; bindDialog
 * and sendCode then work inside that activity. sendCode reads the issued code back from the toast
 * shown after sending. Results are checked through the app's logs and toasts, and finally through
 * the My tab reloading once the profile returns a result.
 */
package com.valrobex.wangzhelibao

import android.app.Activity
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import com.valrobex.wangzhelibao.ui.activity.UserInfoActivity
import com.valrobex.wangzhelibao.ui.dialog.BindingMobileDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.ReNickDialog
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

class ProfileScreenTest : AppTest() {
    /** Home, the My tab's view, and the profile opened from its avatar. */
    private fun openProfile(): Triple<HomeActivity, View, UserInfoActivity> {
        val home = launchHome()
        val my = fragment(home, MyFragment::class.java).requireView()
        click(my.findViewById(R.id.avatars))
        val info = follow(home, UserInfoActivity::class.java)
        return Triple(home, my, info)
    }

    /** Sends a code for [phone] from the binding dialog and returns the code the server issued. */
    private fun sendCode(bind: View, phone: String): String {
        bind.findViewById<EditText>(R.id.phone_num).setText(phone)
        click(bind.findViewById(R.id.getCode))
        // The toast appears only after the network reply, so this waits instead of asserting at
        // once.
        waitUntil("code") { ShadowToast.getTextOfLatestToast()?.startsWith("验证码已发送") == true }
        // The toast reads "验证码已发送：" and then the code, so everything after the full-width colon is
        // the code.
        return ShadowToast.getTextOfLatestToast().substringAfter("：")
    }

    private fun bindDialog(info: UserInfoActivity): View {
        click(info.findViewById(R.id.phone))
        // The tap is expected to open the dialog at once; !! fails the test if it has not.
        return dialog(info, BindingMobileDialog::class.java)!!.requireView()
    }

    @Test
    fun profileUploadsAvatarRenamesBindsMobileAndTriesWechat() {
        val (home, my, info) = openProfile()
        assertEquals(my.text(R.id.user_name), info.window.decorView.text(R.id.user_id))
        assertEquals("未绑定", info.window.decorView.text(R.id.phone_num))
        // avatar upload sends the fixed file; the server keeps its bytes
        val file = File(Environment.getExternalStorageDirectory(), "Pictures/Turing/0e29e9010fFmRs7.jpg")
        file.parentFile!!.mkdirs()
        file.writeBytes("avatar of ${userId()}".toByteArray())
        click(info.findViewById(R.id.btn_up))
        // The server's upload reply is logged under the tag "uploadImage", and its data.url tells
        // where the file was stored.
        waitUntil("upload") { ShadowLog.getLogsForTag("uploadImage").isNotEmpty() }
        val url = JSONObject(ShadowLog.getLogsForTag("uploadImage").last().msg).getJSONObject("data").getString("url")
        // Downloading that url must give back exactly the bytes that were written.
        assertArrayEquals(file.readBytes(), URL(url).readBytes())
        // change nick
        click(info.findViewById(R.id.nick))
        val re = dialog(info, ReNickDialog::class.java)!!.requireView()
        // Spaces inside and around the entry are dropped, so " 新 昵称 " shows as "新昵称".
        re.findViewById<EditText>(R.id.nick).setText(" 新 昵称 ")
        click(re.findViewById(R.id.btn))
        waitUntil("nick") { info.window.decorView.text(R.id.user_id) == "新昵称" }
        // bind mobile with the code the server issued
        val bind = bindDialog(info)
        val code = sendCode(bind, "13800138000")
        bind.findViewById<EditText>(R.id.code_num).setText(code)
        click(bind.findViewById(R.id.bindingBtn))
        waitUntil("reward") { dialog(info, Gold_RewardDialog::class.java)?.view != null }
        // Binding grants 500 gold, shown in the reward dialog, and the binding dialog is closed
        // afterwards.
        assertEquals("500", dialog(info, Gold_RewardDialog::class.java)!!.requireView().text(R.id.gold_num))
        assertNull(dialog(info, BindingMobileDialog::class.java))
        // WeChat is not installed
        click(info.findViewById(R.id.wx))
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // back on the My tab the user is reloaded from the server
        shadowOf(home).receiveResult(info.intent, Activity.RESULT_CANCELED, null)
        waitUntil("reloaded") { my.text(R.id.user_name) == "新昵称" }
        // The expected balance is the starting 1000 gold plus the 500 binding reward.
        assertEquals("${1000 + 500}", my.text(R.id.user_gold))
    }

    @Test
    fun profileRefusesEmptyNickBadPhoneAndWrongCode() {
        val (_, _, info) = openProfile()
        click(info.findViewById(R.id.nick))
        val re = dialog(info, ReNickDialog::class.java)!!.requireView()
        re.findViewById<EditText>(R.id.nick).setText("   ")
        click(re.findViewById(R.id.btn))
        assertEquals("昵称不可为空", ShadowToast.getTextOfLatestToast())
        dialog(info, ReNickDialog::class.java)!!.dismiss()
        val bind = bindDialog(info)
        // Ten digits is one short of a mobile number, so the code request is refused without a
        // server call.
        bind.findViewById<EditText>(R.id.phone_num).setText("1380013800")
        click(bind.findViewById(R.id.getCode))
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast())
        val code = sendCode(bind, "13800138000")
        // A wrong code is the issued one plus one, with 9999 wrapped to 1000 so it keeps four
        // digits.
        bind.findViewById<EditText>(R.id.code_num).setText(if (code == "9999") "1000" else "${code.toInt() + 1}")
        // Clearing toasts keeps the earlier "sent" toast from satisfying the wait below.
        ShadowToast.reset()
        click(bind.findViewById(R.id.bindingBtn))
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(dialog(info, Gold_RewardDialog::class.java))
    }

    @Test
    fun uploadWithoutThePictureDoesNotCrashTheApp() {
        val (_, _, info) = openProfile()
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The replacement handler collects exceptions from background threads that would otherwise
        // end the process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            click(info.findViewById(R.id.btn_up)) // no picture at the fixed path
            // Two seconds of real time let the upload's background work run and fail.
            Thread.sleep(2000)
        } finally {
            // The earlier handler is put back even if the click throws, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
