/*
 * Shows the signed-in user's purchase records in a two-column grid, loaded page by page from the
 * server with pull-to-refresh and load-more. getList reads the stored user id and requests the
 * current page of `size` items. On a code-200 response it appends the items to mList, advances
 * page and hands the whole list to the adapter. A refresh resets page to 1, so the next successful
 * response clears mList first; load-more keeps page as the last success left it. Every branch of
 * getList stops both the refresh and the load-more indicators.
 */
package com.valrobex.wangzhelibao.ui.activity

import androidx.recyclerview.widget.GridLayoutManager
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.BuyRecordAdapter
import com.valrobex.wangzhelibao.bean.BuyRecordBean
import com.valrobex.wangzhelibao.http.HttpUtils
import kotlinx.android.synthetic.main.activity_buy_record.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyRecordActivity : BaseActivity(){

    /**
     * Next page to request. It starts at 1 and grows only after a code-200 response, so a failed
     * load-more asks for the same page again.
     */
    private var page=1
    private val size=10
    private var adapter=BuyRecordAdapter(this)
    /**
     * Holds every page loaded since the last refresh; the adapter always receives this whole list.
     */
    private var mList=ArrayList<BuyRecordBean.DataBean.ItemBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_buy_record
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true).init()

        recyclerview.layoutManager=GridLayoutManager(this,2)
        recyclerview.adapter=adapter
        // The first load asks for page 1.
        getList()

        barBack.setOnClickListener {
            finish()
        }

        smart.setOnRefreshListener {
            page=1
            getList()
        }

        smart.setOnLoadMoreListener {
            getList()
        }

    }

    /**
     * 获取数据
     */
    private fun getList(){
        val userId=SPUtil.getInstance().getInt(Constants.USER_ID)
        // A stored user id of 0 counts as not signed in, so no request is sent.
        if (userId==0){
            ToastUtil.showToast("登录失败")
            smart.finishLoadMore()
            smart.finishRefresh()
            return
        }

        val http=HttpUtils()
        http.doBuyRecord(userId,page, size,object :Callback<BuyRecordBean>{
            override fun onFailure(call: Call<BuyRecordBean>, t: Throwable) {
                smart.finishLoadMore()
                smart.finishRefresh()
            }

            override fun onResponse(
                call: Call<BuyRecordBean>,
                response: Response<BuyRecordBean>
            ) {
                try {
                    if (response.body()!=null){
                        if (response.body()?.code==200){
                            // Page 1 means a first load or a refresh, so earlier rows are dropped.
                            // Example: after pages 1 and 2 (20 rows), a refresh sets page to 1;
                            // the response replaces mList with 10 rows and page becomes 2.
                            if (page==1){
                                mList.clear()
                            }
                            response.body()?.data?.list?.forEach {
                                mList.add(it)
                            }
                            // Page advances even when the response carries no list items.
                            page++
                            smart.finishLoadMore()
                            smart.finishRefresh()
                            adapter.setData(mList)
                        }else{
                            ToastUtil.showToast(response.body()?.msg)
                            smart.finishLoadMore()
                            smart.finishRefresh()
                        }
                    }else{
                        // With no parsed body, the raw error body text is shown instead.
                        ToastUtil.showToast(response.errorBody()?.string().toString())
                        smart.finishLoadMore()
                        smart.finishRefresh()
                    }
                }catch (e:Exception){
                    // Any exception while handling the response is printed, and the indicators are
                    // still stopped.
                    e.printStackTrace()
                    smart.finishLoadMore()
                    smart.finishRefresh()
                }

            }

        })
    }


}
