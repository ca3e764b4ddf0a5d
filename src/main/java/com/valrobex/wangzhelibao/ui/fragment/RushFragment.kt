/*
 * Shows up to five sale items as image, name and price rows, each with its own buy button, and
 * reports a tapped item's id to a registered callback. Creating the view sorts the items by id and
 * fills the rows from the first five. The buttons' look and enabled state come from btn_flag: each
 * assignment re-applies one of three styles, and also re-attaches the click listeners. Setting
 * START enables every button and schedules a switch back to STOP three seconds later. A tapped
 * button disables itself and passes its item's id to the callback, if one is set.
 */
package com.valrobex.wangzhelibao.ui.fragment

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseFragment
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.RushBuyBean
import kotlinx.android.synthetic.main.fragment_rush.*

// The defaults let the system make the page again after a restart. Such a page has no commodities
// and shows none; RushActivity builds its pages afresh from each reply.
class RushFragment(var mContext: Context = BaseApplication.application, var commodityList: MutableList<RushBuyBean.RushBuyData.DataList.Commodity> = mutableListOf()) : BaseFragment() {
    // Holds STOP, START or WAIT. Every assignment, including the one made by the START timer, runs
    // setBtn, so the buttons follow the value at once. Before the view exists, the setter stores
    // the value but changes nothing on screen.
    var btn_flag = STOP
        set(value) {
            field = value
            setBtn()
        }

    // Any other value matches no branch in setBtn, so the buttons keep their current style but
    // still get fresh listeners.
    companion object {
        val STOP = 0 //结束 无法点击按钮
        val START = 1 //开始 可以点击按钮
        val WAIT = 2 //等待 无法点击按钮
    }

    // Stays null until setCallback runs. While it is null, a tap only disables the tapped button.
    private var callback: ClickRushCallback? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_rush
    }

    override fun initView() {
        super.initView()
        // With no items the rows keep whatever the layout shows, and setData is never reached.
        if (commodityList.isEmpty()) return
        //排序
        if (commodityList.size > 1) {
            // Sorts in place, ascending by id, so the caller's list changes too. For ids 7, 3, 5,
            // 9, 1 the order becomes 1, 3, 5, 7, 9, and row one and btn1 then belong to id 1.
            commodityList.sortBy {
                it.id
            }
        }
        setData()
    }

    // Item at index i fills image, name and price row i+1, reading indices 0 to 4 only. Glide
    // loads each image through mContext. A discount_price of 120 is shown as "120金币".
    private fun setData() {
        Glide.with(mContext).load(commodityList[0].img_url).into(img1)
        Glide.with(mContext).load(commodityList[1].img_url).into(img2)
        Glide.with(mContext).load(commodityList[2].img_url).into(img3)
        Glide.with(mContext).load(commodityList[3].img_url).into(img4)
        Glide.with(mContext).load(commodityList[4].img_url).into(img5)
        name1.text = commodityList[0].name
        name2.text = commodityList[1].name
        name3.text = commodityList[2].name
        name4.text = commodityList[3].name
        name5.text = commodityList[4].name

        price1.text = commodityList[0].discount_price.toString() + "金币"
        price2.text = commodityList[1].discount_price.toString() + "金币"
        price3.text = commodityList[2].discount_price.toString() + "金币"
        price4.text = commodityList[3].discount_price.toString() + "金币"
        price5.text = commodityList[4].discount_price.toString() + "金币"
    }

    private fun setBtn() {
        // The synthetic view accessors return null when the view is not inflated, so only btn1 to
        // btn3 are checked before all five are used.
        if (btn1 != null && btn2 != null && btn3 != null) {
            when (btn_flag) {
                STOP -> {
                    btn1.isEnabled = false
                    btn2.isEnabled = false
                    btn3.isEnabled = false
                    btn4.isEnabled = false
                    btn5.isEnabled = false
                    btn1.text = "已售罄"
                    btn2.text = "已售罄"
                    btn3.text = "已售罄"
                    btn4.text = "已售罄"
                    btn5.text = "已售罄"
                    btn1.setTextColor(Color.parseColor("#ff616161"))
                    btn2.setTextColor(Color.parseColor("#ff616161"))
                    btn3.setTextColor(Color.parseColor("#ff616161"))
                    btn4.setTextColor(Color.parseColor("#ff616161"))
                    btn5.setTextColor(Color.parseColor("#ff616161"))
                    btn1.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn2.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn3.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn4.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn5.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                }
                // Each START entry schedules its own timer, and earlier timers are not cancelled.
                // START at 0 ms gives STOP at 3000 ms. A second START at 2000 ms still gets STOP
                // at 3000 ms from the first timer, and then again at 5000 ms.
                START -> {
                    btn1.isEnabled = true
                    btn2.isEnabled = true
                    btn3.isEnabled = true
                    btn4.isEnabled = true
                    btn5.isEnabled = true
                    btn1.text = "立即抢购"
                    btn2.text = "立即抢购"
                    btn3.text = "立即抢购"
                    btn4.text = "立即抢购"
                    btn5.text = "立即抢购"
                    btn1.setTextColor(Color.parseColor("#ffffffff"))
                    btn2.setTextColor(Color.parseColor("#ffffffff"))
                    btn3.setTextColor(Color.parseColor("#ffffffff"))
                    btn4.setTextColor(Color.parseColor("#ffffffff"))
                    btn5.setTextColor(Color.parseColor("#ffffffff"))
                    btn1.setBackgroundResource(R.drawable.shape_rush_btn_bg_y)
                    btn2.setBackgroundResource(R.drawable.shape_rush_btn_bg_y)
                    btn3.setBackgroundResource(R.drawable.shape_rush_btn_bg_y)
                    btn4.setBackgroundResource(R.drawable.shape_rush_btn_bg_y)
                    btn5.setBackgroundResource(R.drawable.shape_rush_btn_bg_y)
                    BaseApplication.handler.postDelayed(object : Runnable {
                        override fun run() {
                            btn_flag = STOP
                        }
                    }, 3000)
                }
                // Grey and disabled like STOP, but it keeps the buy label instead of the sold-out
                // one.
                WAIT -> {
                    btn1.isEnabled = false
                    btn2.isEnabled = false
                    btn3.isEnabled = false
                    btn4.isEnabled = false
                    btn5.isEnabled = false
                    btn1.text = "立即抢购"
                    btn2.text = "立即抢购"
                    btn3.text = "立即抢购"
                    btn4.text = "立即抢购"
                    btn5.text = "立即抢购"
                    btn1.setTextColor(Color.parseColor("#ff616161"))
                    btn2.setTextColor(Color.parseColor("#ff616161"))
                    btn3.setTextColor(Color.parseColor("#ff616161"))
                    btn4.setTextColor(Color.parseColor("#ff616161"))
                    btn5.setTextColor(Color.parseColor("#ff616161"))
                    btn1.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn2.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn3.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn4.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                    btn5.setBackgroundResource(R.drawable.shape_rush_btn_bg_n)
                }
            }

            // setOnClickListener replaces the previous listener, so repeated setBtn calls never
            // stack handlers. Each button sends the id at its fixed index, which is the id order
            // set by initView.
            btn1.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The button is disabled before the callback runs, so a second tap cannot send
                    // the same id again. The other buttons keep their state until btn_flag
                    // changes.
                    v.isEnabled = false
                    if (callback != null) {
                        callback!!.click(commodityList[0].id)
                    }
                }
            })
            btn2.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    v.isEnabled = false
                    if (callback != null) {
                        callback!!.click(commodityList[1].id)
                    }
                }
            })
            btn3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    v.isEnabled = false
                    if (callback != null) {
                        callback!!.click(commodityList[2].id)
                    }
                }
            })
            btn4.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    v.isEnabled = false
                    if (callback != null) {
                        callback!!.click(commodityList[3].id)
                    }
                }
            })
            btn5.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    v.isEnabled = false
                    if (callback != null) {
                        callback!!.click(commodityList[4].id)
                    }
                }
            })
        }
    }

    // A later call replaces the earlier callback. Only the newest one receives taps.
    public fun setCallback(clickRushCallback: ClickRushCallback) {
        callback = clickRushCallback
    }

    // Receives the commodity's id, not the button's position.
    interface ClickRushCallback {
        fun click(id: Int)
    }
}
