/*
 * Runs the app's tabbed home screen, along with a guide overlay, a daily sign-in prompt and
 * gold-coin rewards for watching a video or sharing. initView picks the page set for the channel
 * and links the ViewPager to custom tab views. It also gives the fragments navigation lambdas that
 * find a target page by its index in the current list. At the end it starts a one-time background
 * copy of a bundled video. Reward requests go through HttpUtils, and their callbacks add dialogs
 * with commitAllowingStateLoss and hide the overlay. The two mutable fields are shared between the
 * video flow's callbacks and the delayed timeout in clickYes.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.feisukj.ad.BackDialog
import com.feisukj.base.BaseApplication
import com.feisukj.base.BaseConstant
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.bean.Share
import com.valrobex.wangzhelibao.bean.SignListBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.SignDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.ui.dialog.YindaoDialog
import com.valrobex.wangzhelibao.ui.fragment.FreeFragment
import com.valrobex.wangzhelibao.ui.fragment.GLFragment
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_home.*
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : BaseActivity(), YindaoDialog.YindaoCallback {
    private var yindaoDialog: YindaoDialog? = null
    private val mainFragment by lazy { MainFragment() }
    private val glFragment by lazy { GLFragment() }
    private val freeFragment by lazy { FreeFragment() }
    private val myFragment by lazy { MyFragment() }
    /**
     * Reading the lazy fragments here creates all four when the activity is constructed. The order
     * fixes page positions, and icons and title must list their entries in the same order.
     */
    private var fragments: List<BaseFragment> = listOf(mainFragment, glFragment, myFragment, freeFragment)
    private var icons = listOf(
        R.drawable.selector_tab_main,
        R.drawable.selector_tab_gl,
        R.drawable.selector_tab_me
        , R.drawable.ic_tab_free
    )
    private var title = listOf("首页", "攻略", "我的", "免费赚")
    /**
     * Stays true until success() runs. The 15-second timeout in clickYes only closes the loading
     * and guide UI while it is true.
     */
    private var closeDialogFlag = true
    /**
     * Counts failed reward requests for the video flow. It is reset to 0 by any response and after
     * the final failure.
     */
    private var seeVideoRetries = 0

    override fun getLayoutId(): Int = R.layout.activity_home

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()
        // For these two channel values the strategy page is dropped and the free page moves to the
        // middle. All three lists are replaced together so that their indices still match.
        if (BaseConstant.channel == "_oppo" || BaseConstant.channel == "_xiaomi") {
            fragments = listOf(mainFragment, freeFragment, myFragment)
            icons = listOf(
                R.drawable.selector_tab_main,
                R.drawable.ic_tab_free,
                R.drawable.selector_tab_me
            )
            title = listOf("首页", "免费赚", "我的")
        }

        viewpager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

        }

        // A limit equal to the page count keeps every fragment alive while the user swipes.
        viewpager.offscreenPageLimit = fragments.size

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Positions 0 and 1 get dark status-bar text, and later pages get light text. In the
            // three-page layout, position 1 is the free page, so the rule follows position and not
            // the fragment.
            override fun onPageSelected(position: Int) {
                if (position < 2) {
                    mImmersionBar.statusBarDarkFont(true)
                        .statusBarColor(android.R.color.transparent).init()
                } else {
                    mImmersionBar.statusBarDarkFont(false)
                        .statusBarColor(android.R.color.transparent).init()
                }
            }
        })

        tabLayout.setupWithViewPager(viewpager)

        // The custom views are added after setupWithViewPager has created one tab per adapter
        // page. icons[i] and title[i] therefore must have at least fragments.size entries.
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            val view = LayoutInflater.from(this).inflate(R.layout.item_tab_home, tabLayout, false)
            view.findViewById<ImageView>(R.id.icon).setImageResource(icons[i])
            view.findViewById<TextView>(R.id.text).text = title[i]
            tab?.customView = view
        }

        // The sign-in check only runs when a nonzero user id is stored.
        if (SPUtil.getInstance().getInt(Constants.USER_ID)!=0){
            goSign()
        }

        // Each navigation lambda looks up its target's current index and does nothing on -1. For
        // example, toGLFragment is inert in the three-page layout because glFragment is not in the
        // list.
        freeFragment.toMyFragment = {
            val indexOf = fragments.indexOf(myFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
                myFragment.goSign()
            }
        }

        myFragment.toLucky = {
            val indexOf = fragments.indexOf(mainFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
                mainFragment.openLuckyDraw()
            }
        }
        myFragment.toGLFragment = {
            val indexOf = fragments.indexOf(glFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
            }
        }
        freeFragment.toLucky = {
            val indexOf = fragments.indexOf(mainFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
                mainFragment.openLuckyDraw()
            }
        }
        freeFragment.toGLFragment = {
            val indexOf = fragments.indexOf(glFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
            }
        }
        freeFragment.toShare = {
            val indexOf = fragments.indexOf(myFragment)
            if (indexOf != -1) {
                viewpager.currentItem = indexOf
                myFragment.startShare()
            }
        }

        // Opening the guide clears the stored flag, so the overlay is hidden from the next launch
        // on.
        yindaoIcon.setOnClickListener {
            SPUtil.getInstance().putBoolean(Constants.YINDAO, false)
            MobclickAgent.onEvent(this, "10001_home_mask_guide_click")
            yindaoDialog = YindaoDialog(this)
            yindaoDialog?.show(supportFragmentManager, "")
        }

        // Consume clicks on the guide overlay
        yindao.setOnClickListener {

        }

        // The flag defaults to true, so the overlay appears on first launch until the guide icon
        // is tapped.
        if (SPUtil.getInstance().getBoolean(Constants.YINDAO, true)){
            visible(yindao)
            MobclickAgent.onEvent(this,"10000_home_mask_guide_show")
        }else{
            gone(yindao)
        }

        import_()
    }

    private fun import_() {
        // The "import" flag is cleared only after the whole copy finishes. If the copy fails (a
        // full disk, say), the flag stays true and the copy runs again next launch.
        if (SPUtil.getInstance().getBoolean("import", true)) {
            // The directory is created on the calling thread before the worker starts, so the
            // FileOutputStream can open its target.
            val videoPath: String =
                "${BaseApplication.application.filesDir.absolutePath}/video/"
            File(videoPath).mkdirs()
            // The copy runs off the main thread and reports nothing back. A failure only prints a
            // stack trace.
            Thread(Runnable {
                // Both ends are closed in finally, also when a read or write fails.
                var ins: InputStream? = null
                var out: FileOutputStream? = null
                try {
                    //也可以直接将assets目录下的文件复制到安卓机上
                    //通过获取资源管理器管理assets下的资源文件
                    val assetManager = assets
                    //再通过输入流
                    ins = assetManager.open("AdVideo.mov")
                    val videoUri: String =
                        "${BaseApplication.application.filesDir.absolutePath}/video/AdVideo.mov"
                    val fileVideo = File(videoUri)
                    out = FileOutputStream(fileVideo)
                    val bis = BufferedInputStream(ins)
                    val bos = BufferedOutputStream(out)
                    // The asset is copied in 1024-byte chunks, writing exactly the count each read
                    // returned. A 2500-byte asset is written as 1024, 1024 and 452 bytes, and then
                    // read returns -1.
                    val byteArray = ByteArray(1024)
                    var bytes = bis.read(byteArray)
                    while (bytes != -1) {
                        bos.write(byteArray, 0, bytes)
                        bytes = bis.read(byteArray)
                    }
                    out.flush()//将缓存区中的数据全部写出
                    bos.close()//关闭通道
                    bis.close()
                    ins.close()
                    out.close()
                    SPUtil.getInstance().putBoolean("import", false)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    ins?.close()
                    out?.close()
                }
            }).start()
        }
    }

    /**
     * Fetches the user's sign-in record and shows SignDialog when the last sign-in is not on the
     * server's current day. Network failure gives only a toast.
     */
    private fun goSign(){
        val httpUtils = HttpUtils()
        httpUtils.doSignList(
            SPUtil.getInstance().getInt(Constants.USER_ID),
            object : Callback<SignListBean> {
                override fun onFailure(call: Call<SignListBean>, t: Throwable) {
                    ToastUtil.showToast("无法连接服务器")
                }

                @SuppressLint("SetTextI18n")
                override fun onResponse(
                    call: Call<SignListBean>,
                    response: Response<SignListBean>
                ) {
                    try {
                        if (response.body() != null) {
                            // Here code is compared as a number. The video and share responses
                            // compare it with the string "200".
                            if (response.body()?.code == 200) {
                                val serverTime = response.body()?.data?.now_server_time
                                val lastTime =
                                    response.body()?.data?.list?.signin_last_time
                                val his =
                                    response.body()?.data?.list?.signin_history
                                // Collects the award amount of each entry in the order the server
                                // sent them, or leaves the list empty when award is null.
                                val list = ArrayList<Int>()
                                response.body()?.data?.award?.forEach {
                                    list.add(it.award)
                                }

                                // The dialog is skipped when the history is null. Because of the
                                // enclosing check, the third argument is always false here.
                                if (his!=null){
                                    if (!TimeUtils.IsOneDay(serverTime,lastTime)){
                                        SignDialog(supportFragmentManager,his.toInt(), TimeUtils.IsOneDay(serverTime,lastTime),list).show(
                                            supportFragmentManager
                                        ,"")
                                    }
                                }

                                // This is stored even when the dialog was skipped, recording
                                // whether the last sign-in falls on the server's current day.
                                SPUtil.getInstance().putBoolean(Constants.USER_IS_SIGN, TimeUtils.IsOneDay(serverTime,lastTime))
                            } else {
                                ToastUtil.showToast(response.body()?.msg.toString())
                            }
                        } else {
                            // Without a body, the raw error body text is shown as the toast.
                            ToastUtil.showToast(response.errorBody()?.string().toString())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * super is not called, so Back opens BackDialog instead of finishing the activity here.
     */
    override fun onBackPressed() {
        BackDialog(this).show()
    }

    /**
     * The reward-video dialog is added on the UI thread. Its result goes straight to closeVideo.
     */
    override fun error() {
        runOnUiThread {
            supportFragmentManager
                .beginTransaction()
                .add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
                    override fun typeCode(completed: Boolean) {
                        closeVideo(completed)
                    }
                }), null)
                .commitAllowingStateLoss()
        }
    }

    /**
     * After this, the pending timeout from clickYes no longer dismisses the loading or guide UI.
     * Nothing here sets the flag back to true.
     */
    override fun success() {
        closeDialogFlag = false
    }

    /**
     * Finishes a video attempt. A completed view with a stored user requests the reward. An
     * incomplete view or a missing user hides the overlay and shows a tip or toast instead.
     */
    override fun closeVideo(completed: Boolean) {
        loadingDialog.dismiss()
        if (completed) {
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            if (userId == 0) {
                ToastUtil.showToast("未登录")
                try {
                    yindaoDialog?.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                gone(yindao)
                return
            }
            val httpUtils = HttpUtils()
            httpUtils.doSeeVideo(userId, object : Callback<SeeVideoBean> {
                // On failure the same call is made again 2 s later, at most 3 times while the
                // screen is open; then the user is told the reward was not given.
                override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                    // The post-increment tests the old value, so counts 0, 1 and 2 schedule
                    // retries. The fourth failure in a row shows the tip and resets the count.
                    if (seeVideoRetries++ < 3) BaseApplication.handler.postDelayed({ if (!isFinishing) closeVideo(completed) }, 2000)
                    else {
                        seeVideoRetries = 0
                        supportFragmentManager.beginTransaction()
                            .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"), null)
                            .commitAllowingStateLoss()
                    }
                }

                override fun onResponse(
                    call: Call<SeeVideoBean>,
                    response: Response<SeeVideoBean>
                ) {
                    // Any response, whatever its code, resets the retry budget for the next video.
                    seeVideoRetries = 0
                    try {
                        if (response.body() != null) {
                            // For any other code nothing is shown and the overlay stays visible.
                            if (response.body()?.code == "200") {
                                supportFragmentManager
                                    .beginTransaction()
                                    .add(
                                        Gold_RewardDialog(
                                            response.body()?.data?.goldcoin!!
                                        ), null
                                    )
                                    .commitAllowingStateLoss()
                                // The guide dialog and overlay are only closed after the reward
                                // dialog has been queued.
                                yindaoDialog?.dismiss()
                                gone(yindao)
                            }
                        }
                    } catch (e: Exception) {
                        // A null goldcoin makes !! throw here. The guide UI is still closed, but
                        // no reward dialog appears.
                        e.printStackTrace()
                        yindaoDialog?.dismiss()
                        gone(yindao)
                    }
                }
            })

        } else {
            // This branch hides only the overlay and leaves yindaoDialog as it is.
            gone(yindao)
            supportFragmentManager
                .beginTransaction()
                .add(
                    TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"), null
                )
                .commitAllowingStateLoss()
        }
    }

    /**
     * The work is posted to the UI thread because the view is changed here.
     */
    override fun closeDialog() {
        runOnUiThread {
            gone(yindao)
        }
    }

    /**
     * Shows a cancelable loading dialog and schedules a 15000 ms fallback. If success() has not
     * run by then, the loading dialog, guide dialog and overlay are all closed.
     */
    override fun clickYes() {
        loadingDialog.setCancelable(true)
        loadingDialog.show()
        BaseApplication.handler.postDelayed({
            if (closeDialogFlag) {
                try {
                    loadingDialog.dismiss()
                    yindaoDialog?.dismiss()
                    gone(yindao)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        },15000)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Credit is given only for request code 288, when more than 3000 ms have passed since
        // SHARE_START_TIME and shares remain. A return after 2500 ms gives nothing.
        if (requestCode == 288 && System.currentTimeMillis().minus(
                SPUtil.getInstance().getLong(
                    Constants.SHARE_START_TIME
                )
            ) > 3000 && SPUtil.getInstance().getInt(Constants.SHARE_NUM) > 0
        ) {
            // The success toast appears at once, before the server has confirmed the reward.
            share()
            ToastUtil.showToast("分享成功")
        }
    }


    /**
     * Claims the share reward. retry counts earlier failed attempts, so the first call uses 0, and
     * each failure calls again with retry + 1.
     */
    private fun share(retry: Int = 0) {
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        if (userId == 0) {
            ToastUtil.showToast("未登录")
            return
        }
        val httpUtils = HttpUtils()
        httpUtils.doShare(userId, object : Callback<Share> {
            // share(0), share(1) and share(2) each reschedule on failure. A failure in share(3)
            // shows the tip instead.
            override fun onFailure(call: Call<Share>, t: Throwable) {
                // A failed request is repeated with the same user id 2 s later, at most 3 times
                // while the screen is open; then the user is told the reward was not given.
                if (retry < 3) BaseApplication.handler.postDelayed({ if (!isFinishing) share(retry + 1) }, 2000)
                else supportFragmentManager.beginTransaction()
                    .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"), null)
                    .commitAllowingStateLoss()
            }

            override fun onResponse(call: Call<Share>, response: Response<Share>) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == "200") {
                            supportFragmentManager
                                .beginTransaction()
                                .add(Gold_RewardDialog(response.body()?.data?.goldcoin!!), null)
                                .commitAllowingStateLoss()
                            // The remaining share count drops by one only after a "200" response
                            // with a non-null goldcoin. If !! throws first, the count is left
                            // unchanged.
                            SPUtil.getInstance().putInt(
                                Constants.SHARE_NUM,
                                SPUtil.getInstance().getInt(Constants.SHARE_NUM) - 1
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
