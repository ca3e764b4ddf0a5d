/*
 * Shows a looping feed of liveness exchange entries. Each row gives a user nickname, the gold
 * amount and that amount converted to liveness. setList replaces the data and redraws it, and
 * every bound position is folded back into the list with a modulo.
 */
package com.valrobex.wangzhelibao.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.LivenessExchangeBean.Data

class FreeLivenessAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
    private var list: List<Data> = ArrayList<Data>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_liveness_list, parent, false)
        )
    }

    // Endless list: items repeat so the list can scroll without end
    override fun getItemCount(): Int {
        return if (list.size == 0) 0 else Int.MAX_VALUE
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // position % list.size maps the huge positions onto real items; with 3 items, position 7
        // reads index 1. getItemCount returns 0 for an empty list, so this modulo never runs with
        // a zero size.
        holder.setText(R.id.user_name, list[position % list.size].user_nick)
        // Liveness is operate_gold divided by Constants.LIVENESS_TO_GOLD. If that throws, the
        // trace is printed and the row keeps its earlier liveness text, while the gold text below
        // is still set.
        try {
            holder.setText(R.id.user_liveness, (list[position % list.size].operate_gold / Constants.LIVENESS_TO_GOLD).toString() + "活跃度")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.setText(R.id.user_gold, list[position % list.size].operate_gold.toString() + "金币")
    }

    fun setList(list: List<Data>) {
        this.list = list
        notifyDataSetChanged()
    }
}
