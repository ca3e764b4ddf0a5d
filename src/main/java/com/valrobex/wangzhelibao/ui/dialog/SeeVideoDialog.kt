/*
 * Shows a full-screen dialog with a gold amount, loads an ad into its frame and runs a four-second
 * countdown that hides the close icon until it ends. onCreateView builds the view, starts the ad
 * and starts the TimeCount timer. TimeCount swaps visibility between the countdown text and the
 * close icon, and onDestroyView cancels it.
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
import com.valrobex.wangzhelibao.R

class SeeVideoDialog : DialogFragment {
    /**
     * Set only by the one-arg constructor; when the no-arg constructor is used it stays null and
     * the label shows the text "null".
     */
    var gold_num:Int? = null
    private var timeCount: TimeCount? = null

    constructor() : super()
constructor(gold_num: Int):this(){
    this.gold_num = gold_num
}

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Called here so the style is in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog);
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_see_video,container,false)
 val gold_num_ = view.findViewById<TextView>(R.id.gold_num)
        gold_num_.text = gold_num.toString()
        // With cancel turned off, back presses and outside taps do nothing; only the two click
        // handlers below dismiss it.
        isCancelable = false

        view.findViewById<ImageView>(R.id.close).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view.findViewById<LinearLayout>(R.id.seeVideo_).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // The cast requires the host context to be an Activity.
        val adController = AdController.Builder(context as Activity, "exit_page")
            .setContainer(view.findViewById<FrameLayout>(R.id.frameAd))
            .create()
        adController.show()
        val tv = view.findViewById<TextView>(R.id.downTime)
        val im = view.findViewById<ImageView>(R.id.close)
        // Runs 4000 ms in 1000 ms steps; with 2600 ms left, onTick shows 2600 / 1000 = 2.
        timeCount = TimeCount(tv,im,4000L,1000L)
        timeCount?.start()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks from touching the views of a destroyed view.
        timeCount?.cancel()
    }



    inner class TimeCount(
        var view: TextView,var closeView :ImageView,
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            view.visibility = View.INVISIBLE
            closeView.visibility = View.VISIBLE
        }

        override fun onTick(millisUntilFinished: Long) {
            view.visibility = View.VISIBLE
            closeView.visibility = View.INVISIBLE
            view.text = (millisUntilFinished / 1000).toString()
        }


    }


}
