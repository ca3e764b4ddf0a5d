/*
 * Lists search results in the ordinary goods row layout that MainItemAdapter also uses, marking
 * each with a red or yellow button from the cached gold balance in SPUtil. A tap checks the login,
 * fetches the current balance through HttpUtils.doNowHave while a shared LoadingDialog shows,
 * saves the gold and active counts, and tells the ExchangeCallback borrowed from MainItemAdapter
 * whether the tapped item is affordable. Unlike MainItemAdapter, it never calls itemClick.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.widget.loaddialog.LoadingDialog
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.bean.SearchListItem
import com.valrobex.wangzhelibao.http.HttpUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchAdapter(var context: Context, var mList: List<SearchListItem>):
    RecyclerView.Adapter<RecyclerViewHolder>() {
    var loadingDialog: LoadingDialog = LoadingDialog(context)

    /**
     * Typed as MainItemAdapter's interface so one listener can serve both lists; while it is null,
     * a tap still refreshes the stored balance but reports nothing.
     */
    var exchangeCallback: MainItemAdapter.ExchangeCallback? = null



    /**
     * With no getItemViewType override, every row gets item_main_goods.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        var holder: RecyclerViewHolder =  RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_main_goods,parent,false))

        return holder
    }

    override fun getItemCount(): Int {
        return  mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setRadiusImage(R.id.image,mList[position].img_url)
        holder.setText(R.id.name,mList[position].name)
        holder.setText(R.id.gold,mList[position].original_price.toString() + "金币")
        holder.setText(R.id.count,"已兑"+mList[position].count.toString()+"+")
        // Decided from the stored balance at bind time; a price equal to the balance, e.g. 50
        // against 50, counts as affordable.
        var gold_num = SPUtil.getInstance().getInt(Constants.USER_GOLD_NUM)
        if (gold_num >= mList[position].original_price){
            var view = (holder.getView(R.id.tip) as TextView)
            view.text = "立即兑换"
            view.setBackgroundResource(R.drawable.shape_red_bg)
        }else{
            var view = (holder.getView(R.id.tip) as TextView)
            view.text = "获取金币"
            view.setBackgroundResource(R.drawable.shape_yellow_bg)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                var httpUtils = HttpUtils()
                var userId = SPUtil.getInstance().getInt(Constants.USER_ID)
                // 0 means no stored user: the toast shows and the method returns before the dialog
                // appears.
                if (userId == 0){
                    ToastUtil.showToast("未登录")
                    return
                }
                loadingDialog.show()
                // Looked up at tap time with the position fixed when this row was bound.
                val item = mList[position]
                httpUtils.doNowHave(userId,object : Callback<NowHaveBean> {
                    override fun onResponse(
                        call: Call<NowHaveBean>,
                        response: Response<NowHaveBean>
                    ) {
                        try {
                            // Closed first, so both the normal paths and the catch below leave the
                            // dialog dismissed.
                            loadingDialog.dismiss()
                            // Retrofit gives a null body for a non-2xx status, and then the error
                            // body's text is toasted; a reply whose code field is not 200 only
                            // closes the dialog.
                            if (response.body()!=null){
                                if (response.body()?.code==200){
                                    var gold_num = response.body()?.data?.usable_goldcoin
                                    // A null data object or field throws at the !! and lands in
                                    // the catch with the server-error toast; gold is saved before
                                    // the active count is read.
                                    SPUtil.getInstance().putInt(
                                        Constants.USER_GOLD_NUM,
                                        response.body()?.data?.usable_goldcoin!!
                                    )
                                    SPUtil.getInstance().putInt(
                                        Constants.USER_LIVENESS_NUM,
                                        response.body()?.data?.usable_active!!
                                    )
                                    // The fetched balance decides which callback runs, for the item
                                    // that was tapped, even if the list was replaced meanwhile.
                                    if (gold_num!! >= item.original_price){
                                        exchangeCallback?.canExchange(true,userId,item.id,item.name)
                                    }else{
                                        exchangeCallback?.notCanExchange(false,userId,item.id,item.name)
                                    }
                                }
                            }else{
                                var s = response.errorBody()
                                ToastUtil.showToast(s?.string().toString())
                            }

                        }catch (e:Exception){
                            loadingDialog.dismiss()
                            e.printStackTrace()
                            ToastUtil.showToast("服务器出错")
                        }

                    }

                    // Reached on connection or response-processing failures, with no call to the
                    // listener.
                    override fun onFailure(call: Call<NowHaveBean>, t: Throwable) {
                        loadingDialog.dismiss()
                        ToastUtil.showToast("连接服务器失败")
                    }

                })
            }
        })


    }


    /**
     * Stores the given list reference and redraws all rows, so each button is recomputed from the
     * current stored balance.
     */
    fun setData(list: List<SearchListItem>) {//数据的绑定
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Replaces any earlier listener, the same as setting exchangeCallback directly.
     */
    fun setCallback(exchangeCallback: MainItemAdapter.ExchangeCallback){
        this.exchangeCallback = exchangeCallback
    }

}
