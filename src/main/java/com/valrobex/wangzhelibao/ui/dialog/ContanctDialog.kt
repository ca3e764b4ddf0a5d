/*
 * Shows a stored title and message with one button that closes the dialog, in a frameless dialog
 * that back and outside touches cannot cancel. setTitle and setMsg only store strings, and
 * onCreateView reads them when it builds the view. So they must be called before the dialog is
 * shown, and an unset value stays empty.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.valrobex.wangzhelibao.R

class ContanctDialog : DialogFragment() {
    /**
     * Neither this nor msg is saved to arguments or state, so a recreated dialog shows empty text.
     */
    private var title: String = ""
    private var msg: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_FRAME, R.style.FullDialog) // 设置Dialog应用自定义dialog样式
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.dialog_contanct, container, false)
        val tv_title = view.findViewById<TextView>(R.id.title_text)
        tv_title.text = title
        val tv_msg = view.findViewById<TextView>(R.id.msg)
        tv_msg.text = msg
        view.findViewById<TextView>(R.id.btn).setOnClickListener { dismiss() }
        isCancelable = false
        return view
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMsg(msg: String) {
        this.msg = msg
    }
}
