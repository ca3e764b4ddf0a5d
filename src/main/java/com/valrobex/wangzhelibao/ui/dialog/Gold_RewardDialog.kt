/*
 * Shows a gold-coin reward and offers extra coins for watching a full-screen video ad.
 * onCreateView shows gold_num, runs a 4-second countdown that hides the close icon, loads a banner
 * ad into frameAd, and on seeVideo starts the video ad while the dialog stays open. The ad answers
 * through close(played) or error(); a failed ad is replaced by AdVideoDialog, whose result goes
 * back into close. A watched video is reported to the server with the stored user id, and a 200
 * reply switches the layout from the offer views to the reward views showing the server's coin
 * count.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Gold_RewardDialog : DialogFragment, AdController.JILICallback {

    var gold_num: Int? = null

    constructor() : super()
    /**
     * gold_num is set only here; after the no-arg constructor it stays null, and the label shows
     * the text null.
     */
    constructor(gold_num: Int) : this() {
        this.gold_num = gold_num
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_FRAME, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_gold_reward, container, false)
        tip1 = v.findViewById(R.id.tip1)
        tip2 = v.findViewById(R.id.tip2)
        goldNum1 = v.findViewById(R.id.gold_num)
        goldNum2 = v.findViewById(R.id.gold_num_2)
        jiangliView = v.findViewById(R.id.jiangliView)
        seeVideo = v.findViewById(R.id.seeVideo)
        seeVideo_ = v.findViewById(R.id.seeVideo_)
        // With isCancelable false, back presses and outside taps do nothing; only close, cancel or
        // seeVideo_ end the dialog.
        isCancelable = false
        v.findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }

        })
        // goldTv is the same view as goldNum1, found by the same id; here it gets the starting
        // amount.
        val goldTv = v.findViewById<TextView>(R.id.gold_num)
        goldTv.text = gold_num.toString()
        val cancel = v.findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }

        })
        // This local shadows the field of the same name, but both hold the view with id seeVideo;
        // close later hides it through the field.
        val seeVideo = v.findViewById<LinearLayout>(R.id.seeVideo)
        seeVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                MobclickAgent.onEvent(context, "10013_insufficient_gold_coins_double")
                // The dialog is not dismissed here, so close can still change its views once the
                // reward is granted.
                val builder = AdController.Builder(context as Activity, "makegoldcoin_page")
                val adController = builder.create()
                adController.showFullVideo(this@Gold_RewardDialog)
            }
        })
        // seeVideo_ is made visible in the reward state that close sets up; tapping it closes the
        // dialog.
        if (seeVideo_ != null) {
            seeVideo_?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dismiss()
                }

            })
        }
        // Shows whole seconds rounded down while it runs, e.g. 3999 ms left shows 3.
        time = TimeCount(v.findViewById(R.id.downTime), v.findViewById(R.id.close), 4000, 1000)
        time?.start()
        val builder = AdController.Builder(context as Activity, "exit_page")
        val frame = v.findViewById<FrameLayout>(R.id.frameAd)
        val adController = builder.setContainer(frame).create()
        adController.show()
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        time?.cancel()
    }

    override fun close(played: Boolean) {
        if (played) {
            // A stored id of 0 counts as not logged in: a toast is shown and no request is sent.
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            if (userId == 0) {
                ToastUtil.showToast("未登录")
                return
            }
            HttpUtils().doSeeVideo(userId, object : Callback<SeeVideoBean> {
                override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                    // A failed request re-enters close(true), which sends the same request again,
                    // at most 3 times and 2 s apart while this dialog is shown; then a tip tells of
                    // the failure.
                    if (!isAdded) return
                    if (retry < 3) BaseApplication.handler.postDelayed({
                        retry++
                        if (isAdded) close(played)
                    }, 2000) else {
                        retry = 0
                        childFragmentManager.beginTransaction().add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"), null).commitAllowingStateLoss()
                    }
                }

                override fun onResponse(call: Call<SeeVideoBean>, response: Response<SeeVideoBean>) {
                    // Any response, even one without code 200, ends the retry run, so a later
                    // failure starts counting from 0 again.
                    retry = 0
                    try {
                        if (response.body() != null) {
                            if (response.body()?.code.equals("200")) {
                                // The time is saved before the view check, so it is recorded even
                                // when the views are gone.
                                SPUtil.getInstance().putLong(Constants.TASK_DO_SEE_VIDEO, System.currentTimeMillis())
                                // All seven views must be set or nothing changes; the switch hides
                                // the offer texts and button and shows jiangliView, seeVideo_ and
                                // the new coin count.
                                if (tip1 != null && tip2 != null && goldNum1 != null && goldNum2 != null && jiangliView != null && seeVideo != null && seeVideo_ != null) {
                                    tip1?.visibility = View.INVISIBLE //    实际上为4   INVISIBLE - >4
                                    tip2?.visibility = View.INVISIBLE //    实际上为4
                                    goldNum1?.visibility = View.INVISIBLE
                                    jiangliView?.visibility = View.VISIBLE
                                    seeVideo?.visibility = View.INVISIBLE
                                    seeVideo_?.visibility = View.VISIBLE
                                    goldNum2?.text = response.body()?.data?.goldcoin.toString()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
        } else {
            // A video that was not fully watched earns no coins; the tip is added as a child
            // dialog, and commitAllowingStateLoss avoids an exception if state was already saved.
            childFragmentManager.beginTransaction().add(TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"), null).commitAllowingStateLoss()
        }
    }

    override fun error() {
        // When the ad fails, AdVideoDialog is offered instead, and its watched flag goes into
        // close, so the same reward path runs.
        childFragmentManager.beginTransaction().add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
            override fun typeCode(watched: Boolean) {
                close(watched)
            }

        }), null).commitAllowingStateLoss()
    }

    override fun success() {

    }

    inner class TimeCount(var view: TextView, var closeView: ImageView, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Unlike the countdown in GlDialog, this one hides only the close icon and leaves the
         * cancel text alone.
         */
        override fun onTick(millisUntilFinished: Long) {
            view.visibility = View.VISIBLE
            closeView.visibility = View.INVISIBLE
            view.text = (millisUntilFinished / 1000).toString()
        }

        override fun onFinish() {
            view.visibility = View.INVISIBLE
            closeView.visibility = View.VISIBLE
        }
    }

    private var tip1: TextView? = null
    private var tip2: TextView? = null
    private var goldNum1: TextView? = null
    private var goldNum2: TextView? = null
    private var jiangliView: LinearLayout? = null
    private var seeVideo: LinearLayout? = null
    private var seeVideo_: LinearLayout? = null
    private var time: TimeCount? = null
    /**
     * Counts failed doSeeVideo attempts for the retry loop in close; it is reset after a response
     * or when the retries run out.
     */
    private var retry = 0

}
