/*
 * Shows a full-screen, non-cancelable notice with a title, a body, and one of three action buttons
 * chosen by flag, plus an ad container. A four-second countdown hides the close icon and the
 * cancel text until it finishes. The NO_GOLD button starts a full-screen video through
 * AdController, with this dialog as its JILICallback. close(watched) then either reports the
 * viewing to the server through doSeeVideo or shows a TipDialog, and error() opens an
 * AdVideoDialog whose result is routed back into close. Reward and tip dialogs are added as
 * children of this fragment.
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
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RushDialog : DialogFragment, AdController.JILICallback {
    var title: String? = null
    var body: String? = null
    var flag:Int?=null
    private var cancel : TextView? = null
    private var recallFinish: TimeCount? = null

    /**
     * These are values for flag; each one selects which single action button onCreateView makes
     * visible.
     */
    companion object{
        val NO_GOLD = 111
        val NO_LIVENESS = 222
        val FAIL = 333

    }

    /**
     * Only this constructor sets title, body and flag. The empty one leaves them null, and a
     * fragment rebuilt by the system uses the empty one.
     */
    constructor(title:String, body:String, flag:Int) : this() {
        this.title = title
        this.body = body
        this.flag = flag
    }

    constructor() {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rush,container,false)

        // Kept in a field so TimeCount can hide and show it; it is assigned before the timer
        // starts.
        cancel = view.findViewById<TextView>(R.id.cancel)

        // A null or unknown flag matches no branch, so all three buttons keep their layout
        // visibility.
        when(flag){
            NO_GOLD->{
                view.findViewById<LinearLayout>(R.id.no_gold_btn).visibility= View.VISIBLE
                view.findViewById<LinearLayout>(R.id.no_liveness_btn).visibility= View.INVISIBLE
                view.findViewById<LinearLayout>(R.id.fanbei_btn).visibility= View.INVISIBLE
            }
            NO_LIVENESS->{
                view.findViewById<LinearLayout>(R.id.no_gold_btn).visibility= View.INVISIBLE
                view.findViewById<LinearLayout>(R.id.no_liveness_btn).visibility= View.VISIBLE
                view.findViewById<LinearLayout>(R.id.fanbei_btn).visibility= View.INVISIBLE
            }
            FAIL->{
                view.findViewById<LinearLayout>(R.id.no_gold_btn).visibility= View.INVISIBLE
                view.findViewById<LinearLayout>(R.id.no_liveness_btn).visibility= View.INVISIBLE
                view.findViewById<LinearLayout>(R.id.fanbei_btn).visibility= View.VISIBLE
            }
        }

        isCancelable = false

        view.findViewById<TextView>(R.id.title_text).text =title
        view.findViewById<TextView>(R.id.body_text).text =body

        view.findViewById<LinearLayout>(R.id.no_gold_btn).setOnClickListener {
            // Passes this dialog as the callback, so the video result arrives in success, close or
            // error.
            AdController.Builder(context as Activity,"makegoldcoin_page").create().showFullVideo(this)
        }
        view.findViewById<LinearLayout>(R.id.no_liveness_btn).setOnClickListener {
            dismiss()
        }
        view.findViewById<LinearLayout>(R.id.fanbei_btn).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        AdController.Builder(context as Activity,"exit_page")
            .setContainer(view.findViewById(R.id.frameAd))
            .create()
            .show()

        val downTime = view.findViewById<TextView>(R.id.downTime)
        val closeView = view.findViewById<ImageView>(R.id.close)
        // The timer runs 4000 ms with 1000 ms ticks. Until onFinish, both the close icon and the
        // cancel text are invisible, so only the action buttons respond.
        recallFinish = TimeCount(downTime, closeView,4000,1000)
        recallFinish?.start()
        isCancelable = false
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recallFinish?.cancel()
    }

    override fun success() {
    }

    override fun close(watched: Boolean) {
        if (watched){
            //观看完成
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            // A stored user id of 0 is treated as not logged in, and no request is made.
            if (userId == 0){
                ToastUtil.showToast("未登录")
                return
            }

            HttpUtils().doSeeVideo(userId, object : Callback<SeeVideoBean> {
                override fun onResponse(call: Call<SeeVideoBean>, response: Response<SeeVideoBean>) {
                    try {
                        if (response.body() != null) {
                            // Only code "200" gives a reward. Other codes and a null body show
                            // nothing, and exceptions such as a missing goldcoin are only logged.
                            if (response.body()?.code=="200") {
                                // Records when the video task was last done, in milliseconds since
                                // the epoch, before showing the gold earned.
                                SPUtil.getInstance().putLong(Constants.TASK_DO_SEE_VIDEO,System.currentTimeMillis())
                                SeeVideoDialog(response.body()?.data?.goldcoin!!).show(childFragmentManager,"")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                    // Adds the tip only while the fragment is attached, because
                    // childFragmentManager throws otherwise. commitAllowingStateLoss lets the
                    // commit go through even after state has been saved.
                    if (isAdded) childFragmentManager.beginTransaction()
                        .add(TipDialog().setTitle("温馨提示").setMsg("因连接服务器失败，未能获得金币奖励"),null)
                        .commitAllowingStateLoss()
                }
            })

        }else{
            // Reached when the video was closed early; no server call is made.
            childFragmentManager.beginTransaction()
                .add(TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"),null)
                .commitAllowingStateLoss()
        }
    }

    override fun error() {
        // Falls back to an AdVideoDialog. Its typeCode result is fed into close, so both paths
        // share the same reward and tip handling.
        childFragmentManager.beginTransaction()
            .add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
                override fun typeCode(watched: Boolean) {
                    this@RushDialog.close(watched)
                }
            }),null)
            .commitAllowingStateLoss()
    }



    inner class TimeCount : CountDownTimer {
        var view:TextView
        constructor(view:TextView, closeView:ImageView, millisInFuture: Long, countDownInterval: Long):super(millisInFuture,countDownInterval){
            this.view=view
            this.closeView=closeView
        }

        var closeView: ImageView
        override fun onFinish() {
            view.visibility= View.INVISIBLE
            closeView.visibility= View.VISIBLE
            cancel?.visibility= View.VISIBLE
        }

        override fun onTick(millisUntilFinished: Long) {
            view.visibility= View.VISIBLE
            closeView.visibility= View.INVISIBLE
            cancel?.visibility= View.INVISIBLE
            // Integer division truncates, so 1800 ms remaining shows 1.
            view.text = (millisUntilFinished/1000).toString()
        }
    }
}
