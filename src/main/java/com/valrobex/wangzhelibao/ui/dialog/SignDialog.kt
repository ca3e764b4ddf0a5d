/*
 * Shows the user's sign-in streak and, on tap, signs them in through a network call, then
 * refreshes the display and opens a gold reward dialog. The values passed to the constructor drive
 * onCreateView: they fill the streak text, the button label and the SignView. A tap while already
 * signed only shows a toast and closes. Otherwise the loading dialog, if any, is shown while
 * HttpUtils.doClickSign runs. Its callback updates isSign and signDay in place, adds the reward
 * dialog to the stored fragment manager, saves the signed flag and closes.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.widget.loaddialog.LoadingDialog
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.SignBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.view.SignView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignDialog : DialogFragment {
    /**
     * Captured in onAttach so the layout can be inflated from the attached context.
     */
    private var mContext: Context? = null
    /**
     * Nothing in this class assigns it; every use is null-checked, so when it stays null no
     * progress indicator appears.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * The reward dialog is added to this manager after a successful sign-in, so that dialog does
     * not depend on this one, which dismisses right after.
     */
    var mChildFragmentManager: FragmentManager? = null
    var signDay: Int? = null
    var isSign: Boolean? = null
    /**
     * Entry signDay - 1 of this list is passed to Gold_RewardDialog after signing, so the list
     * must hold at least as many entries as the new streak.
     */
    var list: List<Int>? = null

    constructor() : super()
    /**
     * All four values are required. onCreateView force-unwraps them, so when the no-arg
     * constructor used on recreation leaves them null, it closes the dialog instead.
     */
    constructor(
        fragmentManager: FragmentManager, signDay: Int,
        isSign: Boolean, dayList: List<Int>
    ) : this() {
        this.mChildFragmentManager = fragmentManager
        this.signDay = signDay
        this.isSign = isSign
        this.list = dayList
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Set before the dialog is created so the frameless style and this theme apply to it.
        setStyle(STYLE_NO_FRAME, R.style.FullDialog);

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rebuilt by the system without its caller's values, it has nothing to show, so it closes.
        if (isSign == null) { dismissAllowingStateLoss(); return null }
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sign, container, false)

        val tvSignDay = view.findViewById<TextView>(R.id.tv_sign_day)
        val tvSign = view.findViewById<TextView>(R.id.sign)
        tvSignDay.text = "已连续签到" + signDay + "天"
        tvSign.text = if (isSign!!) "已签到" else "点击签到"
        val signView = view.findViewById<SignView>(R.id.signView)
        // SignView draws from the same three values and is redrawn through setData again after a
        // successful sign-in.
        signView.setData(signDay!!, isSign!!, list!!)

        view.findViewById<TextView>(R.id.sign).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isSign!!) {
                    ToastUtil.showToast("你今天已经签过到了")
                    dismiss()
                } else {
                    if (loadingDialog != null) loadingDialog!!.show()
                    // The user id comes from SPUtil storage. Retrofit delivers this callback on
                    // the main thread on Android, so it may update views directly.
                    HttpUtils().doClickSign(
                        SPUtil.getInstance().getInt(Constants.USER_ID),
                        object : Callback<SignBean> {
                            override fun onResponse(
                                call: Call<SignBean>,
                                response: Response<SignBean>
                            ) {
                                try {
                                    if (response.body() != null) {
                                        // Only code 200 in the body counts as success. Any other
                                        // code shows the body's message, or the text null when it
                                        // has none, and then closes.
                                        if (response.body() != null && response.body()!!
                                                .code == 200
                                        ) {

                                            tvSign.text = "已签到"
                                            isSign = true
                                            // Example: a streak of 2 becomes 3, the label reads
                                            // 已连续签到3天 and the reward uses list[2].
                                            signDay = signDay!! + 1
                                            signView.setData(
                                                signDay!!,
                                                isSign!!,
                                                list!!
                                            )
                                            tvSignDay.text = "已连续签到${signDay}天"
                                            if (loadingDialog != null) loadingDialog!!.dismiss()
                                            // commitAllowingStateLoss is used because the response
                                            // can arrive after the host has saved its state, where
                                            // a plain commit would throw.
                                            mChildFragmentManager!!.beginTransaction()
                                                .add(Gold_RewardDialog(list!![signDay!! - 1]), null)
                                                .commitAllowingStateLoss()
                                            SPUtil.getInstance().putBoolean(Constants.USER_IS_SIGN, true)
                                            dismiss()
                                        } else {
                                            if (loadingDialog != null) loadingDialog!!.dismiss()
                                            ToastUtil.showToast(response.body()?.msg ?: null.toString())
                                            dismiss()
                                        }
                                    } else {
                                        // When there is no parsed body, the error body text is
                                        // shown as a toast, and unlike the other outcomes the
                                        // dialog stays open.
                                        if (loadingDialog != null) loadingDialog!!.dismiss()
                                        val body: ResponseBody? = response.errorBody()
                                        ToastUtil.showToast(body?.string().toString())
                                    }
                                } catch (e: Exception) {
                                    // Any exception thrown while handling the response, including
                                    // a failed list lookup, ends here with a failure toast.
                                    e.printStackTrace()
                                    ToastUtil.showToast("签到失败")
                                }


                            }

                            override fun onFailure(
                                call: Call<SignBean>,
                                t: Throwable
                            ) {

                                // On a network failure the loading dialog is hidden and a toast is
                                // shown, while the dialog itself stays open.
                                if (loadingDialog != null) loadingDialog!!.dismiss()
                                ToastUtil.showToast("无法连接服务器")
                            }


                        })

                }
            }
        }
        )
        // Tapping this view closes the dialog without signing in.
        view.findViewById<View>(R.id.view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        return view
    }
}
