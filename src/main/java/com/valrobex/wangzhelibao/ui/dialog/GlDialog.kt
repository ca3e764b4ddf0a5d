/*
 * Offers to unlock a guide article in exchange for watching a full-screen video ad, and opens the
 * article once the ad reports it was watched. onCreateView runs a 4-second countdown that hides
 * the close and cancel controls and loads a banner ad into frameAd. The yes button starts the
 * video ad with this dialog as its callback, then dismisses it. The ad answers through
 * close(played) or error(): a full watch starts ReadingActivity, a skipped one calls
 * glCallback.noWatch(), and a failure passes both ids to glCallback.adError.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.feisukj.ad.manager.AdController
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.umeng.analytics.MobclickAgent

/**
 * 攻略 看广告 弹窗
 */
class GlDialog : DialogFragment, AdController.JILICallback {


    /**
     * Only the secondary constructor fills these fields. With the no-arg constructor, which the
     * system uses to rebuild the dialog, they stay null, and onCreateView closes the dialog.
     */
    var mContext: Context? = null
    var userId: Int? = null
    var glId: Int? = null
    var callback: glCallback? = null

    constructor() : super()
    /**
     * Stores everything the ad callbacks need later, because close and error run after the dialog
     * has already been dismissed.
     */
    constructor(mContext: Context, userId: Int, glId: Int, callback: glCallback) : this() {
        this.mContext = mContext
        this.userId = userId
        this.glId = glId
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setStyle has to run before the dialog is created, so the FullDialog theme and no-title
        // flag are applied here.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Rebuilt by the system without its caller's values, it has no article to open, so it closes.
        if (callback == null) { dismissAllowingStateLoss(); return null }
        MobclickAgent.onEvent(context, "40002_strategy_content_alert")
        val v = LayoutInflater.from(mContext).inflate(R.layout.dialog_gl, container, false)
        close = v.findViewById(R.id.close)
        downTime = v.findViewById(R.id.downTime)
        yes = v.findViewById(R.id.yes)
        cancel = v.findViewById(R.id.cancel)
        // Counts 4000 ms in 1000 ms steps; isCancelable false also stops back presses and outside
        // taps, so until onFinish nothing can close the dialog.
        time = TimeCount(downTime!!, close!!, 4000, 1000)
        time?.start()
        isCancelable = false
        close!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }

        })
        cancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        yes!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                MobclickAgent.onEvent(context, "40003_strategy_content_alert_click")
                // The ad builder needs an Activity, so mContext must be one or this cast throws a
                // ClassCastException.
                val builder = AdController.Builder(mContext as Activity, "makegoldcoin_page")
                val adController = builder.create()
                adController.showFullVideo(this@GlDialog)
                // The dialog is gone before the ad ends, so the later close or error call works
                // only from the stored fields.
                dismiss()
            }

        })
        val builder = AdController.Builder(mContext as Activity, "exit_page")
        val frame = v.findViewById<FrameLayout>(R.id.frameAd)
        val adController = builder.setContainer(frame).create()
        adController.show()

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        time?.cancel()
    }

    /**
     * When played is true, the article opens with userId and glId as extras; otherwise the caller
     * is told through noWatch().
     */
    override fun close(played: Boolean) {
        if (played) {
            MobclickAgent.onEvent(context, "40006_video_advertising_play_successfully")
            val intent = Intent(mContext, ReadingActivity::class.java)
            intent.putExtra(ReadingActivity.USER_ID_KEY, userId)
            intent.putExtra(ReadingActivity.ARTICLE_ID_KEY, glId)
            mContext!!.startActivity(intent)

        } else callback!!.noWatch()
    }

    override fun error() {
        // The !! operators throw if the dialog was not built with the secondary constructor.
        callback!!.adError(userId!!, glId!!)
    }

    override fun success() {
    }


    inner class TimeCount(var view: TextView, var closeView: ImageView, millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Integer division rounds down, e.g. 3999 ms left shows 3; cancel is the outer dialog's
         * field, hidden together with the close icon.
         */
        override fun onTick(millisUntilFinished: Long) {//计时过程显示
            view.visibility = View.VISIBLE
            cancel!!.visibility = View.INVISIBLE
            closeView.visibility = View.INVISIBLE
            view.text = (millisUntilFinished / 1000).toString()

        }

        override fun onFinish() {//计时完毕时触发
            view.visibility = View.INVISIBLE
            cancel!!.visibility = View.VISIBLE
            closeView.visibility = View.VISIBLE

        }
    }

    private var close: ImageView? = null
    private var downTime: TextView? = null
    private var yes: LinearLayout? = null
    private var cancel: TextView? = null
    private var time: TimeCount? = null

    interface glCallback {
        fun noWatch()
        fun adError(userId: Int, glId: Int)
    }
}
