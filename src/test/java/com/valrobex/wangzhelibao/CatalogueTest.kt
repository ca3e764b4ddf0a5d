package com.valrobex.wangzhelibao

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valrobex.wangzhelibao.adapter.MainItemAdapter
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CatalogueTest : AppTest() {
    @Test
    fun categoriesBecomeTabsAndEachTabPagesItsGoods() {
        val home = launchHome()
        val tabs = fragment(home, MainFragment::class.java).requireView().findViewById<TabLayout>(R.id.tabLayout)
        waitUntil("category tabs") { tabs.tabCount > 0 }
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.text).text }
        assertEquals(listOf("热门疯抢", "皮肤道具", "游戏点券", "周边好物"), titles)

        // the second tab: its 8 goods, no rush header
        val skins = goodsPage(home, 2)
        assertEquals(View.GONE, skins.requireView().findViewById<View>(R.id.rushRootView).visibility)
        assertEquals(8, skins.goods().adapter!!.itemCount)
        assertEquals("伴生皮肤体验卡", (skins.goods().adapter as MainItemAdapter).mList[0].name)

        // the first tab: 3 rush slots + 26 goods, 12 a page
        val hot = goodsPage(home, 1)
        val smart = hot.requireView().findViewById<SmartRefreshLayout>(R.id.smart)
        val list = hot.goods().adapter!!
        assertEquals(15, list.itemCount)
        for (expected in listOf(27, 29)) {
            pull(smart)
            waitUntil("page to $expected") { list.itemCount == expected }
        }
        pull(smart)
        waitUntil("no more") { ShadowToast.getTextOfLatestToast() == "没有更多数据了" }
        assertEquals(29, list.itemCount)
        pull(smart, loadMore = false)
        waitUntil("refreshed") { list.itemCount == 15 }
    }

    @Test
    fun goodsThatComeAfterTheirPageWentAreDropped() {
        val home = launchHome()
        goodsPage(home, 2)
        val pager = fragment(home, MainFragment::class.java).requireView().findViewById<ViewPager>(R.id.viewpager)
        pager.setCurrentItem(3, false)
        pager.setCurrentItem(1, false) // the first two pages are made again and ask for their goods...
        pager.setCurrentItem(3, false) // ...and are let go before the goods come
        settle()
        goodsPage(home, 4)
    }
}
