/*
 * Binds a phone number to the stored user id in two requests: one sends a code, and the second
 * submits that code to bind. Both clicks first check the phone with RegularUtils. The send-code
 * call shows loadingDialog until it gets a reply, and on code "200" it starts TimeCount, which
 * locks and relabels the getCode button for a minute. A successful bind opens Gold_RewardDialog
 * when the reply carries a gold amount, then closes this dialog. Server messages and error bodies
 * are shown as toasts, and onDestroyView cancels the timer.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.feisukj.base.util.RegularUtils
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.widget.loaddialog.LoadingDialog
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.BindingBean
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.http.HttpUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindingMobileDialog : DialogFragment() {
    var loadingDialog: LoadingDialog? = null
    private var getCode: TextView? = null
    /**
     * Holds the running countdown so onDestroyView can cancel it; each successful code request
     * replaces it with a new one.
     */
    private var timeCount: TimeCount? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog) // 设置Dialog应用自定义dialog样式
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_binding_mobile, container, false)
        val phoneNum = view.findViewById<EditText>(R.id.phone_num)
        // The cast needs the fragment's context to be an Activity, because LoadingDialog is built
        // with an Activity.
        loadingDialog = LoadingDialog(context as Activity)
        getCode = view.findViewById(R.id.getCode)
        getCode?.setOnClickListener(View.OnClickListener {
            val phone: String = phoneNum.text.toString()
            if (!RegularUtils.validatePhoneNumber(phone)) {
                ToastUtil.showToast("手机号格式错误")
                return@OnClickListener
            }
            if (loadingDialog != null) loadingDialog!!.show()
            HttpUtils().doSendCode(SPUtil.getInstance().getInt(Constants.USER_ID), phone,
                object : Callback<OtherBean> {
                    override fun onResponse(
                        call: Call<OtherBean>,
                        response: Response<OtherBean>,
                    ) {
                        // The try keeps a failed errorBody read or toast inside this callback, and
                        // the catch still closes the loading dialog.
                        try {
                            if (loadingDialog != null) loadingDialog!!.dismiss()
                            if (response.body() != null) {
                                if (response.body()?.code == "200") {
                                    // Counts 60000 ms and ticks about every 990 ms; each tick
                                    // shows whole seconds left, so 45500 ms left shows "45s".
                                    timeCount = TimeCount(1000 * 60L, 1000 - 10L)
                                    timeCount?.start()
                                }
                                // The message is shown whether or not the code was "200", so a
                                // rejection reason from the server also reaches the user.
                                ToastUtil.showToast(response.body()?.msg.toString())
                            } else {
                                ToastUtil.showToast(response.errorBody()?.string().toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (loadingDialog != null) loadingDialog!!.dismiss()
                        }
                    }

                    override fun onFailure(call: Call<OtherBean>, throwable: Throwable) {
                        if (loadingDialog != null) loadingDialog!!.dismiss()
                        ToastUtil.showToast("获取验证码失败")
                    }
                })
        })
        view.findViewById<TextView>(R.id.bindingBtn).setOnClickListener {
            val phone = phoneNum.text.toString()
            // The code field is read from the current view at click time rather than captured in
            // onCreateView like phoneNum.
            val code = requireView().findViewById<EditText>(R.id.code_num).text.toString()
            if (!RegularUtils.validatePhoneNumber(phone)) {
                ToastUtil.showToast("手机号格式错误")
                return@setOnClickListener
            }
            // Only the length is checked here, so "123" is rejected but any code of four or more
            // characters goes to the server.
            if (code.length < 4) {
                ToastUtil.showToast("验证码错误")
                return@setOnClickListener
            }
            val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
            // A stored id of 0 counts as no user, and the click does nothing without any message.
            if (userId == 0) return@setOnClickListener
            HttpUtils().doBindMobile(
                userId,
                phone,
                code,
                object : Callback<BindingBean> {
                    override fun onResponse(
                        call: Call<BindingBean>,
                        response: Response<BindingBean>,
                    ) {
                        try {
                            if (response.body() != null) {
                                if (response.body()?.code == "200") {
                                    // commitAllowingStateLoss does not throw if the response
                                    // arrives after the host saved its state. The reward dialog is
                                    // added, when the reply names the gold and this dialog is still
                                    // attached, before this dialog is dismissed.
                                    val gold = response.body()!!.data?.goldcoin
                                    if (gold != null) fragmentManager?.beginTransaction()
                                        ?.add(Gold_RewardDialog(gold),
                                            null)?.commitAllowingStateLoss()
                                    // The dialog closes only on "200"; for other codes it stays
                                    // open so the user can fix the input and try again.
                                    dismiss()
                                }
                                ToastUtil.showToast(response.body()?.msg.toString())
                            } else {
                                ToastUtil.showToast(response.errorBody()?.string().toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<BindingBean>, throwable: Throwable) {
                        ToastUtil.showToast("连接服务器出错")
                    }
                }
            )
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops onTick and onFinish from writing to getCode after the view is gone; timeCount is
        // still null if no code was sent.
        timeCount?.cancel()
    }

    /**
     * Declared inner so the ticks can update this dialog's getCode button.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() { //计时完毕时触发
            if (getCode != null) {
                getCode?.text = "重新获取"
                getCode?.isClickable = true
            }
        }

        override fun onTick(millisUntilFinished: Long) { //计时过程显示
            if (getCode != null) {
                // Keeps the button unclickable for the whole countdown, so no second code can be
                // requested until onFinish re-enables it.
                getCode?.isClickable = false
                getCode?.text = (millisUntilFinished / 1000).toString() + "s"
            }
        }
    }

}
