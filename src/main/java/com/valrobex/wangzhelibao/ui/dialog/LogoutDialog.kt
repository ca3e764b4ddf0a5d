/*
 * Asks the user to confirm logging out, then sends the logout request for the user id stored in
 * SPUtil. The no button just closes the dialog. The yes button checks that an id is stored, calls
 * doLogout and reports the result in toasts. The dialog closes only when the server answers with
 * code 200.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.http.HttpUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogoutDialog : DialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_logout, container, false)
        val no = v.findViewById<TextView>(R.id.no)
        no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        val logout = v.findViewById<TextView>(R.id.yes)
        logout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An id of 0 means no login is stored, so a toast is shown and nothing is sent.
                val userId = SPUtil.getInstance().getInt(Constants.USER_ID)
                if (userId == 0) {
                    ToastUtil.showToast("未登录")
                    return
                }
                HttpUtils().doLogout(userId, object : Callback<OtherBean> {
                    override fun onFailure(call: Call<OtherBean>, t: Throwable) {
                        // A failed connection leaves the dialog open, so the user can try again.
                        ToastUtil.showToast("连接服务器失败")
                    }

                    override fun onResponse(call: Call<OtherBean>, response: Response<OtherBean>) {
                        // The try block also covers reading the error body, whose string() can
                        // throw an IOException.
                        try {
                            // With a body, its msg is shown whatever the code, after the dismiss
                            // on 200; with no body, the error body text is shown instead.
                            if (response.body() != null) {
                                if (response.body()?.code.equals("200")) {
                                    dismiss()
                                }
                                ToastUtil.showToast(response.body()?.msg.toString())
                            } else ToastUtil.showToast(response.errorBody()?.string().toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        return v
    }

}
