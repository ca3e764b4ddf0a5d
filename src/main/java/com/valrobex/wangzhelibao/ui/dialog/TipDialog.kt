/*
 * Shows a full-screen tip with a title, a message and a close icon. setTitle and setMsg store text
 * and return the same dialog for chaining, and onCreateView copies that text into the views once.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valrobex.wangzhelibao.R

class TipDialog :DialogFragment(){

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog);

    }

   /**
    * These are plain fields rather than arguments, so a dialog the system recreates shows these
    * initial values instead of what the setters stored.
    */
   private var title_text:String = ""
   private var msg_text:String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tip,container,false)
       val title = view.findViewById<TextView>(R.id.title_text)
       val msg = view.findViewById<TextView>(R.id.msg)

        view.findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }

        })
        title.text = title_text
        msg.text = msg_text
         return view
    }

    /**
     * Must be called before the view is created; later calls do not reach the TextView already
     * shown.
     */
    fun setTitle(title:String) : TipDialog {
        this.title_text = title
        return this
    }

    fun setMsg(msg:String):TipDialog{
        this.msg_text = msg
        return this
    }

}
