/*
 * A screen where the user types feedback and an optional contact and sends them to the backend.
 * The back bar closes it. The submit button runs sendFeedback, which checks the text and the
 * stored user id, disables the button and hands the form to HttpUtils.doFeedback with an OtherBean
 * callback. That callback turns the button back on and shows the server's message. It closes the
 * screen only when code is the string 200.
 */
package com.valrobex.wangzhelibao.ui.activity

import com.feisukj.base.BaseConstant
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.http.HttpUtils
import kotlinx.android.synthetic.main.activity_feedback.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 意见反馈
 */
class FeedbackActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()

        barBack.setOnClickListener {
            finish()
        }

        submit.setOnClickListener {
            sendFeedback()
        }
    }

    /**
     * Empty content is refused before any request. The button stays disabled until the server
     * answers, so one tap sends one feedback.
     */
    private fun sendFeedback() {
        val text = content.text.toString().trim()
        // The text is trimmed first, so input of only whitespace also counts as empty.
        if (text == "") {
            ToastUtil.showToast("请输入反馈内容")
            return
        }
        val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
        // A stored id of 0 is taken to mean no logged-in user, so 0 is never sent to the server.
        if (userId == 0) {
            ToastUtil.showToast("未登录")
            return
        }
        submit.isEnabled = false
        HttpUtils().doFeedback(userId, text, contact.text.toString().trim(), "1", BaseConstant.packageName, "", "",
            object : Callback<OtherBean> {
                override fun onFailure(call: Call<OtherBean>, t: Throwable) {
                    submit.isEnabled = true
                    ToastUtil.showToast("无法连接服务器")
                }

                override fun onResponse(call: Call<OtherBean>, response: Response<OtherBean>) {
                    // The button is turned back on before parsing, so an exception inside the try
                    // still leaves it usable.
                    submit.isEnabled = true
                    try {
                        if (response.body() != null) {
                            ToastUtil.showToast(response.body()?.msg)
                            // OtherBean's code is a String, hence the string compare; any other
                            // code keeps the screen open with the message shown.
                            if (response.body()?.code == "200") {
                                finish()
                            }
                        } else {
                            // With no parsed body, as for a non-2xx status, the raw error text is
                            // shown instead.
                            ToastUtil.showToast(response.errorBody()?.string())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }
}
