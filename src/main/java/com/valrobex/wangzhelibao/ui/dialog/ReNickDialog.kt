/*
 * Shows a full-screen dialog where the user types a new nickname and submits it to the server
 * through HttpUtils.doReNick with the stored user id. A reply with code "200" passes the nickname
 * returned by the server to the registered ReNickCallback, then closes the dialog. Every reply
 * that has a body also shows its msg as a toast; a reply without a body shows the error body
 * instead.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.NickBean
import com.valrobex.wangzhelibao.http.HttpUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReNickDialog : DialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    private var callback: ReNickCallback? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_re_nick,container,false)
        val editText = view.findViewById<EditText>(R.id.nick)
        view.findViewById<TextView>(R.id.btn).setOnClickListener {
            // Only space characters are removed, wherever they appear, so " a b " becomes "ab".
            // Input made only of spaces counts as empty and sends no request.
            val nick = editText.text.toString().replace(" ","")
            if (nick != ""){
                HttpUtils().doReNick(SPUtil.getInstance().getInt(Constants.USER_ID),nick,object : Callback<NickBean> {
                    override fun onResponse(call: Call<NickBean>, response: Response<NickBean>) {
                        try {
                            if (response.body() != null) {
                                if (response.body()?.code=="200") {
                                    // Uses the nickname from the response data, not the text the
                                    // user typed.
                                    callback?.ReNickSuccess(response.body()?.data?.user_nick!!)
                                    dismiss()
                                }
                                // Runs for success and non-200 codes alike, so a success also
                                // shows msg.
                                ToastUtil.showToast(response.body()?.msg.toString())
                            }else{
                                ToastUtil.showToast(response.errorBody()?.string().toString())
                            }
                        } catch (e: Exception) {
                            // Any exception while reading the response, including a missing data
                            // nickname, is only logged, and no toast is shown.
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<NickBean>, t: Throwable) {
                        ToastUtil.showToast("修改失败")
                    }
                })
            }else{
                ToastUtil.showToast("昵称不可为空")
            }
        }
        return view
    }

    /**
     * Must be set before a successful reply arrives; without it, a success only dismisses the
     * dialog.
     */
    fun setReNickCallback(reNickCallback:ReNickCallback){
        callback = reNickCallback
    }

    interface ReNickCallback{
        fun ReNickSuccess(newNick:String)
    }

}
