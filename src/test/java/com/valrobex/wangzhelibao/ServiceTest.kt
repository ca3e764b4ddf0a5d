/*
 * Tests the customer-service screens: the contact list and copying a number, sending feedback,
 * ContactAdapter rebinding one row, and the contact refresh ending when the server refuses. The
 * last test stops StandInServer and answers on loopback port 18765 itself. A variable read by the
 * handler changes the HTTP status between pulls.
 */
package com.valrobex.wangzhelibao

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.sun.net.httpserver.HttpServer
import com.valrobex.wangzhelibao.adapter.ContactAdapter
import com.valrobex.wangzhelibao.bean.ContactBean
import com.valrobex.wangzhelibao.ui.activity.ContactActivity
import com.valrobex.wangzhelibao.ui.activity.FeedbackActivity
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.net.InetAddress
import java.net.InetSocketAddress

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
        // The copy button puts the number as the first item of the primary clip.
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
        // Content of only spaces counts as empty, and the activity stays open.
        assertFalse(feedback.isFinishing)
        feedback.findViewById<EditText>(R.id.content).setText("兑换的皮肤什么时候到账？")
        feedback.findViewById<EditText>(R.id.contact).setText("13800138000")
        click(feedback.findViewById(R.id.submit))
        // A successful send finishes the activity.
        waitUntil("sent") { feedback.isFinishing }
        assertEquals("反馈成功，感谢您的建议", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactRowReusedFromTheLiveChatShowsNumberAndTime() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        val adapter = ContactAdapter(contact)
        // Two items with ids 1 and 2 and numbers 800000001 and 800000002.
        adapter.setData(listOf(1, 2).map { ContactBean.ContactItemBean().apply { id = it; number = "80000000$it"; time = "每天" } })
        val holder = adapter.createViewHolder(contact.findViewById(R.id.recyclerview), 0)
        adapter.bindViewHolder(holder, 0)
        // Binding one holder to item 0 and then item 1 reuses a row as the list would. Number and
        // time must both end up visible.
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.number, R.id.time).map { holder.itemView.findViewById<View>(it).visibility })
    }

    @Test
    fun contactRefreshEndsWhenTheServerRefuses() {
        StandInServer.stop()
        var status = 200 // then a reply with no body
        val busy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0)
        // Every reply's body holds code 500 and "服务器繁忙". The HTTP status is whatever status holds
        // at that moment, and length 0 sends the body chunked.
        busy.createContext("/") { ex -> ex.sendResponseHeaders(status, 0); ex.responseBody.use { it.write("{\"code\":500,\"msg\":\"服务器繁忙\"}".toByteArray()) } }
        busy.start()
        try {
            val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
            val smart = contact.findViewById<SmartRefreshLayout>(R.id.smart)
            waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "服务器繁忙" }
            // The pull is repeated with HTTP 200 and HTTP 500. Each time exactly one toast must
            // show and the layout must return to None.
            for (s in listOf(200, 500)) {
                status = s
                ShadowToast.reset()
                pull(smart, false)
                waitUntil("refused again") { ShadowToast.shownToastCount() == 1 }
                waitUntil("refresh ended") { smart.state == RefreshState.None }
            }
        } finally {
            // The server is stopped even on failure, so port 18765 is free for later tests.
            busy.stop(0)
        }
    }
}
