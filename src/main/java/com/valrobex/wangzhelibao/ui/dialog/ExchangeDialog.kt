/*
 * A full-screen, non-cancelable dialog confirms a goods exchange, or, when gold is short, offers a
 * rewarded video to earn some. It shows an ad and a three-second countdown before the close icon
 * appears. With enough gold, confirming calls HttpUtils.doExchange. On code "200" it opens
 * ReadingActivity with the returned URL; any other code goes to ADCallback.noLive. Without enough
 * gold, confirming starts a full-screen video with this dialog as its JILICallback and then
 * dismisses. The video's outcome later arrives in close(played), which reports a played video
 * through doSeeVideo and passes the awarded gold to ADCallback.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.feisukj.ad.manager.AdController
import com.feisukj.base.BaseApplication
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.ExchangeBean
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As the ad's JILICallback, it keeps receiving video events after it has been dismissed. Those
 * handlers rely only on its fields.
 */
class ExchangeDialog : DialogFragment, AdController.JILICallback {
    private var mContext:Context?=null
    /**
     * Null only when built with the no-arg constructor; it chooses between the exchange path and
     * the earn-gold path.
     */
    private var isCanExchange:Boolean?=null
    private var user_id:Int?=null
    private var commodity_name:String?=null
    private var commodity_id:Int?=null
    /**
     * The host's listener; all results from the exchange and the video are reported through it.
     */
    private var adCallback:ADCallback?=null
    private var yesView:LinearLayout? =null
    private var yesView_:LinearLayout? =null
    private var topimage: ImageView? = null
    private var titleView:TextView? =null
    private var bodyView:TextView? =null
    private var jiangliView:LinearLayout? =null
    private var gold_num:TextView? =null
    private var tc: TimeCount? = null
    /**
     * This counts the doSeeVideo retries made so far; any response resets it to 0.
     */
    private var retry = 0
    constructor()
    /**
     * Build through this constructor; the no-arg one, which the system uses to rebuild the
     * dialog, leaves the fields null, and onCreateView then closes the dialog.
     */
    constructor(mContext: Context,isCanExchange: Boolean,user_id: Int?,commodity_id: Int?,commodity_name: String?,adCallback:ADCallback?) {
        this.mContext=mContext
        this.isCanExchange=isCanExchange
        this.user_id=user_id
        this.commodity_id=commodity_id
        this.commodity_name=commodity_name
        this.adCallback=adCallback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setStyle must come before the dialog is created, which onAttach precedes.
        setStyle(STYLE_NO_FRAME, R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rebuilt by the system without its caller's values, it has nothing to offer and closes.
        if (mContext == null) { dismissAllowingStateLoss(); return null }
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_exchange, container, false)
        topimage=view.findViewById(R.id.top_img);
        jiangliView=view.findViewById(R.id.jiangliView);
        titleView=view.findViewById(R.id.title_text);
        bodyView=view.findViewById(R.id.body);
        gold_num=view.findViewById(R.id.gold_num);
        yesView=view.findViewById(R.id.yes);
        yesView_=view.findViewById(R.id.yes_)
        yesView_?.setOnClickListener {
            dismiss();
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
        setCancelable(false);
        // The cast requires the Context passed to the constructor to be an Activity.
        AdController.Builder(mContext as Activity, "exit_page")
            .setContainer(view.findViewById(R.id.frameAd)).create().show();
        // The timer runs 3000 ms with a 1000 ms tick; the close icon stays hidden until it
        // finishes.
        tc = TimeCount(
            view.findViewById(R.id.downTime),
            view.findViewById(R.id.close),
            3000,
            1000
        )
        tc?.start()


        // This is non-null after the full constructor, because that parameter is a non-null
        // Boolean.
        if(isCanExchange!!){
            view.findViewById<TextView>(R.id.btn_text).setText("确定兑换");
            view.findViewById<TextView>(R.id.body).setText("确定兑换${commodity_name}吗")
            view.findViewById<LinearLayout>(R.id.yes).setOnClickListener {
                //执行兑换
                if(user_id!=null&& commodity_id!=null)
                    // If either id is null, tapping confirm does nothing.
                    HttpUtils().doExchange(user_id!!, commodity_id!!, object : Callback<ExchangeBean> {
                        override fun onResponse(
                            call: Call<ExchangeBean>,
                            response: Response<ExchangeBean>
                        ) {
                            try {
                                if (response.body() != null) {
                                    // Only "200" opens the reading page, using data.url; any other
                                    // code hands the server message to noLive. Both paths then
                                    // close the dialog.
                                    if ("200" == response.body()?.code){
                                        val intent = Intent(mContext, ReadingActivity::class.java)
                                        intent.putExtra(ReadingActivity.URL, response.body()?.data?.url)
                                        mContext!!.startActivity(intent)
                                        dismiss()
                                    }else{
                                        adCallback?.noLive(response.body()?.msg.toString())
                                        dismiss()
                                    }
                                } else {
                                    // A missing body leaves the dialog open and shows the raw
                                    // error text.
                                    ToastUtil.showToast(response.errorBody()?.string().toString())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        override fun onFailure(call: Call<ExchangeBean>, t: Throwable) {
                            ToastUtil.showToast("连接服务器失败")
                        }
                    })
            }
        }else{
            MobclickAgent.onEvent(context, "10011_insufficient_gold_coins_alert")
            view.findViewById<TextView>(R.id.btn_text).setText("获取金币");
            view.findViewById<TextView>(R.id.body).setText("你的金币不足以兑换${commodity_name}，快去获取金币吧")
            view.findViewById<LinearLayout>(R.id.yes).setOnClickListener {
                //观看激励视频获取金币
                MobclickAgent.onEvent(context, "10012_insufficient_gold_coins_click")
                // Passing this makes the video's results arrive in success, error and close below.
                // The dialog is dismissed right away, so those calls come after it is gone.
                AdController.Builder(mContext as Activity,"makegoldcoin_page").create().showFullVideo(this)
                dismiss();
            }
        }
        return view
    }

    override fun success() {
    }


    override fun error() {
        // A failed ad is only passed on to the host.
        adCallback?.AdError();
    }

    /**
     * played false means the user left the video early, so no gold is requested. played true asks
     * the server for the reward.
     */
    override fun close(played: Boolean) {
        if(!played){
            adCallback?.noWatch()
        }else{
            MobclickAgent.onEvent(context, "10016_video_advertising_play_successfully")
            // user_id must be non-null here; it always is when the video was started from a full
            // constructor with an id.
            HttpUtils().doSeeVideo(user_id!!, object :Callback<SeeVideoBean> {
                override fun onResponse(
                    call: Call<SeeVideoBean>,
                    response: Response<SeeVideoBean>
                ) {
                    // The reset runs before the body is checked, so a later failure gets a fresh
                    // set of retries.
                    retry = 0
                    try {
                        if (response.body() != null) {
                            if("200"==response.body()?.code){
                                // This saves the time the reward was granted under
                                // TASK_DO_SEE_VIDEO. Codes other than "200" are ignored silently.
                                SPUtil.getInstance().putLong(Constants.TASK_DO_SEE_VIDEO, System.currentTimeMillis())
                                // goldcoin must be present in a "200" reply; a missing value
                                // throws and is caught below.
                                adCallback?.seeAdCallback(response.body()?.data?.goldcoin!!)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                    // Retries by calling close again with played still true, at most 3 times and
                    // 2 s apart while the host screen is open; then the failure is shown.
                    if (retry < 3) BaseApplication.handler.postDelayed({
                        retry++
                        if (!(mContext as Activity).isFinishing) close(played)
                    }, 2000) else {
                        retry = 0
                        ToastUtil.showToast("连接服务器失败")
                    }
                }
            });
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tc?.cancel()
    }
    /**
     * The host implements this. noLive receives the server's message when an exchange is refused.
     * seeAdCallback receives the gold awarded for a watched video.
     */
    interface ADCallback{
        fun AdError()
        fun noLive(string: String)
        fun noWatch()
        fun seeAdCallback(gold:Int)
    }
    inner class TimeCount(
        var view: TextView,
        var closeView: ImageView,
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * While counting, the close icon stays hidden and the whole seconds left are shown.
         */
        override fun onTick(millisUntilFinished: Long) {
            view.setVisibility(View.VISIBLE)
            closeView.setVisibility(View.INVISIBLE)
            view.setText((millisUntilFinished / 1000).toString())
        }

        /**
         * When the countdown ends, the number hides and the close icon appears.
         */
        override fun onFinish() {
            view.setVisibility(View.INVISIBLE)
            closeView.setVisibility(View.VISIBLE)
        }
    }
}
