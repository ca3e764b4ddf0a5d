package com.valrobex.wangzhelibao

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.wangzhelibao.ui.activity.ContactActivity
import com.valrobex.wangzhelibao.ui.activity.FeedbackActivity
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ServiceTest : AppTest() {
    @Test
    fun contactListCopiesANumber() {
        val home = launchHome()
        click(fragment(home, MyFragment::class.java).requireView().findViewById(R.id.kefu))
        val contact = follow(home, ContactActivity::class.java)
        val list = contact.findViewById<RecyclerView>(R.id.recyclerview)
        // on this channel (_huawei) the first entry, the busy live chat, is left out
        waitUntil("contacts") { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        val qq = list.getChildAt(0)
        assertEquals("客服QQ", qq.findViewById<TextView>(R.id.name1).text)
        assertEquals("800000001", qq.findViewById<TextView>(R.id.number).text)
        click(qq.findViewById(R.id.btn))
        val clip = (contact.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("800000001", clip.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun feedbackIsSentAndEmptyContentRefused() {
        val home = launchHome()
        click(fragment(home, MyFragment::class.java).requireView().findViewById(R.id.feedback))
        val feedback = follow(home, FeedbackActivity::class.java)
        feedback.findViewById<EditText>(R.id.content).setText("   ")
        click(feedback.findViewById(R.id.submit))
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        assertFalse(feedback.isFinishing)
        feedback.findViewById<EditText>(R.id.content).setText("兑换的皮肤什么时候到账？")
        feedback.findViewById<EditText>(R.id.contact).setText("13800138000")
        click(feedback.findViewById(R.id.submit))
        waitUntil("sent") { feedback.isFinishing }
        assertEquals("反馈成功，感谢您的建议", ShadowToast.getTextOfLatestToast())
    }
}
