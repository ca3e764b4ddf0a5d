/*
 * Checks the visitor login shown on the My tab: the header must show the user the server holds for
 * the device's unique id. Gold earned through another request must show once the tab is selected,
 * and be saved through SPUtil. Expected values come from posting to the server directly with
 * serverPost.
 */
package com.valrobex.wangzhelibao

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.BaseConstant
import com.feisukj.base.util.SPUtil
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.google.gson.JsonParser
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.MainItemFragment
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder


class ProfileTest : AppTest() {
    @Test
    fun visitorLoginShowsAndCachesTheServersUser() {
        val home = launchHome()
        val my = fragment(home, MyFragment::class.java).requireView()
        waitUntil("profile header") { my.text(R.id.user_gold).isNotEmpty() }
        // the server finds the same user again by the device's unique id
        val user = serverPost(Constants.VISITOR, "user_unique" to BaseConstant.unique)["data"].asJsonObject
        assertEquals(user["user_id"].asInt, userId())
        assertEquals(user["user_nick"].asString, my.text(R.id.user_name))
        // A new user starts with 1000 gold and 30 liveness.
        assertEquals("1000", my.text(R.id.user_gold))
        assertEquals("30", my.text(R.id.user_liveness))
        // gold earned elsewhere shows when the My tab comes into view, and is cached
        serverPost(Constants.SEEVIDEO, "user_id" to userId())
        // Selecting page 2, the My tab, is what triggers the reload from the server.
        home.viewpager.currentItem = 2
        waitUntil("new balance") { my.text(R.id.user_gold) == "1100" }
        assertEquals(1100, SPUtil.getInstance().getInt(Constants.USER_GOLD_NUM))
        assertEquals(30, SPUtil.getInstance().getInt(Constants.USER_LIVENESS_NUM))
        // The reload keeps the same user id.
        assertEquals(user["user_id"].asInt, userId())
    }
}
