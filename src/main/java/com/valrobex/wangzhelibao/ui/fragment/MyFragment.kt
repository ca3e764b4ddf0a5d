/*
 * Shows the current user's name, gold, activity count and avatar above a sectioned task list, and
 * sends each task tap to a sign-in, reward-video, share, notification-settings or profile flow.
 * getUserData is the entry point. It stores the reply in userBean and caches key fields in SPUtil,
 * then calls getTaskList on every outcome, so the list is filtered against whatever userBean holds
 * when the task reply arrives. userBean is shared state read by the avatar click, the bind-task
 * clicks and the task filter, and a code of 200 there is treated as logged in. Reward flows end in
 * callbacks: close after a video ad, shareClick after the share dialog, and onActivityResult after
 * the profile or notification screens.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.feisukj.ad.manager.AdController
import com.feisukj.base.BaseApplication
import com.feisukj.base.BaseConstant
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.baseclass.ForegroundObserver
import com.feisukj.base.util.GsonUtils
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.TaskAdapter
import com.valrobex.wangzhelibao.bean.BindingBean
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.bean.ShareBean
import com.valrobex.wangzhelibao.bean.SignListBean
import com.valrobex.wangzhelibao.bean.TaskBean
import com.valrobex.wangzhelibao.bean.TaskItem
import com.valrobex.wangzhelibao.bean.UserBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.BuyRecordActivity
import com.valrobex.wangzhelibao.ui.activity.ContactActivity
import com.valrobex.wangzhelibao.ui.activity.FeedbackActivity
import com.valrobex.wangzhelibao.ui.activity.SettingActivity
import com.valrobex.wangzhelibao.ui.activity.UserInfoActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.SeeVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ShareDialog
import com.valrobex.wangzhelibao.ui.dialog.SignDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.view.CircleImageView
import com.umeng.analytics.MobclickAgent
import java.io.Serializable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements three listener interfaces. TaskAdapter, AdController and ShareDialog are each handed
 * this fragment, so task taps, video-ad results and the chosen share target all come back to
 * methods of this class.
 */
class MyFragment : BaseFragment(), TaskAdapter.TaskItemClickCallback, AdController.JILICallback, ShareDialog.ShareCallback {
    /**
     * Starts as null. The guide and lucky-draw task taps invoke these lambdas only when something
     * has assigned them; otherwise the tap does nothing.
     */
    var toGLFragment: (() -> Unit)? = null
    var toLucky: (() -> Unit)? = null

    companion object {
        /**
         * Request code for UserInfoActivity. Any return with this code reloads the user data,
         * whatever the resultCode.
         */
        val TO_USER_INFO = 100
        /**
         * Request code for the notification settings screens opened by agreePush. On return, the
         * push reward is claimed only if notifications are now enabled.
         */
        val TO_SETTING_NOTIC = 101
    }

    /**
     * Replaced as a whole by each successful getUserData reply. The avatar click, the bind-task
     * clicks and the task filter all read its code and data.
     */
    private var userBean = UserBean()
    // Claims sent again after a failure, for the video reward now being claimed.
    private var claimRetry = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_my
    }

    /**
     * Created in initView. Calls made through adapter?. before that point do nothing.
     */
    private var adapter: TaskAdapter? = null
    /**
     * getUserData is started before the adapter is built. The adapter is then created in the same
     * call, and getTaskList only touches it through adapter?. when the reply arrives.
     */
    override fun initView() {
        super.initView()
        getUserData()

        adapter = TaskAdapter(context as Activity)
        adapter?.setItemClickCallback(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        // Compares the time allShare last stored under SHARE_START_TIME with now. When IsOneDay
        // reports they are not the same day, SHARE_NUM is set back to 3; nothing in this class
        // reads SHARE_NUM.
        if (!TimeUtils.IsOneDay(
                SPUtil.getInstance().getLong(Constants.SHARE_START_TIME),
                System.currentTimeMillis()
            )
        ) {
            SPUtil.getInstance().putInt(Constants.SHARE_NUM, 3)
        }
        requireView().findViewById<LinearLayout>(R.id.sign).setOnClickListener {
            MobclickAgent.onEvent(context, "60002_my_sign_in")
            goSign()
        }
        // Sends the whole userBean as JSON to the profile screen and starts it with TO_USER_INFO,
        // so the profile is refetched on return. Without code 200 only a not-logged-in toast
        // appears.
        requireView().findViewById<CircleImageView>(R.id.avatars).setOnClickListener {
            if (userBean.code == 200) {
                val intent = Intent(context, UserInfoActivity::class.java)
                intent.putExtra(UserInfoActivity.BEAN_KEY, GsonUtils.GsonString(userBean))
                startActivityForResult(intent, TO_USER_INFO)

            } else {
                ToastUtil.showToast("未登录")
            }
        }
        requireView().findViewById<LinearLayout>(R.id.duihuan).setOnClickListener {
            MobclickAgent.onEvent(context, "60003_my_exchange_record")
            startActivity(Intent(context, BuyRecordActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.kefu).setOnClickListener {
            MobclickAgent.onEvent(context, "60004_my_customer_service")
            startActivity(Intent(context, ContactActivity::class.java))
        }
        requireView().findViewById<ImageView>(R.id.setting).setOnClickListener {
            MobclickAgent.onEvent(context, "60010_my_setting")
            startActivity(Intent(context, SettingActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            MobclickAgent.onEvent(context, "60005_my_feedback")
            startActivity(Intent(context, FeedbackActivity::class.java))
        }

        // A pull refetches the user and then the tasks. Every path in getTaskList calls
        // finishRefresh, which stops the refresh indicator.
        requireView().findViewById<SmartRefreshLayout>(R.id.smart).setOnRefreshListener {
            getUserData()
        }
    }

    /**
     * Each time the fragment becomes visible, the profile and tasks are fetched again. The sign-in
     * dot is then hidden or shown from the stored USER_IS_SIGN flag. Because requireView is used,
     * the view must already exist when the hint arrives.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            getUserData()
            if (SPUtil.getInstance().getBoolean(Constants.USER_IS_SIGN)) {
                gone(requireView().findViewById(R.id.dot))
            } else {
                visible(requireView().findViewById(R.id.dot))
            }
        }
    }

    private fun getUserData() {
        // Sends the identifiers held in BaseConstant to doVisitors. Success, an exception inside
        // onResponse and onFailure all end in getTaskList, so the task list and the refresh state
        // are updated after every profile request.
        HttpUtils().doVisitors(BaseConstant.unique, BaseConstant.versionName, BaseConstant.channel, BaseConstant.packageName, object  : Callback<UserBean>{
            override fun onResponse(call: Call<UserBean>, response: Response<UserBean>) {
                try {
                    // A null body throws at !! before the assignment. That leaves the previous
                    // userBean in place and goes to the catch, which skips showData but still
                    // loads tasks.
                    userBean = response.body()!!
                    // Values are cached in SPUtil only when the reply carries a user_unique. Other
                    // methods here, such as goSign, close and the push claim, read USER_ID from
                    // SPUtil, not from userBean.
                    if (userBean.data.user_unique != null) {
                        SPUtil.getInstance().putInt(
                            Constants.USER_ID,
                            userBean.data.user_id
                        )
                        SPUtil.getInstance().putString(
                            Constants.USER_UNIQUE,
                            userBean.data.user_unique
                        )
                        // The !! on the gold and activity values throws if either is null. In that
                        // case showData is skipped and only getTaskList runs, from the catch.
                        SPUtil.getInstance().putInt(
                            Constants.USER_GOLD_NUM,
                            response.body()?.data?.user_usable_goldcoin!!
                        )
                        SPUtil.getInstance().putInt(
                            Constants.USER_LIVENESS_NUM,
                            response.body()?.data?.user_usable_active!!
                        )
                    }
                    showData()
                    getTaskList()
                } catch (e: Exception) {
                    e.printStackTrace()
                    getTaskList()
                }
            }

            override fun onFailure(call: Call<UserBean>, t: Throwable) {
                ToastUtil.showToast("无法连接服务器")
                getTaskList()
            }

        })
    }

    /**
     * Copies the nick, gold and activity values into the header through string templates, so a
     * null field appears as the text null. The avatar URL is loaded with Glide into the same
     * CircleImageView that opens the profile.
     */
    private fun showData() {
        requireView().findViewById<TextView>(R.id.user_name).text = "${userBean.data.user_nick}"
        requireView().findViewById<TextView>(R.id.user_gold).text =
            "${userBean.data.user_usable_goldcoin}"
        requireView().findViewById<TextView>(R.id.user_liveness).text =
            "${userBean.data.user_usable_active}"
        Glide.with(context as Activity).load(userBean.data.user_avatar)
            .into(requireView().findViewById<CircleImageView>(R.id.avatars))
    }

    /**
     * 签到
     */
    fun goSign() {
        // Requests the sign-in history for the stored USER_ID. A 200 reply opens SignDialog with
        // three things: the history value as an Int, whether the last sign-in is on the same day
        // as now_server_time, and the award amounts in reply order.
        HttpUtils().doSignList(
            SPUtil.getInstance().getInt(Constants.USER_ID),
            object : Callback<SignListBean> {
                override fun onResponse(
                    call: Call<SignListBean>,
                    response: Response<SignListBean>
                ) {
                    try {
                        if (response.body() != null) {
                            if (response.body()?.code == 200) {
                                // The same-day check uses the server time from this reply rather
                                // than the device clock.
                                val nowtime=response.body()?.data?.now_server_time
                                val signTime=response.body()?.data?.list?.signin_last_time
                                val list = response.body()?.data?.list?.signin_history
                                val tpList = mutableListOf<Int>()
                                // Each award entry adds its award value to tpList. If the award
                                // list is missing, tpList stays empty and the dialog still opens.
                                response.body()?.data?.award?.forEach {
                                    tpList.add(it.award)
                                }
                                if (list != null) {
                                    SignDialog(childFragmentManager, list.toInt(),
                                        TimeUtils.IsOneDay(nowtime,signTime),
                                        tpList
                                    ).show(childFragmentManager, "")
                                } else {
                                    ToastUtil.showToast("请求失败")
                                }
                            } else {
                                // A non-200 body shows the server msg, while a null body shows the
                                // error body text. An exception only prints the trace, so the user
                                // sees nothing.
                                ToastUtil.showToast("${response.body()?.msg}")
                            }
                        } else {
                            ToastUtil.showToast("${response.errorBody()?.string()}")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<SignListBean>, t: Throwable) {
                    ToastUtil.showToast("无法连接服务器")
                }
            })
    }

    /**
     * The same list instance is cleared and rebuilt on every task reply and handed to the adapter
     * each time.
     */
    private var mList = mutableListOf<TaskItem>()

    /**
     * 获取任务列表
     */
    private fun getTaskList() {
        // Builds a flat list for TaskAdapter. Each section starts with a header TaskItem with id
        // -1 and a title, followed by its items: first the data.first section, then data.daily.
        // For example, two first tasks and three daily tasks give seven rows: a header, two items,
        // a header, three items.
        HttpUtils().doTaskList(object : Callback<TaskBean> {
            override fun onResponse(call: Call<TaskBean>, response: Response<TaskBean>) {
                // A reply that comes after the view is gone is dropped.
                if (view == null) return
                try {
                    if (response.body() != null && response.body()?.code == 200) {
                        val data = response.body()?.data?.daily
                        val data1 = response.body()?.data?.first
                        mList.clear()
                        // The first tasks are filtered only when userBean has code 200; otherwise
                        // every first task stays.
                        if(userBean.code==200) {
                            // Matches are collected first and removed after the loop, because
                            // removing from data1 while forEach iterates it could throw
                            // ConcurrentModificationException.
                            val removeTask = mutableListOf<TaskItem>()
                            // Rules are checked in order, and return@forEach moves to the next
                            // task after the first match. The bind-mobile task goes when
                            // user_mobile is not empty. The TASK_ID_BIND_WECHAT task always goes.
                            // The push task goes when user_allow_push is 2.
                            data1?.forEach {
                                if (userBean.data.user_mobile
                                        .isNotEmpty() && it.id == Constants.TASK_ID_BIND_MOBILE
                                ) {
                                    removeTask.add(it)
                                    return@forEach
                                }
                                if (it.id == Constants.TASK_ID_BIND_WECHAT) {
                                    removeTask.add(it)
                                    return@forEach
                                }
                                if (userBean.data.user_allow_push == 2 && it.id == Constants.TASK_ID_PUSH) {
                                    removeTask.add(it)
                                    return@forEach
                                }
                            }
                            data1?.removeAll(removeTask)
                        }
                        // data1?.size!! throws if first is missing, and data?.size!! does the same
                        // for daily. The catch then ends the refresh without calling setData or
                        // changing the empty view.
                        if (data1?.size!! > 0) {
                            mList.add(TaskItem(-1, "新手任务"))
                            data1.forEach {
                                mList.add(it)
                            }
                        }
                        if (data?.size!! > 0) {
                            mList.add(TaskItem(-1, "日常任务"))
                            data.forEach {
                                mList.add(it)
                            }
                        }
                        adapter?.setData(mList)
                        // An empty mList means both sections were empty or fully filtered. In that
                        // case the noTask text replaces the RecyclerView.
                        if (mList.size == 0) {
                            requireView().findViewById<TextView>(R.id.noTask).visibility =
                                View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.recyclerview).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.noTask).visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recyclerview).visibility =
                                View.VISIBLE
                        }
                        requireView().findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                    } else if (response.body() != null) {
                        ToastUtil.showToast("${response.body()?.msg}")
                        requireView().findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (requireView().findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smart)
                            .finishRefresh()
                    }
                }
            }

            // Uses view?. so that a failure arriving after the view is gone does nothing.
            override fun onFailure(call: Call<TaskBean>, t: Throwable) {
                view?.findViewById<SmartRefreshLayout>(R.id.smart)?.finishRefresh()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode and data are never read. Returning from the profile screen in any way reloads
        // the user, and returning from settings checks the live notification state instead.
        when (requestCode) {
            TO_USER_INFO -> {
                getUserData()
            }
            TO_SETTING_NOTIC -> {
                // The push reward is claimed only when notifications are now enabled and a USER_ID
                // other than 0 is stored. A stored 0 stops here without a request.
                if (NotificationManagerCompat.from(context!!).areNotificationsEnabled()) {
                    if (SPUtil.getInstance().getInt(Constants.USER_ID) == 0) {
                        return
                    }
                    HttpUtils().doAllowPush(
                        SPUtil.getInstance().getInt(Constants.USER_ID),
                        object : Callback<BindingBean> {
                            override fun onResponse(
                                call: Call<BindingBean>,
                                response: Response<BindingBean>
                            ) {
                                try {
                                    if (response.body() != null) {
                                        // BindingBean's code is compared with the string "200",
                                        // unlike the numeric code of UserBean. On success,
                                        // Gold_RewardDialog shows the granted gold and the profile
                                        // is refetched so the header total changes.
                                        // commitAllowingStateLoss avoids the exception a plain
                                        // commit throws after state is saved.
                                        if (response.body()?.code == "200") {
                                            childFragmentManager.beginTransaction().add(
                                                Gold_RewardDialog(
                                                    response.body()?.data?.goldcoin!!
                                                ), null
                                            ).commitAllowingStateLoss()
                                            getUserData()
                                        }
                                        // The server msg is shown whether or not the code was 200.
                                        ToastUtil.showToast("${response.body()?.msg}")
                                    } else {
                                        ToastUtil.showToast("${response.errorBody()?.string()}")
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onFailure(call: Call<BindingBean>, t: Throwable) {
                                ToastUtil.showToast("连接服务器失败")
                            }
                        })
                }
            }
        }
    }

    /**
     * Dispatches on the task id from TaskAdapter. TASK_ID_JI_KA, and any id without a branch, do
     * nothing.
     */
    override fun TaskItemClick(taskId: Int) {
        when (taskId) {
            Constants.TASK_ID_WATCH_VIDEO -> {// 观看视频
                MobclickAgent.onEvent(context, "60007_my_watch_videos")
                // This fragment is the ad callback, so the result comes back through
                // close(isFinished) or error().
                AdController.Builder(context as Activity, "makegoldcoin_page").create().showFullVideo(this)
            }
            Constants.TASK_ID_JI_KA -> {

            }
            Constants.TASK_ID_SHARE -> {//分享
                MobclickAgent.onEvent(context, "60008_my_shares")
                startShare()
            }
            Constants.TASK_ID_GONG_LUE -> {//攻略页
                toGLFragment?.invoke()
            }
            Constants.TASK_ID_LUCKY_DRAW -> {//抽奖
                MobclickAgent.onEvent(context, "60009_my_luck_draw")
                toLucky?.invoke()
            }
            // Opens the profile screen at its phone step. Its return reloads the user, and the
            // next task list drops this task once user_mobile is not empty.
            Constants.TASK_ID_BIND_MOBILE -> {//绑定手机号
                MobclickAgent.onEvent(context, "60006_my_binding_mobile_phone")
                if (userBean.code == 200) {
                    val intent = Intent(context, UserInfoActivity::class.java)
                    intent.putExtra(UserInfoActivity.BEAN_KEY, GsonUtils.GsonString(userBean))
                    intent.putExtra(UserInfoActivity.EVENT_KEY, UserInfoActivity.EVENT_PHONE)
                    startActivityForResult(intent, TO_USER_INFO)

                } else {
                    ToastUtil.showToast("未登录")
                }
            }
            Constants.TASK_ID_BIND_WECHAT -> {//绑定微信
                if (userBean.code == 200) {
                    val intent = Intent(context, UserInfoActivity::class.java)
                    intent.putExtra(UserInfoActivity.BEAN_KEY, GsonUtils.GsonString(userBean))
                    intent.putExtra(UserInfoActivity.EVENT_KEY, UserInfoActivity.EVENT_WECHAT)
                    startActivityForResult(intent, TO_USER_INFO)

                } else {
                    ToastUtil.showToast("未登录")
                }
            }
            Constants.TASK_ID_PUSH -> {//允许推送
                agreePush()
            }
        }
    }

    /**
     * Sets ForegroundObserver.hideAd to true, then opens the app's notification settings with
     * TO_SETTING_NOTIC so onActivityResult checks the result.
     */
    private fun agreePush() {
        ForegroundObserver.hideAd = true
        try {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            // Below API 26 the package and uid go in the app_package and app_uid extras; from 26
            // on, the provider extras are used.
            if (Build.VERSION.SDK_INT < 26) {
                intent.putExtra(
                    "app_package",
                    context?.packageName
                )
                intent.putExtra(
                    "app_uid",
                    context?.applicationInfo?.uid as Serializable?
                )
            } else {
                intent.putExtra("android.provider.extra.APP_PACKAGE", context?.packageName)
                intent.putExtra(
                    "android.provider.extra.CHANNEL_ID",
                    context?.applicationInfo?.uid as Serializable?
                )
            }
            startActivityForResult(intent, TO_SETTING_NOTIC)
        } catch (e: Exception) {
            e.printStackTrace()
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts(
                "package",
                context?.packageName, null
            )
            intent.data = uri
            startActivityForResult(intent, TO_SETTING_NOTIC)
        }
    }

    /**
     * Called by AdController after the video, by the AdVideoDialog that error() shows, and by the
     * retry timer. A claim request is sent only for a finished video and a stored USER_ID other
     * than 0.
     */
    override fun close(isFinished: Boolean) {
        if (isFinished) {
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            if (userId == 0) {
                ToastUtil.showToast("未登录")
                return
            }
            HttpUtils().doSeeVideo(
                userId,
                object : Callback<SeeVideoBean> {
                    override fun onResponse(
                        call: Call<SeeVideoBean>,
                        response: Response<SeeVideoBean>
                    ) {
                        // Any reply, including a non-200 one, resets the retry count, so the next
                        // claim starts again from zero retries.
                        claimRetry = 0
                        try {
                            if (response.body() != null
                                && response.body()?.code == "200"
                            ) {
                                // On success the claim time is stored under TASK_DO_SEE_VIDEO and
                                // the list is redrawn with notifyDataSetChanged, without fetching
                                // the tasks again.
                                SPUtil.getInstance().putLong(
                                    Constants.TASK_DO_SEE_VIDEO,
                                    System.currentTimeMillis()
                                )
                                SeeVideoDialog(
                                    response.body()?.data?.goldcoin!!
                                ).show(
                                    childFragmentManager, ""
                                )
                                adapter?.notifyDataSetChanged()
                            } else if (response.body() != null
                                && response.body()?.code != null
                            ) {
                                // A body with no code, or a null body, shows no message at all.
                                ToastUtil.showToast("${response.body()?.msg}")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                        // A network failure reissues the same claim with the same flag, at most
                        // three times, two seconds apart, while the view is there.
                        if (claimRetry++ < 3) BaseApplication.handler.postDelayed({ if (view != null) close(isFinished) else claimRetry = 0 }, 2000)
                        else {
                            // Traced: counts 0, 1 and 2 pass the check and schedule three retries.
                            // The fourth failure finds 3, resets the count and shows a tip dialog
                            // saying no gold was given.
                            claimRetry = 0
                            childFragmentManager.beginTransaction()
                                .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"), null)
                                .commitAllowingStateLoss()
                        }
                    }
                })
        } else {
            // An unfinished video sends no request and only shows the tip dialog.
            childFragmentManager.beginTransaction()
                .add(
                    TipDialog().setTitle("温馨提示")
                        .setMsg("因未观看完整视频，无法获得金币奖励"), null
                )
                .commitAllowingStateLoss()

        }
    }

    /**
     * Left empty; the reward claim happens in close, not here.
     */
    override fun success() {

    }

    /**
     * When the ad fails, AdVideoDialog is shown and its boolean is passed straight to close. A
     * true value there claims the reward like a finished video.
     */
    override fun error() {
        childFragmentManager.beginTransaction()
            .add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
                override fun typeCode(code: Boolean) {
                    close(code)
                }
            }), null).commitAllowingStateLoss()
    }

    fun startShare() {
        // ShareDialog reports the chosen target back through shareClick.
        childFragmentManager.beginTransaction().add(ShareDialog(this), null)
            .commitAllowingStateLoss()
    }

    /**
     * 获取分享链接
     */
    private fun getShare(packName: String) {
        // Fetches the download URL and passes it, together with the package filter from
        // shareClick, to allShare. Every failure path ends in a toast.
        HttpUtils().doShareUrl(object : Callback<ShareBean> {
            override fun onResponse(call: Call<ShareBean>, response: Response<ShareBean>) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == "200") {
                            allShare(response.body()?.data?.down_url!!, packName)
                        } else {
                            ToastUtil.showToast("${response.body()?.msg}")
                        }
                    } else {
                        ToastUtil.showToast("${response.errorBody()?.string()}")
                    }
                } catch (e: Exception) {
                    e.toString()
                    ToastUtil.showToast("请求失败")
                }
            }

            override fun onFailure(call: Call<ShareBean>, t: Throwable) {
                ToastUtil.showToast("请求失败")
            }
        })
    }

    /**
     * 分享
     */
    fun allShare(string: String, packName: String) {
        // Queries every activity that accepts a plain-text SEND. It keeps those whose package name
        // contains packName and whose label contains none of the three excluded substrings, and
        // builds a LabeledIntent for each one, aimed at that component, with the link as
        // EXTRA_TEXT.
        val intent = Intent()
        intent.action = "android.intent.action.SEND"
        intent.putExtra("android.intent.extra.SUBJECT", "选择分享")
        intent.type = "text/plain"
        val packageManager = context!!.packageManager
        val resInfo = packageManager.queryIntentActivities(intent, 0)
        //筛选符合intent的list
        if (resInfo.isEmpty()) {
            ToastUtil.showToast("没有可以分享的应用")
            return
        }
        var index = 0
        val intentList: MutableList<Intent?> =
            ArrayList()
        while (index < resInfo.size) {
            val info = resInfo[index]
            val ai = info.activityInfo
            // contains is used rather than equals, so any package whose name includes packName
            // passes the filter.
            if (ai.packageName.contains(packName)
                && !info.loadLabel(packageManager).toString()
                    .contains("QQ收藏")
                && !info.loadLabel(packageManager).toString().contains("我的电脑")
                && !info.loadLabel(packageManager).toString().contains("微信收藏")
            ) {
                val targeted = Intent()
                targeted.action = "android.intent.action.SEND"
                targeted.component = ComponentName(ai.packageName, ai.name)
                targeted.putExtra("android.intent.extra.SUBJECT", "选择分享")
                targeted.putExtra("android.intent.extra.TEXT", string)
                targeted.type = "text/plain"
                intentList.add(
                    LabeledIntent(
                        targeted,
                        ai.packageName,
                        info.loadLabel(packageManager), info.icon
                    )
                )
            }
            index++
        }
        //筛选可以分享的App
        if (intentList.size <= 0) {
            ToastUtil.showToast("没有可以分享的应用")
            return
        }
        // The last target becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS. With three targets, one is removed and two go in the array; with
        // one target, the array is empty.
        val chooserIntent =
            Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                "选择分享"
            )
        if (chooserIntent != null) {
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intentList.toTypedArray()
            )
            // SHARE_START_TIME is saved only when a chooser is actually launched; initView
            // compares it with the current day. The chooser is started from the host activity, so
            // its result does not reach this fragment's onActivityResult.
            SPUtil.getInstance().putLong(
                Constants.SHARE_START_TIME,
                System.currentTimeMillis()
            )
            (context as Activity).startActivityForResult(chooserIntent, 288)
            ForegroundObserver.hideAd = true
        }
    }

    override fun shareClick(type: Int) {
        // Types 0 and 1 from ShareDialog each pick a package filter for getShare; any other type
        // is ignored.
        when (type) {
            0 -> getShare("com.tencent.mobileqq")
            1 -> getShare("com.tencent.mm")
        }
    }
}
