/*
 * Shows a prize wheel dialog. Each draw asks the server for the result through
 * HttpUtils.doLottery, spins LuckPanLayout to the returned slot, and shows the prize in
 * Lucky_jiangli_Dialog when the spin's endAnimation callback fires. The remaining draw count lives
 * in SPUtil under LUCKY_NUM. When it reaches zero, Lucky_Add_Dialog offers a video whose result
 * comes back through addCallback, noWatch or adError. The draw buttons are disabled once a request
 * starts, and only an error path or endAnimation re-enables them, so the buttons cannot start a
 * second draw while one is pending.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.feisukj.base.util.LogUtils
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.LotteryBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.view.luckydraw.LuckPanLayout
import com.valrobex.wangzhelibao.view.luckydraw.RotatePan
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 幸运转盘
 */
class LuckyDialog : DialogFragment, LuckPanLayout.AnimationEndListener, Lucky_jiangli_Dialog.JiangliCallBack, Lucky_Add_Dialog.AddCallback {
    private var luckpan_layout: LuckPanLayout? = null
    private var rotatePan: RotatePan? = null
    private var gold_tip: TextView? = null
    private var lucky_tip: TextView? = null
    private var btn_lucky: TextView? = null
    private var btn_lucky_more: TextView? = null
    private var btn_lucky_beishu: TextView? = null
    /**
     * Balance shown in gold_tip. After a successful draw it holds the server's post-draw balance,
     * which is displayed only when the spin ends.
     */
    var coin: Int? = null
    /**
     * Gold won by the latest draw, kept from the response until endAnimation shows it.
     */
    private var jiangli: Int = 0
    /**
     * Multiplier sent with the current request: 1 for the ordinary button, multiple_ for the other
     * one.
     */
    private var multiple = 1
    /**
     * Multiplier chosen with the beishu button; it starts at 5 and cycles within 1 to 5.
     */
    private var multiple_ = 5

    var nameList: List<String>? = null
    var imageList: List<Bitmap>? = null

    /**
     * Fragment recreation uses this no-arg constructor, which leaves coin, nameList and imageList
     * null.
     */
    constructor() : super()
    constructor(coin: Int, nameList: List<String>, imageList: List<Bitmap>) : super() {
        this.coin = coin
        this.nameList = nameList
        this.imageList = imageList
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set here because the style must be in place before the dialog is created, which happens
        // after attach.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_lucky, container, false)
        luckpan_layout = view.findViewById(R.id.luckpan_layout)
        rotatePan = view.findViewById(R.id.rotatePan)
        gold_tip = view.findViewById(R.id.gold_num)
        lucky_tip = view.findViewById(R.id.lucky_num)
        btn_lucky = view.findViewById(R.id.btn)
        btn_lucky_more = view.findViewById(R.id.moreLucky)
        btn_lucky_beishu = view.findViewById(R.id.beishu)
        gold_tip?.setText("当前金币：" + coin)

        lucky_tip?.setText("剩余次数：" + SPUtil.getInstance().getInt(Constants.LUCKY_NUM))
        // The order of imageList must match the wheel positions, because endAnimation looks up the
        // prize image by the position it receives.
        rotatePan?.setImages(imageList)
        rotatePan?.setStr(nameList)
        luckpan_layout?.setAnimationEndListener(this)
        val beishu = view.findViewById<TextView>(R.id.beishu)
        beishu.text = multiple_.toString() + "x"
        view.findViewById<TextView>(R.id.btn).setOnClickListener {
            MobclickAgent.onEvent(context, "20005_luck_draw_ordinary_click")
            multiple = 1
            getLottery()
        }
        view.findViewById<TextView>(R.id.moreLucky).setOnClickListener {
            MobclickAgent.onEvent(context, "20006_luck_draw_double_click")
            multiple = multiple_
            getLottery()
        }
        view.findViewById<TextView>(R.id.beishu).setOnClickListener {
            // Steps 5 -> 1 -> 2 -> 3 -> 4 -> 5, and the label below is refreshed to match.
            multiple_ = if (multiple_ >= 5) 1 else ++multiple_
            val beishu = view.findViewById<TextView>(R.id.beishu)
            beishu.text = multiple_.toString() + "x"
        }
        return view
    }

    private fun getLottery() {
        // With no draws left, no request is made, and the add dialog gets this fragment as its
        // AddCallback.
        if (SPUtil.getInstance().getInt(Constants.LUCKY_NUM) == 0) {
            Lucky_Add_Dialog(this).show(childFragmentManager, "")
        } else {
            // The buttons stay disabled until a failure path here or endAnimation re-enables them.
            notCanEnable()
            val id = SPUtil.getInstance().getInt(Constants.USER_ID)
            // A stored id of 0 is treated as not logged in.
            if (id == 0) {
                ToastUtil.showToast("未登录")
                canEnable()
            } else {
                val httpUtils = HttpUtils()
                httpUtils.doLottery(id, multiple, object : Callback<LotteryBean> {
                override fun onResponse(call: Call<LotteryBean>, response: Response<LotteryBean>) {
                    try {
                        if (response.body() != null) {
                            when (response.body()?.code) {
                                200 -> {
                                    // The server's type is one-based while the wheel index is
                                    // zero-based, so type 3 spins to slot 2.
                                    val type = response.body()?.data?.type!! - 1
                                    this@LuckyDialog.jiangli = response.body()?.data?.goldcoin!!
                                    luckpan_layout?.rotate(type, 100)
                                    // Shows the cost at once: with multiple 5 the displayed
                                    // balance drops by 500. The server's afterwards value then
                                    // replaces coin for the end-of-spin display.
                                    coin = coin?.minus(100 * multiple)
                                    gold_tip?.setText("当前金币：" + coin)
                                    coin = response.body()?.data?.afterwards!!
                                    // Records the draw time and decrements the local count; the
                                    // count is taken from local storage, not from the response.
                                    SPUtil.getInstance().putLong(Constants.TASK_DO_LUCKY_DRAW, System.currentTimeMillis())
                                        .putInt(Constants.LUCKY_NUM, SPUtil.getInstance().getInt(Constants.LUCKY_NUM) - 1)
                                    lucky_tip?.setText("剩余次数：" + SPUtil.getInstance().getInt(Constants.LUCKY_NUM))
                                }
                                // Code 488 is handled as insufficient gold, the case the opened
                                // dialog reports.
                                488 -> {
                                    RushDialog("金币不足", "您的金币不足，去赚金币把！", RushDialog.NO_GOLD)
                                        .show(childFragmentManager, "")
                                    canEnable()
                                }
                                else -> {
                                    childFragmentManager.beginTransaction().add(TipDialog().setTitle("提示")
                                        .setMsg(response.body()?.msg.toString()), null).commitAllowingStateLoss()
                                    LogUtils.e("-----------------", response.body()?.msg.toString())
                                    canEnable()
                                }
                            }
                        } else {
                            // When there is no body, the raw error body text is shown instead.
                            ToastUtil.showToast(response.errorBody()?.string().toString())
                            canEnable()
                        }
                    } catch (e: Exception) {
                        // Any failure above, including a null data field hit by !!, lands here and
                        // re-enables the buttons.
                        e.printStackTrace()
                        canEnable()
                    }
                }

                override fun onFailure(call: Call<LotteryBean>, t: Throwable) {
                    ToastUtil.showToast("连接服务器失败")
                    canEnable()
                }
            })
            }

        }
    }

    override fun endAnimation(position: Int) {
        try {
            var text1 = ""
            var text2 = ""
            var body = ""
            // Slot 0 is the no-prize slot; any other slot reports jiangli coins.
            if (position == 0) {
                text1 = "很遗憾您抽到了"
                text2 = "再接再厉"
                body = "谢谢参与"
            } else {
                text1 = "恭喜抽中"
                text2 = "运气爆炸"
                body = jiangli.toString() + "金币"
            }
            // The callback lets the result dialog call Jixu to draw again.
            val lucky_jiangli_dialog = Lucky_jiangli_Dialog().setText1(text1).setBody(body).setText2(text2).setBitmap(imageList?.get(position)!!).setCallback(this)
            lucky_jiangli_dialog.show(childFragmentManager, "")
            // coin now holds the afterwards balance taken from the response.
            gold_tip?.setText("当前金币：" + coin)
            canEnable()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts another draw, which goes through the same remaining-count check.
     */
    override fun Jixu() {
        getLottery()
    }

    private fun notCanEnable() {
        btn_lucky?.isEnabled = false
        btn_lucky_more?.isEnabled = false
        btn_lucky_beishu?.isEnabled = false
    }

    private fun canEnable() {
        btn_lucky?.isEnabled = true
        btn_lucky_more?.isEnabled = true
        btn_lucky_beishu?.isEnabled = true
    }

    /**
     * 添加次数
     */
    override fun addCallback() {
        // Sets the count to 3 rather than adding to it, so leftover draws are not accumulated.
        SPUtil.getInstance().putInt(Constants.LUCKY_NUM, 3)
        lucky_tip?.setText("剩余次数：" + SPUtil.getInstance().getInt(Constants.LUCKY_NUM))
    }

    override fun noWatch() {
        childFragmentManager.beginTransaction().add(TipDialog().setTitle("温馨提示")
            .setMsg("因未观看完整视频，无法增加抽奖机会"), null).commitAllowingStateLoss()
    }

    /**
     * Fallback when the add dialog's full-screen video fails. AdVideoDialog's watched flag is
     * routed to the same grant or refusal paths as addCallback and noWatch.
     */
    override fun adError() {
        childFragmentManager.beginTransaction().add(AdVideoDialog(object : AdVideoDialog.AdVideoCallback {
            override fun typeCode(watched: Boolean) {
                MobclickAgent.onEvent(context, "20004_video_advertising_play_successfully")
                if (watched) {
                    addCallback()
                } else {
                    noWatch()
                }
            }
        }), null).commitAllowingStateLoss()
    }
}
