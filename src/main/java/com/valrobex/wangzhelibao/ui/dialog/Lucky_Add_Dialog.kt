/*
 * Asks the user to watch a full-screen video to refill wheel draws, and shows a banner ad plus a
 * countdown before the dialog can be closed. Choosing yes starts the video with this dialog as the
 * ad callback, then dismisses it. The ad later reports through close or error, which forward to
 * the AddCallback supplied at construction. TimeCount hides the close and cancel controls for the
 * first four seconds and is cancelled together with the view.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.app.Activity
import android.content.Context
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
import com.valrobex.wangzhelibao.R
import com.umeng.analytics.MobclickAgent

/**
 * 幸运转盘增加次数
 */
class Lucky_Add_Dialog : DialogFragment, AdController.JILICallback {
    private var close: ImageView? = null
    private var downTime: TextView? = null
    private var yes: LinearLayout? = null
    private var cancel: TextView? = null
    var callback: AddCallback? = null
    private var timeCount: TimeCount? = null

    constructor() : super()
    /**
     * The callback is null after recreation through the no-arg constructor; onCreateView then
     * closes the dialog, so close() and error() are never reached without it.
     */
    constructor(callback: AddCallback) : super() {
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Rebuilt by the system without its caller, it could grant the draws to no one, so it closes.
        if (callback == null) { dismissAllowingStateLoss(); return null }
        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gl, container, false)
        close = view.findViewById(R.id.close)
        downTime = view.findViewById(R.id.downTime)
        yes = view.findViewById(R.id.yes)
        cancel = view.findViewById(R.id.cancel)
        view.findViewById<TextView>(R.id.title_text).setText("您的抽奖次数不足，是否通过观看视频增加次数？")
        // Counts down 4000 ms in 1000 ms ticks; the close and cancel controls stay hidden until
        // onFinish.
        timeCount = TimeCount(downTime!!, close!!, 4000, 1000)
        timeCount?.start()
        // Back presses and outside taps cannot close it, so the countdown must finish before close
        // or cancel can be used.
        isCancelable = false
        close!!.setOnClickListener { dismiss() }
        cancel!!.setOnClickListener { dismiss() }
        yes!!.setOnClickListener {
            MobclickAgent.onEvent(context, "20001_luck_draw_watch_video_get_count")
            val activity = context as Activity
            // Passing this means close or error run later, after dismiss; they use only callback,
            // not the views.
            AdController.Builder(activity, "makegoldcoin_page").create().showFullVideo(this)
            dismiss()
        }
        val activity = context as Activity
        val builder: AdController.Builder = AdController.Builder(activity, "exit_page")
        builder.setContainer(view.findViewById(R.id.frameAd))
            .create().show()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops ticks from touching the views of a destroyed layout.
        timeCount?.cancel()
    }

    inner class TimeCount(var view: TextView, var closeView: ImageView, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            view.visibility = View.VISIBLE
            cancel!!.visibility = View.INVISIBLE
            closeView.visibility = View.INVISIBLE
            // Shows whole seconds by integer division, so 3999 ms left shows 3.
            view.setText((millisUntilFinished / 1000).toString())
        }

        override fun onFinish() {
            view.visibility = View.INVISIBLE
            cancel!!.visibility = View.VISIBLE
            closeView.visibility = View.VISIBLE
        }
    }

    /**
     * Implemented by the wheel dialog: addCallback grants draws, noWatch reports an unfinished
     * video, and adError handles an ad failure.
     */
    interface AddCallback{
        fun addCallback()
        fun noWatch()
        fun adError()
    }

    /**
     * watched tells whether the video was played to the end, and only then are draws granted.
     */
    override fun close(watched: Boolean) {
        if(watched){
            MobclickAgent.onEvent(context, "20004_video_advertising_play_successfully")
            callback!!.addCallback()
        }else{
            callback!!.noWatch()
        }
    }

    override fun error() {
        callback!!.adError()
    }

    override fun success() {

    }
}
