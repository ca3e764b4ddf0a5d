/*
 * Drives the earn-gold screen: seven floating reward balls, a scrolling list of liveness
 * exchanges, the current gold and liveness totals, and a reward video. initView builds the ball
 * view groups, starts the shared float animation and sends the first requests. getNowHold then
 * fills holdList, showBall draws each group from the item at the same index, and clickBall
 * attaches tap handlers that either collect a reward or jump elsewhere through the to* callbacks.
 * After a collect or a rewarded video, getNowHold and getNowHave run again so the balls and totals
 * follow the server. The user id cached in SPUtil gates every request that needs a login, and 0
 * means nobody is logged in.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.feisukj.ad.manager.AdController
import com.feisukj.base.BaseApplication
import com.feisukj.base.BaseConstant
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.DensityUtil
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.AutoScrollLayoutManager
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.FreeLivenessAdapter
import com.valrobex.wangzhelibao.bean.LivenessExchangeBean
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.bean.NowHoldBean
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ConvertGoldDialog
import com.valrobex.wangzhelibao.ui.dialog.SeeVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.fragment_free.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the ad controller's reward callback, so close and error decide whether a video earns
 * gold.
 */
class FreeFragment : BaseFragment(),AdController.JILICallback {
    /**
     * These four callbacks are set by the host. clickBall invokes them for items that can't be
     * collected yet, and nothing happens while one is null.
     */
    var toGLFragment: (() ->Unit)? = null          //前往攻略栏
    var toShare: (() ->Unit)? = null               //前往分享
    var toLucky: (() ->Unit)? = null               //前往抽奖
    var toMyFragment: (() ->Unit)? = null         //前往我的自动签到
    /**
     * Seven groups of three views, one group per ball, filled by setLists. Group n shows
     * holdList[n].
     */
    var lists : MutableList<List<View>> = mutableListOf<List<View>>()
    /**
     * Reward items from the last successful getNowHold, in display order. clickBall reads this
     * list at tap time, so a refresh changes what an older listener acts on.
     */
    var holdList : MutableList<NowHoldBean.Hold.HoldItem> = mutableListOf()


    /**
     * One value drives all ball views. It runs from -5dp through 0 to +5dp over a second, then
     * back again, forever. The update listener in initView copies it into translationY, so every
     * ball bobs in step.
     */
    private val floatAnimation by lazy {  ValueAnimator.ofFloat(DensityUtil.dipTopx(-5f), 0f, DensityUtil.dipTopx(5f)).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        repeatMode =  ValueAnimator.REVERSE
    } }

    /**
     * Holds the exchange list; getLivenessList replaces its contents.
     */
    private var adapter = FreeLivenessAdapter()

    override fun getLayoutId(): Int {
        return R.layout.fragment_free
    }

    override fun initView() {
        super.initView()
        // setLists must run before the animation listener and showBall, because both index into
        // lists.
        setLists()
        //初始化滚动效果，始终滚动
        val autoLayoutManager = AutoScrollLayoutManager(context)
        recyclerview.layoutManager = autoLayoutManager
        recyclerview.adapter = adapter
        stop.setOnClickListener() {
        }
        // An exchange needs fresh totals, so Convert asks the server first and the dialog opens
        // only from its reply.
        convert.setOnClickListener() {
            MobclickAgent.onEvent(context, "50001_free_to_earn_exchange_click")

            Convert()
        }        //活跃度转换
        // Plays a full-screen reward video; the outcome arrives later in close or error.
        jili.setOnClickListener() {
            MobclickAgent.onEvent(context,"50011_free_to_earn_mystery_reward")
            AdController.Builder(context as Activity, "makegoldcoin_page")
                .create().showFullVideo(this@FreeFragment)
        }
        help.setOnClickListener() {
            MobclickAgent.onEvent(context,"50012_free_to_earn_question")

                // Shows the exchange rules as plain text. fragmentManager!! throws if the fragment
                // is not attached.
                val dialog = TipDialog().setTitle("兑换规则")
                    .setMsg("\t\t\t\t活跃度是用户在APP内活跃性的重要指标，活跃度高可以更加轻松兑换稀有商品和道具， 参加更多的活动，活跃度可以兑换金币，第一次10活跃度兑换1000金币后面 每50活跃度兑换5000金币，活跃度当日不收取次日没有收取的活跃度消失，如何提高活跃度：1.每日完成【日常任务-创意视频】 2.每日完成【日常签到】3.每日完成【邀请好友-分享】 4. 每日完成【成语游戏】")
                dialog.show(fragmentManager!!, "")

        }

        // The listener acts only on Float values, which a ValueAnimator built with ofFloat
        // produces. It moves all 21 ball views together.
        floatAnimation.addUpdateListener {
            val value = it.animatedValue
            if (value is Float) {
                for (list in lists) {
                    for (item in list)
                    item.translationY = value
                }

            }
        }
        // Started once here, then paused and resumed with the fragment in onPause and onResume.
        floatAnimation.start()
        // Both requests are sent on every initView. getNowHold returns quietly without a login,
        // which leaves every ball hidden as setLists left it.
        getLivenessList()
        getNowHold()

    }
    private fun setLists(){
        // The order inside each group is image, number, tip. showBall relies on indexes 0, 1 and 2
        // matching these types. A new view replaces the groups of the one before.
        lists.clear()
        val list1 = mutableListOf<View>(gold_bg_1,gold_num_1,tv_tip_1)
        val list2 = mutableListOf<View>(gold_bg_2,gold_num_2,tv_tip_2)
        val list3 = mutableListOf<View>(gold_bg_3,gold_num_3,tv_tip_3)
        val list4 = mutableListOf<View>(gold_bg_4,gold_num_4,tv_tip_4)
        val list5 = mutableListOf<View>(gold_bg_5,gold_num_5,tv_tip_5)
        val list6 = mutableListOf<View>(gold_bg_6,gold_num_6,tv_tip_6)
        val list7 = mutableListOf<View>(gold_bg_7,gold_num_7,tv_tip_7)

        lists.add(list1)
        lists.add(list2)
        lists.add(list3)
        lists.add(list4)
        lists.add(list5)
        lists.add(list6)
        lists.add(list7)
        // Every ball starts hidden; showBall reveals only the groups that have an item.
        for (list in lists){
            for (item in list) {
                item.visibility = View.INVISIBLE
            }
        }
    }
    // 活跃度兑换
    private fun Convert() {
        val httpUtils = HttpUtils()
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        // A stored id of 0 means no login, so nothing is requested.
        if (userId == 0) {
            //用户未登录
            ToastUtil.showToast("未登录")
            return
        }
        httpUtils.doNowHave(userId, object : Callback<NowHaveBean> {
            override fun onResponse(call: Call<NowHaveBean>, response: Response<NowHaveBean>) {
                try {
                    // Only a body with code 200 opens the dialog. Any other code shows the
                    // server's message, and a missing body shows the raw error body text.
                    if (response.body() != null && response.body()?.code == 200) {
                        val usebleActive = response.body()?.data?.usable_active
                        // The totals are cached so getNowHave can fall back to them when a later
                        // request fails. A null field makes !! throw, which lands in the catch and
                        // shows the server-error toast.
                        SPUtil.getInstance().putInt(Constants.USER_GOLD_NUM, response.body()?.data?.usable_goldcoin!!)
                        SPUtil.getInstance().putInt(Constants.USER_LIVENESS_NUM, response.body()?.data?.usable_active!!)
                        // The dialog gets the current usable liveness and the user id.
                        val convertGoldDialog = ConvertGoldDialog(usebleActive!!, userId)
                        convertGoldDialog.show(fragmentManager!!, "兑换金币")
                    } else if (response.body() != null) {
                        ToastUtil.showToast(response.body()?.msg.toString())
                    } else {
                        ToastUtil.showToast(response.errorBody()?.string().toString())
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("服务器出错")
                }
            }

            override fun onFailure(call: Call<NowHaveBean>, t: Throwable) {
                ToastUtil.showToast("连接服务器失败")
            }

        })
    }
    /**
     * retry counts earlier attempts, and the first call uses 0.
     */
    private fun getLivenessList(retry: Int = 0) {
        HttpUtils().doLivenessExchangeList(object: Callback<LivenessExchangeBean> {
            override fun onFailure(call: Call<LivenessExchangeBean>, t: Throwable) {
                // A failed request is sent again at most three times, two seconds apart, while the
                // view is there.
                if (retry < 3) BaseApplication.handler.postDelayed({ if (view != null) getLivenessList(retry + 1) }, 2000)
                else ToastUtil.showToast("连接服务器失败")
            }

            override fun onResponse(
                call: Call<LivenessExchangeBean>,
                response: Response<LivenessExchangeBean>
            ) {
                try {
                  if (response.body() != null && response.body()?.code == 200) {
                      // The response items are copied into a new list before it goes to the
                      // adapter.
                      val list = mutableListOf<LivenessExchangeBean.Data>()
                      response.body()?.data?.forEach{
                          list.add(it)
                      }
                      adapter.setList(list)
                      // The scroll target is itemCount, one past the last row of the new list.
                      recyclerview.smoothScrollToPosition(adapter.itemCount)
                  } else if (response.body() != null) {
                      ToastUtil.showToast(
                          response.body()?.msg.toString()
                      )
                  } else {
                      ToastUtil.showToast(response.errorBody()?.string().toString())
                  }
                } catch (e: Exception) {
                    // Errors here are only logged, with no toast.
                    e.printStackTrace()
                }
            }

        })
    }
    //请求赚金币界面目前拥有事项
    fun getNowHold() {
        // Without a login the balls keep their previous state. The failure callback below is
        // empty, so a failed request changes nothing either.
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        if(userId == 0){
            return
        }
        HttpUtils().doNowHold(userId,object: Callback<NowHoldBean>{
            override fun onFailure(call: Call<NowHoldBean>, t: Throwable) {
            }

            override fun onResponse(call: Call<NowHoldBean>, response: Response<NowHoldBean>) {
                try {
                    // Each item gets a typeId, which clickBall switches on and passes to
                    // doCollect, and a name, which showBall writes into the tip label.
                    if (response.body() != null && response.body()?.code == 200) {
                        val sign = response.body()?.data?.sign        //签到
                        sign?.typeId = Constants.sign_business
                        sign?.name = "签到"

                        val lottery = response.body()?.data?.lottery       //抽奖
                        lottery?.typeId = Constants.lottery_business
                        lottery?.name = "抽奖"

                        val share = response.body()?.data?.share     //分享
                        share?.typeId = Constants.share_business
                        share?.name = "分享"

                        val strategy = response.body()?.data?.strategy   //游戏攻略
                        strategy?.typeId = Constants.strategy_business
                        strategy?.name = "攻略"

                        val vdo_one = response.body()?.data?.vdo_one    //视频一
                        vdo_one?.typeId = Constants.vdo_one_business
                        vdo_one?.name = "看视频"

                        val vdo_two = response.body()?.data?.vdo_two     //视频二
                        vdo_two?.typeId = Constants.vdo_two_business
                        vdo_two?.name = "看视频"
                        // holdList is rebuilt in a fixed order: sign, lottery, share, strategy,
                        // video one, video two. This order decides which ball shows which item.
                        holdList.clear()
                        holdList.add(sign!!)
                        holdList.add(lottery!!)
                        holdList.add(share!!)
                        // For the two channel values compared here, the strategy item is left out.
                        // The list then has five items instead of six, and both videos move up one
                        // group.
                        if(BaseConstant.channel != "_oppo" && BaseConstant.channel != "_xiaomi")
                        holdList.add(strategy!!)
                        holdList.add(vdo_one!!)
                        holdList.add(vdo_two!!)

                        // Only a 200 reply redraws; any other code leaves the balls as they were.
                        showBall()
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }

            }

        })
    }
    //显示事项
    private fun showBall(){
        // Walks groups and items by the same index. With six items, groups 0 to 5 are drawn and
        // the loop stops at index 6, because 6 > 6-1. With five items it stops at 5.
        for(index in 0 until lists.size){

            if(index > holdList.size-1){
                return
            }
            // A have of 0 means the reward is still there: the group is shown with its name and a
            // count of 1. A non-zero have hides the whole group again.
            val item = holdList[index]
            for(view in lists[index]){
                view.visibility = View.VISIBLE
            }
            if(item.have == 0){                           //item.have为0时显示
                (lists[index][2] as TextView).text = item.name
                // able chooses the look. 0 gives the _n coin image with one text colour, and any
                // other value gives the _y image with another. clickBall uses able == 1 to choose
                // between collecting and navigating.
                if(item.able == 0){                       //item.able为0不可领取
                    (lists[index][0] as ImageView).setImageResource(R.drawable.ic_free_gold_n)
                    (lists[index][1] as TextView).setText("1")
                    (lists[index][1] as TextView).setTextColor(Color.parseColor("#9A9A9A"))

                }else{
                    (lists[index][0] as ImageView).setImageResource(R.drawable.ic_free_gold_y)
                    (lists[index][1] as TextView).setText("1")
                    (lists[index][1] as TextView).setTextColor(Color.parseColor("#FF7700"))

                }
            }else{                                          //have不为0时隐藏
                for(view in lists[index]){
                    view.visibility = View.INVISIBLE
                }
            }


            // clickBall runs once per drawn group. Each call sets the listeners again on every
            // group up to holdList.size, and the latest listener on a view replaces the earlier
            // one.
            clickBall()
        }
    }

    /**
     * Attaches a tap listener to the image view, index 0, of each group that has an item. Without
     * a login no listener is set.
     */
    private fun clickBall() {
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        if (userId == 0) {
            return
        }
        for(position in 0 until lists.size){
            if(position > holdList.size-1){
                return
            }
            // position is captured per listener, but the item is looked up in holdList only when
            // tapped.
            lists[position][0].setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if (view != null) {
                        // able == 1 collects the reward on the server. Any other value leads to
                        // the place where the reward can be earned.
                        if(holdList[position].able == 1){    //可领取
                            when(holdList[position].typeId){
                                Constants.sign_business -> {
                                    MobclickAgent.onEvent(context,"50007_free_to_earn_blue_sign_in")
                                }
                                Constants.vdo_one_business -> {
                                    MobclickAgent.onEvent(context,"50008_free_to_earn_blue_watch_videos")
                                }
                                Constants.vdo_two_business -> {
                                    MobclickAgent.onEvent(context,"50008_free_to_earn_blue_watch_videos")
                                }
                                Constants.lottery_business -> {
                                    MobclickAgent.onEvent(context,"50009_free_to_earn_grey_luck_draw")
                                }
                                Constants.strategy_business -> {
                                    MobclickAgent.onEvent(context,"50010_free_to_earn_blue_game_introduction")
                                }
                                Constants.share_business -> {

                                }
                            }
                            // doCollect receives the typeId that getNowHold assigned, which
                            // identifies the item being collected.
                            HttpUtils().doCollect(userId,holdList[position].typeId!!,object: Callback<OtherBean>{
                                override fun onFailure(call: Call<OtherBean>, t: Throwable) {
                                }

                                override fun onResponse(
                                    call: Call<OtherBean>,
                                    response: Response<OtherBean>
                                ) {
                                    try {

                                        if(response.body() != null){
                                            // OtherBean's code is compared with the string "200",
                                            // unlike the numeric code of NowHaveBean.
                                            if(response.body()?.code=="200"){
                                                // Start and end points are copied into lists before
                                                // the thread starts, so every step uses fixed
                                                // coordinates. The coin moves from the tapped image
                                                // to gold_loc, and the count moves from the group's
                                                // number view to num_loc.
                                                val gold_loc = requireView().findViewById<ImageView>(R.id.gold_loc)
                                                val list_gold_loc = mutableListOf<Float>(gold_loc.x, gold_loc.y)

                                                val num_loc = requireView().findViewById<TextView>(R.id.num_loc)
                                                val list_num_loc = mutableListOf<Float>(num_loc.x,num_loc.y)

                                                val list_view_loc = mutableListOf<Float>(view.x, view.y)

                                                val list_lists_loc = mutableListOf<Float>(lists[position][1].x,lists[position][1].y)
                                                // A new coin image and a new count text are added to
                                                // gold_view and placed over the tapped ball, so
                                                // these copies fly while the ball group itself is
                                                // hidden.
                                                val ic_free = ImageView(context)
                                                ic_free.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                                ic_free.setImageResource(R.drawable.ic_free_gold_y)
                                                val text = TextView(context)
                                                text.setText("1")
                                                text.setTextColor(Color.parseColor("#ffff7700"))
                                                text.setTextSize(14F)
                                                text.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                                requireView().findViewById<ConstraintLayout>(R.id.gold_view).addView(ic_free)
                                                requireView().findViewById<ConstraintLayout>(R.id.gold_view).addView(text)
                                                ic_free.x = view.x
                                                ic_free.y = view.y
                                                text.x = lists[position][1].x
                                                text.y = lists[position][1].y




                                                // Both the flight and the hiding of the tapped group
                                                // happen only when its position differs from
                                                // gold_loc in x or y.
                                                if(list_view_loc[0] != list_gold_loc[0] || list_view_loc[1] != list_gold_loc[1]){
                                                ic_free.visibility = View.VISIBLE
                                                ic_free.visibility = View.VISIBLE
                                                Thread(){
                                                    // There are 101 linear steps, about 5 ms apart, from
                                                    // the ball to gold_loc. For example, from x=100 to
                                                    // x=300, step i=50 gives 100 + 200/100*50 = 200. The
                                                    // position is set on the UI thread because views
                                                    // must not be touched from this thread. Once the
                                                    // screen is left there is no activity, and the
                                                    // steps are skipped.
                                                    for(i in 0..100){
                                                        (context as Activity?)?.runOnUiThread(Runnable() {
                                                            ic_free.x = (list_view_loc[0]+(list_gold_loc[0]-list_view_loc[0])/100f*i)
                                                            ic_free.y = (list_view_loc[1]+(list_gold_loc[1]-list_view_loc[1])/100f*i)
                                                            text.x = (list_lists_loc[0]+(list_num_loc[0]-list_lists_loc[0])/100f*i)
                                                            text.y = (list_lists_loc[1]+(list_num_loc[1]-list_lists_loc[1])/100f*i)
                                                        })
                                                        Thread.sleep(5)
                                                    }
                                                    (context as Activity?)?.runOnUiThread(Runnable() {
                                                        ic_free.visibility = View.INVISIBLE
                                                        text.visibility = View.INVISIBLE
                                                    })
                                                }.start()
                                                    for(view in lists[position]){
                                                        view.visibility = View.INVISIBLE
                                                    }
                                                }
                                                // Refreshes the balls and totals as soon as the
                                                // request succeeds, without waiting for the flight
                                                // to end.
                                                getNowHold()
                                                getNowHave(userId)
                                            }
                                            // The server message is shown for any body, whether
                                            // the code was 200 or not.
                                            ToastUtil.showToast(response.body()?.msg.toString())
                                        }else{
                                            ToastUtil.showToast(response.errorBody()?.string())
                                        }
                                    }catch (e: java.lang.Exception){
                                        e.printStackTrace()
                                    }

                                }

                            })
                            // Returning ends the click handler; the collect result arrives later
                            // in its callback.
                            return
                        }else{
                            // An item that can't be collected sends its own analytics event, then
                            // goes to its screen. The two video types play the reward video
                            // instead, which reports back to close or error.
                            when(holdList[position].typeId){
                                Constants.sign_business -> {       //跳转自动签到
                                    MobclickAgent.onEvent(context,"50002_free_to_earn_grey_sign_in")
                                    toMyFragment?.invoke()
                                }
                                Constants.vdo_one_business -> {    //跳转加载第一个视频
                                    MobclickAgent.onEvent(context,"50003_free_to_earn_grey_watch_videos")
                                    AdController.Builder(context as Activity, "makegoldcoin_page")
                                        .create().showFullVideo(this@FreeFragment)
                                }
                                Constants.vdo_two_business -> {    //跳转加载第二个视频
                                    MobclickAgent.onEvent(context,"50003_free_to_earn_grey_watch_videos")
                                    AdController.Builder(context as Activity, "makegoldcoin_page")
                                        .create().showFullVideo(this@FreeFragment)
                                }
                                Constants.lottery_business -> {     //跳转转盘
                                    MobclickAgent.onEvent(context,"50004_free_to_earn_grey_luck_draw")
                                    toLucky?.invoke()
                                }
                                Constants.strategy_business -> {    //跳转游戏攻略
                                    MobclickAgent.onEvent(context,"50006_free_to_earn_grey_game_introduction")
                                    toGLFragment?.invoke()
                                }
                                Constants.share_business -> {      //跳转分享界面
                                    MobclickAgent.onEvent(context,"50005_free_to_earn_grey_share")
                                    toShare?.invoke()
                                }

                            }
                            return
                        }
                    }

                }
            })
        }

    }

    /**
     * The float animation is paused with the fragment and resumes where it stopped instead of
     * restarting.
     */
    override fun onResume() {
        super.onResume()
        floatAnimation.resume()
    }

    override fun onPause() {
        super.onPause()
        floatAnimation.pause()
    }

    // 页面可见时刷新事项和金币、活跃度
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Balls and totals reload each time the page becomes visible. getNowHold checks the login
        // itself, so it runs before the id check here.
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            getNowHold()
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            if(userId == 0){
                return
            }
            getNowHave(userId)
        }
    }
    //请求赚金币界面目前拥有金币和活跃度情况
    fun getNowHave(userId: Int){
        // Fills three labels and the coin image from the server totals and caches those totals. On
        // a non-200 reply it shows the cached values instead, plus a toast.
        HttpUtils().doNowHave(userId,object: Callback<NowHaveBean>{
            override fun onResponse(call: Call<NowHaveBean>, response: Response<NowHaveBean>) {
                try {

                    if (response.body() != null && response.body()?.code == 200) {
                        val gold_num = requireView().findViewById<TextView>(R.id.gold_num)
                        gold_num.text = "金币:" + response.body()?.data?.usable_goldcoin
                        val liveness_num = requireView().findViewById<TextView>(R.id.liveness_num)
                        liveness_num.text = "活跃度:" +  response.body()?.data?.usable_active
                        val liveness = requireView().findViewById<TextView>(R.id.liveness)
                        liveness.text = response.body()?.data?.usable_active.toString()
                        // The coin image is hidden when liveness is 0 and shown for any other
                        // value. The fallback branch applies the same rule to the cached number.
                        if(response.body()?.data?.usable_active==0){
                            requireView().findViewById<ImageView>(R.id.golds_in_pig).visibility = View.INVISIBLE
                        }else{
                            requireView().findViewById<ImageView>(R.id.golds_in_pig).visibility = View.VISIBLE
                        }
                        SPUtil.getInstance().putInt(Constants.USER_GOLD_NUM, response.body()?.data?.usable_goldcoin!!)
                        SPUtil.getInstance().putInt(Constants.USER_LIVENESS_NUM, response.body()?.data?.usable_active!!)
                    } else {
                        val gold_num = requireView().findViewById<TextView>(R.id.gold_num)
                        gold_num.text = "金币:" + SPUtil.getInstance().getInt(Constants.USER_GOLD_NUM)
                        val liveness_num = requireView().findViewById<TextView>(R.id.liveness_num)
                        liveness_num.text = "活跃度:" + SPUtil.getInstance().getInt(Constants.USER_LIVENESS_NUM)
                        val liveness = requireView().findViewById<TextView>(R.id.liveness)
                        liveness.text = SPUtil.getInstance().getInt(Constants.USER_LIVENESS_NUM).toString()
                        if(SPUtil.getInstance().getInt(Constants.USER_LIVENESS_NUM)==0){
                            requireView().findViewById<ImageView>(R.id.golds_in_pig).visibility = View.INVISIBLE
                        }else{
                            requireView().findViewById<ImageView>(R.id.golds_in_pig).visibility = View.VISIBLE
                        }
                        ToastUtil.showToast("更新金币和活跃度数量失败")
                    }

                }catch (e: Exception){
                    // requireView throws if the reply arrives after the view is gone; that
                    // exception is caught and logged.
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<NowHaveBean>, t: Throwable) {
                ToastUtil.showToast("更新金币和活跃度数量失败")
            }

        })

    }

    /**
     * Asks the server to credit gold for a watched video. It is called only after a full view,
     * from close or from the fallback dialog in error.
     */
    private fun addGold() {
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        if (userId == 0) {
            ToastUtil.showToast("未登录")
            return
        }

        HttpUtils().doSeeVideo(userId, object : Callback<SeeVideoBean> {
            override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                // The notice is committed with commitAllowingStateLoss, so the commit still goes
                // through after the fragment's state has been saved.
                childFragmentManager.beginTransaction().add(
                    TipDialog()
                        .setTitle("温馨提示")
                        .setMsg("因连接服务器失败，未获得金币奖励")
                    ,null
                ).commitAllowingStateLoss()
            }

            override fun onResponse(
                call: Call<SeeVideoBean>,
                response: Response<SeeVideoBean>
            ) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == "200") {
                            // Saves the time of this reward in milliseconds under
                            // TASK_DO_SEE_VIDEO, then shows the gold amount the server granted.
                            SPUtil.getInstance()
                                .putLong(Constants.TASK_DO_SEE_VIDEO, System.currentTimeMillis())
                            val goldcoin = response.body()?.data?.goldcoin
                            val seeVideoDialog = SeeVideoDialog(goldcoin!!)
                            seeVideoDialog.show(childFragmentManager, "")
                            // The id is read again, and the refresh is skipped if it has become 0
                            // meanwhile.
                            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
                            if(userId == 0){
                                return
                            }
                            getNowHold()
                            getNowHave(userId)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

        })
    }
    /**
     * Receives the end of the reward video. finished decides between crediting gold and showing a
     * notice that no reward is given.
     */
    override fun close(finished: Boolean) {
        if (finished) {
            addGold()
        } else {
            childFragmentManager.beginTransaction().add(
                TipDialog()
                    .setTitle("温馨提示")
                    .setMsg("因未观看完整视频，无法获得金币奖励")
                ,null
            ).commitAllowingStateLoss()
        }
    }
    /**
     * Nothing happens here; the reward depends only on close.
     */
    override fun success() {
    }
    /**
     * When the ad fails, AdVideoDialog is shown instead. Its typeCode answer is handled like
     * close: a full view calls addGold, and otherwise the same notice appears.
     */
    override fun error() {
        childFragmentManager.beginTransaction().add(
            AdVideoDialog(object :  AdVideoDialog.AdVideoCallback {
                override fun typeCode(finished: Boolean) {
                   if (finished) {
            addGold()
        } else {
            childFragmentManager.beginTransaction().add(
                TipDialog()
                    .setTitle("温馨提示")
                    .setMsg("因未观看完整视频，无法获得金币奖励")
                ,null
            ).commitAllowingStateLoss()
        }
                }
            })
            ,null
        ).commitAllowingStateLoss()
    }

}
