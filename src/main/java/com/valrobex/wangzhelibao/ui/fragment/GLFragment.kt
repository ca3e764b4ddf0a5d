/*
 * Loads the strategy categories once, when the view is built, and turns each usable one into a tab
 * whose page is a GLItemFragment for that category id. The request result fills fragments and
 * titles in step, so index i of titles labels fragments[i]. showData then binds both to the
 * ViewPager and TabLayout. Exceptions while handling a reply go through the same delayed retry as
 * network failures.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.view.LayoutInflater
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseFragment
import com.feisukj.base.util.ToastUtil
import com.google.android.material.tabs.TabLayout
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.GLCategoryBean
import com.valrobex.wangzhelibao.http.HttpUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_gl.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GLFragment : BaseFragment() {
    private var fragments: MutableList<BaseFragment>? = ArrayList()
    private var titles: MutableList<String>? = ArrayList()
    override fun getLayoutId() = R.layout.fragment_gl

    override fun initView() {
        super.initView()
        getGlCategory()
    }

    /**
     * retry counts earlier attempts; the first call uses 0, so up to four requests are made in
     * all.
     */
    private fun getGlCategory(retry: Int = 0) {
        HttpUtils().doGLCategory(object : Callback<GLCategoryBean> {
            override fun onResponse(
                call: Call<GLCategoryBean>,
                response: Response<GLCategoryBean>
            ) {
                try {
                    var list: List<GLCategoryBean.GlCategoryList>? = null
                    // Tabs are built only from a code-200 body with a non-empty list; an empty
                    // list returns with no tabs. An entry without an id or a name gets no tab. Any
                    // exception requests again, as a failure does.
                    if (response.body() != null) {
                        if (response.body()!!.code == 200) {
                            list = response.body()!!.data
                            if (list == null || list.size == 0) {
                                return
                            }
                            for (glCategoryList in list) {
                                if (glCategoryList.id == null || glCategoryList.name == null) continue
                                // The fragment and its title are added together, so the two lists
                                // always stay the same length and order.
                                fragments?.add(GLItemFragment.getInstance(glCategoryList.id!!))
                                titles?.add(glCategoryList.name!!)
                            }
                            // If every entry lacked an id or a name, nothing is shown and no
                            // adapter is set.
                            if (fragments?.size!! > 0 && titles?.size!! > 0) {
                                showData()
                            }
                        }
                    } else {
                        // A reply without a body shows the raw error body as a toast and is not
                        // retried; a body whose code is not 200 is dropped silently.
                        ToastUtil.showToast(response.errorBody()?.string().toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Calling onFailure directly reuses the current retry count, so exceptions and
                    // network failures share the same limit.
                    onFailure(call, e)
                }
            }

            // Asked again at most three times, two seconds apart, while the view is there.
            override fun onFailure(call: Call<GLCategoryBean>, t: Throwable) {
                if (retry < 3) BaseApplication.handler.postDelayed({ if (view != null) getGlCategory(retry + 1) }, 2000)
                else ToastUtil.showToast("连接服务器失败")
            }
        })
    }

    private fun showData() {
        // childFragmentManager is used because the pages are nested in this fragment; with this
        // behavior, only the visible page reaches the resumed state.
        requireView().viewpager.adapter = object : FragmentPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments?.get(position)!!
            }

            override fun getCount(): Int {
                return fragments?.size!!
            }
        }
        requireView().tabLayout.setupWithViewPager(requireView().viewpager)
        // For example, five categories make the tab strip scroll, while four share the width as
        // fixed tabs.
        if (titles?.size!! > 4) {
            requireView().tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
        // setupWithViewPager created one tab per adapter page. The adapter supplies no page
        // titles, so each label comes from the custom view, indexed like the pages.
        for (i in 0 until requireView().tabLayout.tabCount) {
            val tab = requireView().tabLayout.getTabAt(i)
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_main_tab, requireView().tabLayout, false)
            val textView = view.findViewById<TextView>(R.id.text)
            textView.text = titles?.get(i) ?: ""
            tab?.customView = view
        }
    }
}
