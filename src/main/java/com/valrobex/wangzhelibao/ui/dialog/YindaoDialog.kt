/*
 * Shows a full-screen dialog that cannot be dismissed by back press or outside tap, offering a
 * full-screen video ad, with a banner ad in its own layout. A four-second countdown keeps the
 * close and cancel controls hidden until it ends. Choosing yes passes this dialog to AdController
 * as the JILICallback for the video, and close, error and success are then forwarded to the
 * YindaoCallback. The callback must be set through the second constructor, since every forward
 * uses !!. The timer starts in onCreateView and is cancelled in onDestroyView.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.annotation.SuppressLint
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
import com.valrobex.wangzhelibao.R
import com.umeng.analytics.MobclickAgent

class YindaoDialog : DialogFragment, AdController.JILICallback {
    var callback: YindaoCallback? = null
    private var close: ImageView? = null
    private var downTime: TextView? = null
    private var yes: LinearLayout? = null
    private var cancel: TextView? = null
    private var timeCount: TimeCount? = null

    /**
     * The framework re-creates the dialog through this constructor, leaving callback null;
     * onCreateView then closes it.
     */
    constructor() : super() {}
    @SuppressLint("ValidFragment")
    constructor(callback: YindaoCallback) : super() {
        this.callback = callback
    }

    /**
     * Forwards whether the video was watched to the end, but leaves the dialog open, unlike error.
     */
    override fun close(completed: Boolean) {
        callback!!.closeVideo(completed)
    }

    /**
     * Unlike close and success, a failed video also dismisses the dialog.
     */
    override fun error() {
        callback!!.error()
        dismiss()
    }

    override fun success() {
        callback!!.success()
    }

    /**
     * setStyle has to run before the DialogFragment builds its dialog, so it is set here rather
     * than in onCreateView.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rebuilt by the system without its caller, it has no one to report to, so it closes.
        if (callback == null) { dismissAllowingStateLoss(); return null }
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_gl, container, false)
        close = view.findViewById(R.id.close)
        downTime = view.findViewById(R.id.downTime)
        yes = view.findViewById(R.id.yes)
        cancel = view.findViewById(R.id.cancel)
        val titleText = view.findViewById<TextView>(R.id.title_text)
        titleText.text = "观看视频广告可以获取金币,金币可以用来兑换皮肤"
        // Integer division in onTick shows whole seconds, so a first tick near 3999 ms reads 3,
        // then 2 and 1.
        timeCount = TimeCount(downTime!!, close!!, 4000, 1000)
        timeCount?.start()
        // With cancel disabled, the only ways out are close and cancel, which report closeDialog
        // first.
        this.isCancelable = false
        close!!.setOnClickListener {
            MobclickAgent.onEvent(context, "10003_home_alert_cancelclick")
            callback!!.closeDialog()
            dismiss()
        }
        cancel!!.setOnClickListener {
            MobclickAgent.onEvent(context, "10003_home_alert_cancelclick")
            callback!!.closeDialog()
            dismiss()
        }
        // Yes does not dismiss the dialog; it stays up under the video until error dismisses it or
        // the callback's owner acts.
        yes!!.setOnClickListener {
            MobclickAgent.onEvent(context, "10002_home_alert_sureclick")
            // The host context must be an Activity, or this cast throws.
            AdController.Builder(context as Activity, "makegoldcoin_page")
                .create().showFullVideo(this@YindaoDialog)
            callback!!.clickYes()
        }

        AdController.Builder(context as Activity, "exit_page").setContainer(view.findViewById<FrameLayout>(R.id.frameAd))
            .create().show()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timeCount?.cancel()
    }

    interface YindaoCallback {
        fun closeDialog()
        fun clickYes()
        fun closeVideo(completed: Boolean)
        fun error()
        fun success()
    }

    /**
     * Inner so that onTick and onFinish can reach the dialog's cancel field; cancel is set in
     * onCreateView before start is called.
     */
    inner class TimeCount(
        var view: TextView,
        var closeView: ImageView,
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            view.visibility = View.INVISIBLE
            cancel!!.visibility = View.VISIBLE
            closeView.visibility = View.VISIBLE
        }

        override fun onTick(millisUntilFinished: Long) {
            view.visibility = View.VISIBLE
            cancel!!.visibility = View.INVISIBLE
            closeView.visibility = View.INVISIBLE
            view.text = (millisUntilFinished / 1000).toString()
        }

    }
}
