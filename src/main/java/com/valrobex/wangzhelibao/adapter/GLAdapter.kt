/*
 * Lists guide articles in rows from item_gl, each showing a cover, title and read count, and
 * reports a tapped article to the ItemCallback given at construction. The first list comes through
 * the constructor, and setData replaces it later. A tap checks the user id stored in SPUtil and
 * then the article id, so the callback only ever receives non-zero ids.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.GlListBean.GlData.GlItem

class GLAdapter(var context: Context, var mList: List<GlItem>, var callback: ItemCallback) : RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * Hold the ids from the last tap that passed the login check. Only the click listener writes
     * them.
     */
    private var userid = 0
    private var gl_id = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gl, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setRadiusImage(R.id.icon, mList[position].cover_img)
        holder.setText(R.id.title_text, mList[position].title)
        // The read count gets a trailing plus, so 120 shows as 阅读次数 120+.
        holder.setText(R.id.body_text, "阅读次数 " + mList[position].read_count.toString() + "+")
        holder.itemView.setOnClickListener {
            // The user id is read at tap time, not bind time, so a login after the list is shown
            // takes effect without rebinding. A value of 0 counts as not logged in.
            val id = SPUtil.getInstance().getInt(Constants.USER_ID)
            if (id == 0) {
                ToastUtil.showToast("未登录")
                return@setOnClickListener
            }
            userid = id
            gl_id = mList[position].article_id
            // An article_id of 0 stops the tap with a toast. By this point userid has already been
            // stored.
            if (gl_id == 0) {
                ToastUtil.showToast("文章出错")
                return@setOnClickListener
            }
            callback.callback(userid, gl_id)
        }
    }

    fun setData(list: List<GlItem>) {
        mList = list
        notifyDataSetChanged()
    }

    interface ItemCallback {
        fun callback(userId: Int, glId: Int)
    }
}
