/*
 * Builds the main screen: a tab pager of category pages and a lucky-draw button whose prize data
 * is loaded in the background. initView starts two independent fetches. getCategoryList fills
 * fragments and titles and then calls showView to attach the pager and tabs. getPrizeArray fills
 * nameList and has worker threads put downloaded bitmaps into imageList by index. Tapping the
 * lucky image calls openLuckyDraw, which reads both lists and either refetches the prizes or goes
 * to getCoin, which opens LuckyDialog with the user's usable gold coins, the names and the
 * bitmaps.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.google.android.material.tabs.TabLayout
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.CategoryBean
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.bean.PrizeArrayBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.SearchActivity
import com.valrobex.wangzhelibao.ui.dialog.LuckyDialog
import com.umeng.analytics.MobclickAgent
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainFragment : BaseFragment() {
    /**
     * Used only for the category request; the prize and coin requests each build a new
     * HttpUtils().
     */
    private var userData: HttpUtils? = null
    /**
     * fragments and titles grow together, so index i of each describes the same tab, and showView
     * relies on that pairing.
     */
    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()
    /**
     * One slot per prize position. getPrizeArray() fills slot i once a worker thread has downloaded
     * its image, and openLuckyDraw() opens the draw only once all eight slots hold a bitmap.
     */
    var imageList = arrayListOf<Bitmap?>(null, null, null, null, null, null, null, null)
    /**
     * Prize descriptions in server order; openLuckyDraw treats the prizes as ready only when it
     * holds exactly eight.
     */
    var nameList = mutableListOf<String>()
    override fun getLayoutId() = R.layout.fragment_main

    override fun initView() {
        super.initView()
        // Must be set before getCategoryList, which calls through userData?. A null here would
        // skip the request silently.
        userData = HttpUtils().getInstance()
        getCategoryList()
        getPrizeArray()
        view?.findViewById<LinearLayout>(R.id.go_search)?.setOnClickListener {
            context?.startActivity(Intent(context, SearchActivity::class.java))
        }
        view?.findViewById<ImageView>(R.id.lucky)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The analytics event is sent before any readiness check, so it is counted even
                // when the draw does not open.
                MobclickAgent.onEvent(context, "10010_luck_draw_click")
                openLuckyDraw()
            }

        })
    }

    /**
     * Three outcomes: eight names and eight bitmaps go on to getCoin; eight names with a gap reset
     * both lists and refetch; any other name count only refetches. For example, a server list of
     * six prizes leaves six names, so the draw never opens and each tap fetches again.
     */
    fun openLuckyDraw() {
        if (nameList.size == 8) {
            var missing = false
            for (bitmap in imageList) {
                if (bitmap == null){
                    missing = true
                    break
                }
            }
            if (missing){
                ToastUtil.showToast("未加载完毕，请稍后尝试")
                nameList.clear()
                imageList.clear()
                // clear() leaves an empty list, so eight null slots are put back. The downloaded
                // images are assigned by index and would throw on an empty list.
                imageList = arrayListOf(null, null, null, null, null, null, null, null)
                getPrizeArray()
            }else{
                getCoin()
            }
        } else{
            ToastUtil.showToast("未加载完成，请稍后重试")
            // imageList is not reset here, so bitmaps already downloaded stay in place and new
            // downloads overwrite their slots by index.
            getPrizeArray()
        }
    }

    private fun getCategoryList(retry: Int = 0) {
        userData?.doCategory(object : Callback<CategoryBean> {
            override fun onFailure(call: Call<CategoryBean>, t: Throwable) {
                // A failed request is issued again at most three times, two seconds apart, while
                // the view is there.
                if (retry < 3) BaseApplication.handler.postDelayed({ if (view != null) getCategoryList(retry + 1) }, 2000)
                else ToastUtil.showToast("连接服务器失败")
            }

            override fun onResponse(call: Call<CategoryBean>, response: Response<CategoryBean>) {
                try {
                    val categoryBean = response.body()
                    val list = categoryBean?.data?.list
                    // A missing or empty list returns early and leaves the pager without an
                    // adapter.
                    if (list == null || list.size == 0) return
                    list.forEach {
                        // Each category id becomes the argument of one MainItemFragment page.
                        fragments.add(MainItemFragment.getInstance(it.id))
                        titles.add(it.name)
                    }
                    showView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun showView() {
        // With this behaviour only the visible page reaches the resumed state; the other pages
        // stop at started.
        view?.findViewById<ViewPager>(R.id.viewpager)?.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = fragments[position]

            override fun getCount() = fragments.size
        }
        // setupWithViewPager makes one tab per adapter page. The adapter supplies no page titles,
        // so the loop below puts the text on each tab.
        view?.findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(view?.findViewById(R.id.viewpager))
        // Up to four tabs share the width. A fifth title switches the bar to horizontal scrolling.
        if (titles.size > 4)
            view?.findViewById<TabLayout>(R.id.tabLayout)?.tabMode = TabLayout.MODE_SCROLLABLE
        // The tab count equals fragments.size, which matches titles, so titles[i] stays in range.
        for (i in 0 until (view?.findViewById<TabLayout>(R.id.tabLayout)?.tabCount)!!) {
            val tab = view?.findViewById<TabLayout>(R.id.tabLayout)?.getTabAt(i)
            // The view is inflated against the tab layout for its layout params but not attached;
            // the tab takes it as its custom view.
            val tabView = LayoutInflater.from(context).inflate(R.layout.item_main_tab, view?.findViewById(R.id.tabLayout), false)
            tabView.findViewById<TextView>(R.id.text)?.text = titles[i]
            tab?.customView = tabView
        }
    }

    private fun getPrizeArray() {
        HttpUtils().doPrizeArray(object : Callback<PrizeArrayBean> {
            override fun onResponse(call: Call<PrizeArrayBean>, response: Response<PrizeArrayBean>) {
                try {
                    if (response.body() != null) {
                        // Only code 200 is used. Any other reply leaves the names and slots as
                        // they were.
                        if (response.body()?.code == 200) {
                            val list = response.body()?.data?.list
                            // Each reply replaces the names, so fetches that overlap (taps while
                            // one is pending) leave one set.
                            nameList.clear()
                            // A null list or a null describe throws and is caught below. A throw
                            // partway through leaves fewer than eight names, so openLuckyDraw will
                            // refetch.
                            for (i in 0 until list!!.size) {
                                // Inserting at index i keeps each name aligned with its image
                                // slot.
                                nameList.add(i, list[i].describe!!)
                                // Prize images are downloaded off the main thread, one thread per slot
                                Thread (object  : Runnable{
                                    override fun run() {
                                        try {
                                            // A null from getBitmap() throws at !! and is caught,
                                            // so the slot stays null and openLuckyDraw() later triggers a
                                            // refetch. The slot is filled on the main thread, which
                                            // alone reads, clears and replaces the list.
                                            val bitmap = getBitmap(list[i].img_url)!!
                                            BaseApplication.handler.post { imageList[i] = bitmap }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }).start()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Failures are ignored here, because the next tap on the lucky image calls
            // getPrizeArray again.
            override fun onFailure(call: Call<PrizeArrayBean>, t: Throwable) {

            }
        })
    }

    private fun getCoin() {
        // The stored user id 0 means no user is signed in, and the method returns before any
        // request.
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        if (userId == 0) {
            ToastUtil.showToast("未登录")
            return
        }
        HttpUtils().doNowHave(userId, object : Callback<NowHaveBean> {
            override fun onFailure(call: Call<NowHaveBean>, t: Throwable) {
                ToastUtil.showToast("初始化失败")
            }

            override fun onResponse(call: Call<NowHaveBean>, response: Response<NowHaveBean>) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == 200) {
                            val coin = response.body()?.data?.usable_goldcoin
                            // openLuckyDraw checked every slot just before, so filterNotNull
                            // passes all eight bitmaps in slot order. A null coin value throws at
                            // !! and ends in the catch below.
                            LuckyDialog(coin!!, nameList, imageList.filterNotNull()).show(childFragmentManager, "")
                            return
                        }
                    }
                    // Reached for a null body or a code other than 200.
                    ToastUtil.showToast("初始化失败")
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("初始化失败")
                }
            }
        })
    }

    /**
     * Blocks on the network, so it is called only from the worker threads in getPrizeArray. It
     * returns null when any step throws or when BitmapFactory cannot decode the data.
     */
    fun getBitmap(imageUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        val url: URL
        var connection: HttpURLConnection? = null
        try {
            url = URL(imageUrl)
            connection = url.openConnection() as HttpURLConnection
            // The length is -1 when the server sends none; the buffer then takes its default size.
            val length = connection.contentLength
            connection.connect()
            val inputStream = connection.inputStream
            // A known length sizes the buffer to the whole body; for example, 40000 bytes gives a
            // 40000-byte buffer.
            val bufferedInputStream = if (length > 0) BufferedInputStream(inputStream, length) else BufferedInputStream(inputStream)
            bitmap = BitmapFactory.decodeStream(bufferedInputStream)
            bufferedInputStream.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Also closes the streams when reading or decoding failed.
            connection?.disconnect()
        }
        return bitmap
    }
}
