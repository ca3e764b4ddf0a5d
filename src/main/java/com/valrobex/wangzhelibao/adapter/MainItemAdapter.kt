/*
 * Shows goods in a RecyclerView with two row kinds: rows whose isRushBuy is 1 use the rush layout
 * and open RushActivity on tap, and the rest show price, exchange count and a button styled by
 * comparing the cached gold balance with the original price. Tapping an ordinary row asks the
 * server for the user's current balance through HttpUtils.doNowHave, stores the fetched gold and
 * active counts in SPUtil, then reports through ExchangeCallback whether the tapped item is
 * affordable. One LoadingDialog is shown before each request and dismissed on every response or
 * failure path. setData swaps the list and redraws everything.
 */
package com.valrobex.wangzhelibao.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.feisukj.base.widget.loaddialog.LoadingDialog
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.GoodsListItem
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.RushActivity
import com.umeng.analytics.MobclickAgent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainItemAdapter(var context: Context, var mList: List<GoodsListItem>):
    RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * A single dialog for the whole adapter, built from the constructor context and shared by
     * every tap.
     */
    var loadingDialog: LoadingDialog = LoadingDialog(context)

    /**
     * View type for rush rows; it only has to differ from the default 0 that super returns, and
     * both onCreateViewHolder and onBindViewHolder test against it.
     */
    val IS_RUSH:Int = 999

    var exchangeCallback: ExchangeCallback? = null

    /**
     * Receives the result of the balance check; the adapters here pass true to canExchange and
     * false to notCanExchange, with the stored user id and the tapped item's id and name.
     */
    interface ExchangeCallback{
        fun canExchange(isCanExchange : Boolean, user_id: Int?, commodity_id: Int?, commodity_name:String?)
        fun notCanExchange(isCanExchange : Boolean,user_id: Int?, commodity_id: Int?, commodity_name: String?)

        fun itemClick()
    }


    /**
     * Only isRushBuy equal to 1 selects the rush type; 0 or any other value, e.g. 2, falls back to
     * the default type and an ordinary goods row.
     */
    override fun getItemViewType(position: Int): Int {
        val isRush = mList[position].isRushBuy
        return  when (isRush) {
            1 -> IS_RUSH
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val holder: RecyclerViewHolder = when(viewType ){
             IS_RUSH -> {
                 val view = LayoutInflater.from(context).inflate(R.layout.item_rush,parent,false)
                 // Keeps item_rush's own image params, which a view bound again at position 1 gets back.
                 view.findViewById<View>(R.id.img).let { it.setTag(R.id.img, it.layoutParams) }
                 RecyclerViewHolder(view)
             }
            else ->{
                val view= LayoutInflater.from(context).inflate(R.layout.item_main_goods,parent,false)
                RecyclerViewHolder(view)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return  mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // The branch is chosen again from the item's type, so it matches the layout inflated for
        // this holder.
        if (IS_RUSH == getItemViewType(position)){
            // Dip values converted by DensityUtil: 30 becomes the image's bottom margin and 60 its
            // height.
            var MARGIN_BUSTON = 30f

            // Built fresh on each bind: width wraps, both sides pinned to the parent to center the
            // image, and its bottom anchored above the name view.
            var params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                com.feisukj.base.util.DensityUtil.dipTopxAsInt(60f)
            ).apply {
                startToStart= ConstraintSet.PARENT_ID
                endToEnd=ConstraintSet.PARENT_ID

                bottomToTop = R.id.name
                setMargins(0,0,0,com.feisukj.base.util.DensityUtil.dipTopxAsInt(MARGIN_BUSTON))
            }

            // The row at position 1 has the image params from item_rush, also when its view was
            // bound elsewhere before. Every other rush row gets the replacement params built above.
            if (position != 1){
                (holder.getView(R.id.img) as ImageView).layoutParams = params //拼装最终样式
            } else {
                (holder.getView(R.id.img) as ImageView).layoutParams = (holder.getView(R.id.img) as ImageView).getTag(R.id.img) as ViewGroup.LayoutParams
            }

            holder.setImage(R.id.img,mList[position].img_url)
            holder.setText(R.id.name,mList[position].name)
            holder.setText(R.id.price,mList[position].discount_price.toString() + "金币")
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // The analytics event is sent before the activity starts; the intent carries
                    // nothing about which item was tapped.
                    MobclickAgent.onEvent(context, "10004_snap_up_click")
                    context.startActivity(Intent(context,RushActivity::class.java))
                }
            })


        }else{
            holder.setRadiusImage(R.id.image,mList[position].img_url)
            holder.setText(R.id.name,mList[position].name)
            holder.setText(R.id.gold,mList[position].original_price.toString() + "金币")
            holder.setText(R.id.count,"已兑"+mList[position].count.toString()+"+")
            // Read from SPUtil, which the tap handler below refreshes; rows already bound keep
            // their button until they are bound again, since that handler does not notify the
            // adapter.
            var gold_num = SPUtil.getInstance().getInt(Constants.USER_GOLD_NUM)
            // Equal counts as affordable: a balance of 100 against a price of 100 gets the red
            // button, 99 gets the yellow one.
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
                    // Runs before the login check, so the listener hears about taps even from
                    // users who are not logged in.
                    exchangeCallback?.itemClick()
                    var httpUtils = HttpUtils()
                    var userId = SPUtil.getInstance().getInt(Constants.USER_ID)
                    // A stored user id of 0 is treated as logged out: the toast shows and no
                    // dialog or request follows.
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
                            // Dismissing first means every path through onResponse, the catch
                            // included, closes the dialog.
                            loadingDialog.dismiss()
                            // Retrofit gives a null body for a non-2xx status, so the error body's
                            // text is shown instead; a body whose code is not 200 only closes the
                            // dialog.
                            if (response.body()!=null){
                                if (response.body()?.code==200){
                                    var gold_num = response.body()?.data?.usable_goldcoin
                                    // The gold balance is saved before the active count is read; a
                                    // missing data object or field throws at the !! and ends in
                                    // the catch with the server-error toast.
                                    SPUtil.getInstance().putInt(
                                        Constants.USER_GOLD_NUM,
                                        response.body()?.data?.usable_goldcoin!!
                                    )
                                    SPUtil.getInstance().putInt(
                                        Constants.USER_LIVENESS_NUM,
                                        response.body()?.data?.usable_active!!
                                    )
                                    // Uses the fetched balance, not the cached value shown on the
                                    // button, for the item that was tapped, even if the list was
                                    // replaced meanwhile.
                                    if (gold_num!! >= item.original_price){
                                        exchangeCallback?.canExchange(true,userId,item.id,item.name)
                                    }else{
                                        exchangeCallback?.notCanExchange(false,userId,item.id,item.name)
                                    }
                                }
                            }else{
                                    var s = response.errorBody()
                                    // toString turns a null error body into the text "null".
                                    ToastUtil.showToast(s?.string().toString())
                                }

                        }catch (e:Exception){
                                loadingDialog.dismiss()
                                e.printStackTrace()
                                ToastUtil.showToast("服务器出错")
                        }

                        }

                        // Connection errors and failures while processing the response arrive
                        // here, and the listener is not called.
                        override fun onFailure(call: Call<NowHaveBean>, t: Throwable) {
                            loadingDialog.dismiss()
                            ToastUtil.showToast("连接服务器失败")
                        }

                    })
                }
            })
        }


    }


    /**
     * Keeps the caller's list reference and redraws every row, so each button is recomputed from
     * the stored balance.
     */
    fun setData(list: List<GoodsListItem>) {//数据的绑定
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Same effect as assigning exchangeCallback directly; a later call replaces the earlier
     * listener.
     */
    fun setCallback(exchangeCallback: ExchangeCallback){
        this.exchangeCallback = exchangeCallback
    }

}
