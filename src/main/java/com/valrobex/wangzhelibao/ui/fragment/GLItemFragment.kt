/*
 * Shows a paged list of strategy items for one category, whose id is read from the arguments
 * stored by getInstance. getGlList asks for page pageNum of REQ_SIZE items. Page 1 first clears
 * glList, which is the same list the GLAdapter holds, and each loaded page is appended before
 * pageNum advances. Pull to refresh resets pageNum to 1, and load more requests the next page.
 * While the view exists, every reply, error or failure stops the refresh and load-more indicators.
 * This fragment is the GlDialog callback, so a missed video shows a tip and an ad error falls back
 * to AdVideoDialog, which can open ReadingActivity.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.LogUtils
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.GLAdapter
import com.valrobex.wangzhelibao.bean.GlListBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.activity.ReadingActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.GlDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.umeng.analytics.MobclickAgent

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_gl_item.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GLItemFragment : BaseFragment(), GLAdapter.ItemCallback, GlDialog.glCallback {
    private val glList: MutableList<GlListBean.GlData.GlItem> = ArrayList()
    private var adapter: GLAdapter? = null
    /**
     * The next page to ask for. It starts at 1 and advances only after a code-200 page with items.
     */
    private var pageNum = 1
    /**
     * Page size sent with each request.
     */
    private val REQ_SIZE = 12

    override fun getLayoutId() = R.layout.fragment_gl_item

    override fun initView() {
        super.initView()
        adapter = GLAdapter(context as Activity, glList, this)
        requireView().recyclerview.layoutManager = LinearLayoutManager(context)
        requireView().recyclerview.adapter = adapter
        getGlList()
        requireView().smart.setOnRefreshListener {
            pageNum = 1
            getGlList()
        }
        requireView().smart.setOnLoadMoreListener {
            getGlList()
        }
    }

    private fun getGlList(retry: Int = 0) {
        HttpUtils().doGlList(
            arguments?.get(ID_KEY)
                .toString().toInt(), pageNum, REQ_SIZE, object : Callback<GlListBean> {
                override fun onResponse(call: Call<GlListBean>, response: Response<GlListBean>) {
                    // A reply that comes after the view is gone is dropped.
                    if (view == null) return
                    try {
                        if (response.body() != null) {
                            if (response.body()!!.code == 200) {
                                if (requireView().smart != null) {
                                    requireView().smart.finishRefresh()
                                    requireView().smart.finishLoadMore()
                                }
                                // A refresh clears the old items before the new page is checked,
                                // so pages are never mixed across refreshes.
                                if (pageNum == 1) {
                                    glList.clear()
                                }
                                // An empty page returns before pageNum++. For example, after pages
                                // 1 and 2, pageNum is 3, and an empty page 3 leaves it at 3, so
                                // the next load more asks for page 3 again.
                                if (response.body() != null && response.body()!!.data != null && response.body()!!.data?.list?.size == 0) {
                                    return
                                }
                                if (response.body() != null && response.body()!!.data != null && response.body()!!.data?.list != null) {
                                    for (bean in response.body()!!.data!!.list!!) {
                                        glList.add(bean)
                                    }
                                }
                                // For example, after page 1 with 12 items, glList holds 12 and
                                // pageNum becomes 2. Page 2 adds its items, and pageNum becomes 3.
                                adapter?.setData(glList)
                                pageNum++
                            } else {
                                LogUtils.e(response.body()?.msg.toString())
                                if (requireView().smart != null) {
                                    requireView().smart.finishRefresh()
                                    requireView().smart.finishLoadMore()
                                }
                            }
                        } else {
                            LogUtils.e(response.errorBody()?.string().toString())
                            if (requireView().smart != null) {
                                requireView().smart.finishRefresh()
                                requireView().smart.finishLoadMore()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (requireView().smart != null) {
                            requireView().smart.finishRefresh()
                            requireView().smart.finishLoadMore()
                        }
                    }
                }

                // Retries with the unchanged pageNum, at most three times, two seconds apart, while
                // the view is there.
                override fun onFailure(call: Call<GlListBean>, t: Throwable) {
                    if (view == null) return
                    if (retry < 3) BaseApplication.handler.postDelayed({ if (view != null) getGlList(retry + 1) }, 2000)
                    else ToastUtil.showToast("连接服务器失败")
                    // The indicators stop at once, even while a delayed retry is still pending.
                    if (requireView().smart != null) {
                        requireView().smart.finishRefresh()
                        requireView().smart.finishLoadMore()
                    }
                }
            })
    }

    /**
     * An item tap opens GlDialog for that author and article, with this fragment as its callback.
     * commitAllowingStateLoss lets the add go through even after state has been saved.
     */
    override fun callback(userId: Int, glId: Int) {
        MobclickAgent.onEvent(context, "40001_strategy_content_click")
        childFragmentManager.beginTransaction()
            .add(GlDialog(context as Activity, userId, glId, this), null).commitAllowingStateLoss()
    }

    override fun noWatch() {
        childFragmentManager.beginTransaction()
            .add(
                TipDialog()
                    .setTitle("温馨提示")
                    .setMsg("因未观看完整视频，无法进入攻略界面"), null
            )
            .commitAllowingStateLoss()
    }

    /**
     * When GlDialog reports an ad error, AdVideoDialog is offered instead; its result either opens
     * the article or shows the same tip as noWatch.
     */
    override fun adError(userId: Int, glId: Int) {
        childFragmentManager.beginTransaction()
            .add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
                override fun typeCode(isWatched: Boolean) {
                    if (isWatched) {
                        startActivity(Intent(context, ReadingActivity::class.java).apply {
                            putExtra(ReadingActivity.USER_ID_KEY, userId)
                            putExtra(ReadingActivity.ARTICLE_ID_KEY, glId)
                        })
                    } else {
                        noWatch()
                    }
                }
            }), null)
            .commitAllowingStateLoss()
    }

    companion object {
        private const val ID_KEY = "id_key"
        /**
         * The id is stored in the arguments so the framework can restore it with the fragment, and
         * getGlList reads it back for each request.
         */
        fun getInstance(channel: Int): GLItemFragment {
            val glFragment = GLItemFragment()
            val bundle = Bundle()
            bundle.putInt(ID_KEY, channel)
            glFragment.arguments = bundle
            return glFragment
        }
    }
}
