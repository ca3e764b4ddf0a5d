package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.valrobex.wangzhelibao.R

class ShareDialog : DialogFragment {
    /**
     * This is null after the no-arg constructor unless it was set; a dialog the system rebuilds
     * that way closes in onCreateView.
     */
    var callback:ShareCallback? = null


    constructor() : super()

    constructor(callback:ShareCallback):this(){
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.ShareDialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Rebuilt by the system without its caller, it has no one to share for, so it closes.
        if (callback == null) { dismissAllowingStateLoss(); return null }
            val mView = LayoutInflater.from(context).inflate(R.layout.dialog_share,container,false)

        mView.findViewById<ImageView>(R.id.barBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        // The shareClick code is 0 for qq and 1 for weChat. The callback runs before the dialog is
        // dismissed.
        mView.findViewById<LinearLayout>(R.id.qq).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                callback!!.shareClick(0)
                dismiss()
            }
        })
        mView.findViewById<LinearLayout>(R.id.weChat).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                callback!!.shareClick(1)
                dismiss()

            }
        })
        return mView
    }

    /**
     * type is 0 for qq or 1 for weChat, as sent by the click handlers above.
     */
    interface ShareCallback {
        fun shareClick(type:Int)
    }
}
