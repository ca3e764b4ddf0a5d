// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.baseclass

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.feisukj.base.util.DensityUtil

class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        return view as T
    }

    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setImage(id: Int, url: String?) {
        Glide.with(itemView).load(url).into(getView<ImageView>(id))
    }

    fun setRadiusImage(id: Int, url: String?) {
        Glide.with(itemView).load(url)
            .transform(CenterCrop(), RoundedCorners(DensityUtil.dipTopxAsInt(8f)))
            .into(getView<ImageView>(id))
    }
}
