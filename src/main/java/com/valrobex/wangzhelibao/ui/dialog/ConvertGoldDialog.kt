/*
 * A full-screen dialog offers to turn the user's activity points (active) into gold coins and
 * cannot be closed with back or an outside tap. It also shows an ad in frameAd. It runs a
 * three-second countdown that hides the close icon until the countdown ends. The text and the
 * confirm button depend on whether active reaches 10. Confirming sends only user_id to
 * HttpUtils.doLivenessToGold and shows the server's message as a toast. The timer started in
 * onCreateView is cancelled in onDestroyView so it stops touching the views.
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
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.http.HttpUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConvertGoldDialog : DialogFragment {
    var active = 0
    var user_id = 0
    private var timeCount: TimeCount? = null
    constructor()
    /**
     * active and user_id are set only here; the no-arg constructor leaves both at 0, which shows
     * the below-10 text.
     */
    constructor(active: Int, user_id: Int) {
        this.active=active
        this.user_id=user_id
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setStyle has to run before the dialog is created, and onAttach comes before that.
        setStyle(STYLE_NO_FRAME, R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_convert_gold, container, false)
        // Conversion needs active of 10 or more; the flag is fixed when the view is built, so a
        // later change to active has no effect on this dialog.
        var isCanConvert=active>=10
        setCancelable(false);
        // The cast requires the host context to be an Activity.
        AdController.Builder(context as Activity, "exit_page")
            .setContainer(view.findViewById(R.id.frameAd)).create().show();
        // The timer runs for 3000 ms and ticks every 1000 ms; each tick shows the whole seconds
        // left, rounded down by integer division.
        timeCount = TimeCount(
            view.findViewById(R.id.downTime),
            view.findViewById(R.id.close),
            3000,
            1000
        )
        timeCount?.start()
        if(isCanConvert){
            // The offered amount is rounded down to a multiple of 10. For example, active 27 gives
            // 27 - 7 = 20 points, times Constants.LIVENESS_TO_GOLD coins.
            view.findViewById<TextView>(R.id.body).setText("你确定将${active-(active%10)}活跃度兑换${((active-(active%10))*(Constants.LIVENESS_TO_GOLD))}金币吗？");
            view.findViewById<TextView>(R.id.btn_text).setText("确定兑换");

        }else{
            view.findViewById<TextView>(R.id.body).setText("活跃度达到10后才可以兑换金币");
            view.findViewById<TextView>(R.id.btn_text).setText("提升活跃度");
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        //确定兑换
        view.findViewById<LinearLayout>(R.id.yes).setOnClickListener {
            if(isCanConvert) {//执行兑换
                HttpUtils().doLivenessToGold(
                    user_id,
                    object : Callback<OtherBean> {
                        override fun onResponse(
                            call: Call<OtherBean>,
                            response: Response<OtherBean>
                        ) {
                            try {
                                if (response.body() != null) {
                                    ToastUtil.showToast(response.body()?.msg.toString())
                                    // Only code "200" closes the dialog; any other code leaves it
                                    // open with the server's message already shown.
                                    if ("200" == response.body()?.code) {
                                        dismiss()
                                    }
                                } else {
                                    // With no parsed body, the raw error body text is shown
                                    // instead.
                                    ToastUtil.showToast(response.errorBody()?.string().toString())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(call: Call<OtherBean>, t: Throwable) {
                            ToastUtil.showToast("连接服务器失败")
                        }
                    })
            }else{
                // Below 10 points the button only closes the dialog.
                dismiss()
            }
        }
        isCancelable=false
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timeCount?.cancel()
    }

    inner class TimeCount(
        var view: TextView,
        var closeView: ImageView,
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * The close icon stays hidden while seconds are counting down.
         */
        override fun onTick(millisUntilFinished: Long) {
            view.setVisibility(View.VISIBLE)
            closeView.setVisibility(View.INVISIBLE)
            view.setText((millisUntilFinished / 1000).toString())
        }

        /**
         * When the countdown ends, the number hides and the close icon appears, so close becomes
         * usable.
         */
        override fun onFinish() {
            view.setVisibility(View.INVISIBLE)
            closeView.setVisibility(View.VISIBLE)
        }
    }
}
