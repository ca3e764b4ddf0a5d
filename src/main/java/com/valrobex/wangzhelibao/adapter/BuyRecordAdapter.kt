/*
 * Shows purchase records in RecyclerView rows built from item_main_goods. setData swaps in the
 * whole list and redraws every row. onBindViewHolder fills in the image, name, price and time from
 * the ItemBean at that position and gives each row its own click action.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.BuyRecordBean.DataBean.ItemBean
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity

class BuyRecordAdapter(var mContext: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList: List<ItemBean> = ArrayList<ItemBean>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_main_goods, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // INVISIBLE hides the tip view from the shared goods layout but, unlike GONE, still keeps
        // its space in the layout.
        holder.getView<View>(R.id.tip).visibility = View.INVISIBLE
        holder.setRadiusImage(R.id.image, mList[position].commodity_img)
        holder.setText(R.id.name1, mList[position].commodity_name)
        holder.setText(R.id.gold, mList[position].buy_price.toString() + "金币")
        // Keeps only the text before the first space of create_time, so a value "A B" shows as
        // "时间：A".
        holder.setText(R.id.count, "时间：" + mList[position].create_time.substring(0, mList[position].create_time.indexOf(" ")))
        // Only commodity_id 103 opens ReadingActivity with Constants.URL as its URL extra, and
        // every other record shows a toast. Both branches set a listener, so a recycled row never
        // keeps the action of its previous record.
        if (mList[position].commodity_id == 103) {
            holder.itemView.setOnClickListener {
                val mIntent = Intent(mContext, ReadingActivity::class.java)
                mIntent.putExtra(ReadingActivity.URL, Constants.URL)
                mContext.startActivity(mIntent)
            }
        } else {
            holder.itemView.setOnClickListener { ToastUtil.showToast("请联系客服") }
        }
    }

    fun setData(list: List<ItemBean>) {
        mList = list
        notifyDataSetChanged()
    }
}
