/*
 * Shows one channel's goods as a paged grid, with a rush-buy header and countdown for channel 1
 * only, and answers the adapter's exchange and ad-video callbacks with dialogs. initView reads the
 * channel, wires refresh and load-more, and starts the first load; for channel 1 getRushBuy fills
 * the three header slots and then always calls getGoodsList, while other channels call
 * getGoodsList directly. goodsList is the list the adapter was built with, and for channel 1 its
 * first three entries are the rushList objects, so filling those objects changes the header rows.
 * pageNum is shared by refresh, load-more and each reply, and only a reply that appends data moves
 * it forward.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.feisukj.base.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.MainItemAdapter
import com.valrobex.wangzhelibao.bean.GoodsBean
import com.valrobex.wangzhelibao.bean.GoodsListItem
import com.valrobex.wangzhelibao.bean.RushBuyBean
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.RushActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ExchangeDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainItemFragment: BaseFragment(), MainItemAdapter.ExchangeCallback, ExchangeDialog.ADCallback {

    /**
     * Channel number read from the arguments in initView; 1 selects the rush-buy layout and
     * loading path, and 0 to 4 select the analytics event in itemClick.
     */
    private var goodsId = 0
    private var adapter:MainItemAdapter? = null
    /**
     * Handed to the adapter at creation and changed in place by getGoodsList: cleared on page 1,
     * then appended to.
     */
    private val goodsList = mutableListOf<GoodsListItem>()
    /**
     * Three placeholder items kept for the fragment's life; getRushBuy overwrites their fields in
     * place and getGoodsList puts these same objects at the head of goodsList on page 1.
     */
    private val rushList = listOf<GoodsListItem>(GoodsListItem(),GoodsListItem(),GoodsListItem())
    /**
     * At most one countdown runs, because getRushBuy cancels any earlier timer before making a new
     * one.
     */
    private var timeCount: TimeCount? = null
    /**
     * Page to request next; set to 1 on refresh and raised only after a reply appends items.
     */
    private var pageNum = 1  //页码，默认第一页
    private val reqSize = 12  //请求数据数量

    override fun getLayoutId(): Int {
        return R.layout.fragment_item_main
    }

    /**
     * Must run with the fragment's view present, since every lookup uses view!! or requireView.
     */
    override fun initView() {
        super.initView()
        val context = requireContext()
        adapter = MainItemAdapter(context,goodsList)
        adapter!!.setCallback(this)
        // The channel must have been put in the arguments by getInstance; if it is missing, the
        // string "null" reaches toInt and throws.
        goodsId = arguments?.get(ID_KEY).toString().toInt()
        if(goodsId != 1){
            view!!.findViewById<ConstraintLayout>(R.id.rushRootView).visibility = View.GONE
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.smart).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // Resetting to 1 makes the next reply clear goodsList before adding, so a refresh
                // replaces the list rather than extending it.
                pageNum = 1
                if(goodsId == 1){
                    getRushBuy()
                }else{
                    getGoodsList()
                }
            }
        })

        view!!.findViewById<ConstraintLayout>(R.id.rushRootView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                startActivity(Intent(context,RushActivity::class.java))
            }
        })

        // Load-more only pages through goods; it never reloads the rush-buy header, even for
        // channel 1.
        view!!.findViewById<SmartRefreshLayout>(R.id.smart).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getGoodsList()
            }
        })


        // A 6-span grid: for channel 1 the first three positions take 2 spans each, so the rush
        // slots sit three across, and every other item takes 3 spans, so goods sit two across.
        val layoutManager = GridLayoutManager(requireContext(),6)
        layoutManager.spanSizeLookup = object :GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                return if(goodsId == 1){//疯抢
                    if(position < 3){//疯抢区域
                        2
                    }else{
                        3
                    }
                }else{
                    3
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerview).layoutManager=layoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter

        if(goodsId == 1){
            getRushBuy()
        }else{
            getGoodsList()
        }
    }

    /**
     * Requests pageNum with reqSize items for this channel and appends the reply to goodsList.
     * Every branch, including errors and exceptions, ends the refresh and load-more animations so
     * the layout is not left spinning.
     */
    private fun getGoodsList(){
        val httpUtils = HttpUtils()
        httpUtils.doGoods(arguments?.get(ID_KEY).toString().toInt(),pageNum,reqSize,object : Callback<GoodsBean> {
            override fun onResponse(call: Call<GoodsBean>, response: Response<GoodsBean>) {
                // A reply that comes after the view is gone is dropped.
                if (view == null) return
                try {
                    var data:MutableList<GoodsListItem>? = null
                    if(response.body() != null) {
                        if (response.body()?.data != null) {
                            data = response.body()?.data?.list

                            // Cleared on the first page only; for channel 1 the three rush slots
                            // are put back first so they stay at positions 0 to 2.
                            if(pageNum == 1){
                                goodsList.clear()
                                if(goodsId == 1){
                                    goodsList.addAll(rushList)
                                }
                            }
                            // Example with total 20 and reqSize 12 on another channel: page 1
                            // starts at size 0 and appends 12; page 2 starts at 12 and appends 8;
                            // page 3 starts at 20, which equals total, so only the toast is shown.
                            var size = if (goodsId == 1) goodsList.size - rushList.size else goodsList.size
                            // The size is taken before this page is appended. When it equals
                            // total, the method returns without adding data or advancing pageNum.
                            // For channel 1 the rush slots are not goods, so they are not counted.
                            if(response.body()?.data != null && size == response.body()?.data?.total){//列表数据已经完结
                                if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null){
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                                }
                                ToastUtil.showToast("没有更多数据了")
                                return
                            }
                            if(data != null){//如果获取到的数据不为空，列表累加
                                for (i in data) {
                                    goodsList.add(i)
                                }
                            }
                            // An empty list just ends the animations; pageNum stays put and
                            // setData is not called.
                            if(goodsList.size == 0){//无数据
                                if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                                }
                            }else{
                                // Moved forward only here, after items were appended, so a failed
                                // or empty reply asks for the same page again next time.
                                pageNum++
                                if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                                }
                                adapter?.setData(goodsList)
                            }
                        } else {
                            if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                                view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                                view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                            }
                            ToastUtil.showToast(response.body()?.msg.toString())
                        }
                    }else{
                        if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                            view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                            view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                        }
                        ToastUtil.showToast(response.errorBody()?.string().toString())
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                    if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                        if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                            view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                            view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<GoodsBean>, t: Throwable) {
                if (view == null) return
                if(view!!.findViewById<SmartRefreshLayout>(R.id.smart) != null) {
                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                    view!!.findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                }
                ToastUtil.showToast("连接服务器失败")
            }
        })
    }


    /**
     * Loads the rush-buy sessions, picks one, shows its start time and a countdown, and copies
     * three of its goods into rushList. Whatever happens, including a failure, it ends by calling
     * getGoodsList with the current pageNum.
     */
    private fun getRushBuy() {
        val httpUtils = HttpUtils()
        httpUtils.doRushBuy(object : Callback<RushBuyBean> {
            override fun onResponse(call: Call<RushBuyBean>, response: Response<RushBuyBean>) {
                try {
                    if (response.body() != null) {
                        if (response.body()?.code == 200) {
                            val nowTime = response.body()?.data?.nowTime//当前时间时间戳
                            val startList = listOf(response.body()?.data?.list?.get(0)?.start_time,
                                response.body()?.data?.list?.get(1)?.start_time,
                                response.body()?.data?.list?.get(2)?.start_time)
                            var index = 0
                            // Picks the first of the three sessions for which TimeUtils.isRushing
                            // returns 1; when none does, index stays 0. Fewer than three sessions
                            // makes get throw, and the catch below still loads the goods.
                            for (i in 0..2) {
                                if (TimeUtils.isRushing(nowTime!!, startList[i]!!) == 1) {//当前抢购(根据当前时间判断属于哪一个时间段)
                                    index = i
                                    break
                                }
                            }
                            // Start times and nowTime are multiplied by 1000 before timing use, so
                            // they are taken as seconds.
                            view!!.findViewById<TextView>(R.id.rushTime).text = TimeUtils.timeToHHmm(startList[index]!! * 1000) + "场"
                            // Cancelling first keeps the timer from an earlier call from also
                            // updating downTime and calling getRushBuy again.
                            if (timeCount != null) {
                                timeCount!!.cancel()
                                timeCount = null
                            }

                            // Before its start the timer runs to the start time; after it, to
                            // start plus 86400 seconds. Example: start 36000, now 40000 gives
                            // (36000 + 86400 - 40000) * 1000 = 82,400,000 ms.
                            if (startList[index]!! > nowTime!!) {//显示距离开始还有多长时间
                                timeCount = TimeCount(view!!.findViewById<TextView>(R.id.downTime), (startList[index]!! - nowTime) * 1000, 1000)
                            } else {//显示距离结束还有多长时间
                                timeCount =
                                    TimeCount(view!!.findViewById<TextView>(R.id.downTime), (startList[index]!! + 60 * 60 * 24 - nowTime) * 1000, 1000)
                            }
                            timeCount!!.start()

                            /** 显示正在抢购的商品 **/
                            val rushList = response.body()?.data?.list?.get(index)?.commodity
                            // Sorted by id ascending, so the header shows the three lowest ids of
                            // the chosen session.
                            if (rushList != null && rushList.size > 1) {//按照id大小顺序排列
                                rushList.sortBy { it.id }
                            }
                            // Needs at least three goods in the session; a shorter list or any
                            // null field throws, leaving later slots with their earlier values
                            // before the catch loads the goods.
                            for (i in 0..2) {
                                this@MainItemFragment.rushList[i].isRushBuy = 1   //标记为抢购商品方便适配器识别
                                this@MainItemFragment.rushList[i].id = rushList?.get(i)?.id!!
                                this@MainItemFragment.rushList[i].img_url = rushList[i]?.img_url!!
                                this@MainItemFragment.rushList[i].name = rushList[i]?.name!!
                                this@MainItemFragment.rushList[i].discount_price = rushList[i]?.discount_price!!
                            }
                        }
                    }
                    /**填充商品列表**/
                    getGoodsList()
                } catch (e:Exception) {
                    // Any exception, such as a missing view or a short list, still goes on to load
                    // the goods list.
                    e.printStackTrace()
                    /**填充商品列表**/
                    getGoodsList()
                }

            }

            // A failed rush request still loads the goods, so the list does not depend on the
            // header.
            override fun onFailure(call: Call<RushBuyBean>, t: Throwable) {
                getGoodsList()
            }

        })
    }

    /**
     * Countdown that writes the time left to the given TextView once per countDownInterval and
     * reloads the rush-buy data when it ends, which starts the next countdown.
     */
    inner class TimeCount(var view: TextView, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {//构造方法，参数分别为显示控件、总时长以及间隔时间

        /**
         * Calling getRushBuy again picks the session again and goes on to getGoodsList with
         * whatever pageNum is current.
         */
        override fun onFinish() {//计时完毕时触发
            getRushBuy()
        }

        override fun onTick(millisUntilFinished: Long) {//计时过程显示
            view.text = TimeUtils.secondToHHmmss(millisUntilFinished)
        }
    }

    // The countdown shows in this view, so it ends with it; a new view starts its own through
    // getRushBuy.
    override fun onDestroyView() {
        super.onDestroyView()
        timeCount?.cancel()
    }

    /**
     * Logs one analytics event per channel 0 to 4; any other channel logs nothing.
     */
    override fun itemClick() {
        when(goodsId){
            0 -> MobclickAgent.onEvent(context,"10005_glory_of_kings_click")
            1 -> MobclickAgent.onEvent(context,"10006_eat_chicken_cick")
            2 -> MobclickAgent.onEvent(context,"10007_fifth_personality_click")
            3 -> MobclickAgent.onEvent(context,"10008_mini_world_click")
            4 -> MobclickAgent.onEvent(context,"10009_sausage_party_click")
        }
    }

    /**
     * Both adapter callbacks open the same dialog and pass the flag through, with this fragment as
     * its ad callback.
     */
    override fun canExchange(isCanExchange: Boolean, user_id: Int?, commodity_id: Int?, commodity_name: String?) {
        ExchangeDialog(context as Activity,isCanExchange, user_id, commodity_id, commodity_name,this).show(childFragmentManager,"")
    }

    override fun notCanExchange(isCanExchange: Boolean, user_id: Int?, commodity_id: Int?, commodity_name: String?) {
        ExchangeDialog(context as Activity,isCanExchange, user_id, commodity_id, commodity_name,this).show(childFragmentManager,"")
    }

    /**
     * Dialogs are added through a transaction with commitAllowingStateLoss, so a commit after the
     * state is saved is allowed instead of throwing.
     */
    override fun seeAdCallback(gold: Int) {//发放金币
        childFragmentManager
            .beginTransaction()
            .add(Gold_RewardDialog(gold),null)
            .commitAllowingStateLoss()
    }

    override fun noWatch() {//视频没看完
        childFragmentManager
            .beginTransaction()
            .add(TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"),null)
            .commitAllowingStateLoss()
    }

    override fun noLive(string: String) {
        childFragmentManager
            .beginTransaction()
            .add(TipDialog().setTitle("温馨提示").setMsg(string),null)
            .commitAllowingStateLoss()
    }

    /**
     * Shows a fallback video dialog; a full viewing asks the server for the reward, and a partial
     * one shows the same tip as noWatch.
     */
    override fun AdError() {//广告未成功展示
        childFragmentManager.beginTransaction().add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
            override fun typeCode(isWatchComplete: Boolean) {//isWatchComplete是否观看完了完整视频
                if (isWatchComplete) {//看完视频回调接口，增加金币
                    val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
                    // A stored user id of 0 is treated as not logged in, and no request is sent.
                    if(userId == 0){//未登陆
                        ToastUtil.showToast("未登录")
                        return
                    }
                    val httpUtils = HttpUtils()
                    httpUtils.doSeeVideo(userId, object : Callback<SeeVideoBean> {
                        override fun onResponse(call: Call<SeeVideoBean>, response: Response<SeeVideoBean>) {
                            try {
                                if (response.body() != null) {
                                    // This reply's code is compared as the string "200", while the
                                    // rush-buy reply compares the number 200. Any other code shows
                                    // nothing.
                                    if (response.body()?.code == "200") {
                                        //更新时间戳
                                        SPUtil.getInstance().putLong(Constants.TASK_DO_SEE_VIDEO, System.currentTimeMillis())
                                        childFragmentManager
                                            .beginTransaction()
                                            .add(Gold_RewardDialog(response.body()?.data?.goldcoin!!),null)
                                            .commitAllowingStateLoss()
                                    }
                                }
                            } catch (e:Exception) {
                                // A body that throws while being read, such as a null goldcoin,
                                // gets the same tip as a network failure.
                                e.printStackTrace()
                                childFragmentManager
                                    .beginTransaction()
                                    .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"),null)
                                    .commitAllowingStateLoss()
                            }
                        }

                        override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                            childFragmentManager
                                .beginTransaction()
                                .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"),null)
                                .commitAllowingStateLoss()
                        }
                    })
                } else {//未看完整
                    childFragmentManager
                        .beginTransaction()
                        .add(TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"),null)
                        .commitAllowingStateLoss()
                }
            }

        }),null)
            .commitAllowingStateLoss()

    }

    companion object {
        private const val ID_KEY = "id_key"

        /**
         * The only place that puts the channel under ID_KEY, which initView and getGoodsList both
         * read back.
         */
        fun getInstance(channel: Int): MainItemFragment {
            val fragment = MainItemFragment()
            val bundle = Bundle()
            bundle.putInt(ID_KEY, channel)
            fragment.arguments = bundle
            return fragment
        }
    }
}
