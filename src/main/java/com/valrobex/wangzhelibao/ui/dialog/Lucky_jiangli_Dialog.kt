/*
 * Shows a full-screen, non-cancelable dialog with two tip lines, a quoted body text, an image and
 * an ad container, all set through chained setters before it is shown. onCreateView reads the
 * stored fields once, wires the buttons, and starts a four-second TimeCount that hides the close
 * icon and shows the remaining seconds until it finishes. Only the yes button reports back,
 * through JiangliCallBack.Jixu, before it dismisses. onDestroyView cancels the timer.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.feisukj.ad.manager.AdController
import com.valrobex.wangzhelibao.R

class Lucky_jiangli_Dialog : DialogFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setStyle must run before the dialog is created, which happens after attach, so that the
        // no-title full-screen style applies.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    /**
     * These fields are read only in onCreateView, so setters called after the view exists do not
     * update it. They are plain fields, so they are not restored if the system recreates the
     * fragment.
     */
    private var text1:String=""
    private var text2:String=""
    private var bodyText = ""
    private var bitmap:Bitmap? = null
    private var callback:JiangliCallBack? = null
    private var recallFinish: TimeCount? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_lucky_jiangli,container,false)
        view.findViewById<TextView>(R.id.tip1).text = text1
        view.findViewById<TextView>(R.id.tip2).text = text2
        // The body is wrapped in literal double quotes, so a body of abc is shown as "abc".
        view.findViewById<TextView>(R.id.body_text).text = "\"$bodyText\""

        Glide.with(context as Activity)
            .load(bitmap)
            .into(view.findViewById(R.id.image))

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<LinearLayout>(R.id.yes).setOnClickListener {
            // The callback is optional; if none is set, the button only dismisses.
            callback?.Jixu()
            dismiss()
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        val downTime = view.findViewById<TextView>(R.id.downTime)
        val closeView = view.findViewById<ImageView>(R.id.close)
        // The timer runs 4000 ms with 1000 ms ticks. The close icon stays hidden during the
        // countdown, while cancel and yes can still be used.
        recallFinish = TimeCount(downTime, closeView,4000,1000)
        recallFinish?.start()
        // Back presses and outside taps cannot dismiss the dialog, so its buttons are the only way
        // out.
        isCancelable = false

        AdController.Builder(context as Activity,"exit_page")
            .setContainer(view.findViewById(R.id.frameAd))
            .create()
            .show()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer so its callbacks no longer change views from a destroyed view hierarchy.
        recallFinish?.cancel()
    }

    fun setText1(string: String):Lucky_jiangli_Dialog {
        this.text1 = string
        return this
    }

    fun setText2(string: String):Lucky_jiangli_Dialog {
        this.text2 = string
        return this
    }

    fun setBody(string: String):Lucky_jiangli_Dialog {
        this.bodyText = string
        return this
    }

    fun setBitmap(bitmap: Bitmap): Lucky_jiangli_Dialog {
        this.bitmap = bitmap
        return this
    }

    interface JiangliCallBack{
        fun Jixu()
    }

    fun setCallback(jiangliCallBack:JiangliCallBack): Lucky_jiangli_Dialog {
        this.callback=jiangliCallBack
        return this
    }

    inner class TimeCount : CountDownTimer {
        var view:TextView
        constructor(view:TextView,closeView:ImageView,millisInFuture: Long, countDownInterval: Long):super(millisInFuture,countDownInterval){
            this.view=view
            this.closeView=closeView
        }

        var closeView: ImageView
        override fun onFinish() {
            view.visibility= View.INVISIBLE
            closeView.visibility= View.VISIBLE
        }

        override fun onTick(millisUntilFinished: Long) {
            view.visibility= View.VISIBLE
            closeView.visibility= View.INVISIBLE
            // Integer division truncates, so 2500 ms remaining shows 2.
            view.text = (millisUntilFinished/1000).toString()
        }
    }
}
