/*
 * Lists contact entries in rows from item_contact and passes the entry of a tapped button to a
 * registered callback. setData replaces the list and redraws it. onBindViewHolder styles each row
 * by the entry's id: id 1 is a blue row with only a name, and ids 2 and 3 are orange or red rows
 * with number and time. setCallBack may be called before or after binding, because the button
 * listener reads the callback only when it is clicked.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.ContactBean.ContactItemBean

class ContactAdapter(var mContext: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setData is called.
     */
    private var mList: List<ContactItemBean> = ArrayList<ContactItemBean>()
    private var callback: ItemClickCallback? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_contact, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.name1, mList[position].name)
        // Ids other than 1 to 3 set no background or texts, so a recycled view shows what its
        // previous row set. Number and time show unless the row is id 1.
        holder.getView<View>(R.id.number).visibility = View.VISIBLE
        holder.getView<View>(R.id.time).visibility = View.VISIBLE
        // Example: id 2 gives an orange background, fills number and time, and labels the button
        // 复制. Id 3 differs only in its red background.
        when (mList[position].id) {
            1 -> {
                holder.itemView.setBackgroundResource(R.drawable.shape_contact_blue)
                holder.getView<View>(R.id.number).visibility = View.GONE
                holder.getView<View>(R.id.time).visibility = View.GONE
                holder.setText(R.id.btn, "立即联系")
            }
            2 -> {
                holder.itemView.setBackgroundResource(R.drawable.shape_contact_orange)
                holder.setText(R.id.number, mList[position].number)
                holder.setText(R.id.time, mList[position].time)
                holder.setText(R.id.btn, "复制")
            }
            3 -> {
                holder.itemView.setBackgroundResource(R.drawable.shape_contact_red)
                holder.setText(R.id.number, mList[position].number)
                holder.setText(R.id.time, mList[position].time)
                holder.setText(R.id.btn, "复制")
            }
        }
        // The lambda captures the position from bind time. If no callback has been set, a tap does
        // nothing.
        holder.getView<View>(R.id.btn).setOnClickListener {
            if (callback != null) {
                callback!!.click(mList[position])
            }
        }
    }

    fun setData(list: List<ContactItemBean>) {
        mList = list
        notifyDataSetChanged()
    }

    fun setCallBack(itemClickCallback: ItemClickCallback) {
        callback = itemClickCallback
    }

    /**
     * Receives the whole ContactItemBean of the row whose button was tapped.
     */
    interface ItemClickCallback {
        fun click(bean: ContactItemBean)
    }
}
