/*
 * Shows a list of TaskItem rows in a RecyclerView, where an item with id -1 is drawn as a section
 * title and every other item as a task row. getItemViewType picks the layout, onCreateViewHolder
 * inflates it, and onBindViewHolder fills the fields. A tap on a task row passes its id to the
 * optional click callback. setData replaces the list and redraws every row.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.TimeUtils
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.TaskItem

class TaskAdapter(var mContext: Context) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList: List<TaskItem> = ArrayList()
    private var callback: TaskItemClickCallback? = null

    /**
     * Value 2 keeps title rows apart from the default type 0 that the base adapter returns for
     * task rows.
     */
    private val TYPE_TITLE = 2

    override fun getItemViewType(position: Int): Int {
        // The id -1 marks a title row, so a task must never use that id.
        if (mList[position].id == -1) {
            return TYPE_TITLE
        }
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        var view: View
        view = if (viewType == TYPE_TITLE) {
            LayoutInflater.from(mContext)
                .inflate(R.layout.item_me_task_title, parent, false)
        } else LayoutInflater.from(mContext).inflate(R.layout.item_me_task, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_TITLE) {
            holder.setText(R.id.name1, mList[position].name)
        } else {
            // A task row fills more fields than a title row; for example, a show_award of 50 is
            // shown as "+50" followed by the fixed suffix.
            holder.setText(R.id.name1, mList[position].name)
            holder.setText(R.id.describe, mList[position].describe)
            holder.setImage(R.id.icon, mList[position].img_url)
            holder.setText(R.id.show_award, "+" + mList[position].show_award + "金币")
            // The index is the position captured at bind time, and the list is read only when the
            // row is clicked.
            holder.itemView.setOnClickListener { callback?.TaskItemClick(mList[position].id) }
            when (mList[position].id) {
                Constants.TASK_ID_WATCH_VIDEO -> {
                    TimeUtils.IsOneDay(SPUtil.getInstance().getLong(Constants.TASK_DO_SEE_VIDEO), System.currentTimeMillis())
                }
                Constants.TASK_ID_GONG_LUE -> {
                }
                Constants.TASK_ID_JI_KA -> {
                }
                Constants.TASK_ID_LUCKY_DRAW -> {
                    TimeUtils.IsOneDay(SPUtil.getInstance().getLong(Constants.TASK_DO_LUCKY_DRAW), System.currentTimeMillis())
                }
            }
        }
    }

    fun setData(list: List<TaskItem>) {
        // The adapter keeps the given list itself, so later changes to that list show up only
        // after the next notify call.
        mList = list
        notifyDataSetChanged()
    }

    fun setItemClickCallback(taskItemClickCallback: TaskItemClickCallback) {
        // Setting the callback is optional; without it, clicks do nothing because of the safe
        // call.
        this.callback = taskItemClickCallback
    }

    interface TaskItemClickCallback {
        fun TaskItemClick(taskId: Int)
    }


}
