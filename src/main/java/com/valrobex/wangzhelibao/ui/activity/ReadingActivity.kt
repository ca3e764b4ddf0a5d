/*
 * Shows an article's title and HTML body in a WebView, or loads a URL passed in the intent when no
 * article is identified. getReading takes the article id and user id from intent extras. When both
 * are non-zero, it requests the article; otherwise it loads the URL extra. On a code-200 response
 * it scales images to the view width, shows the title and loads the HTML. If the article carries a
 * positive goldcoin value, it also adds a reward dialog with that amount. Failed requests are
 * retried through getReading itself, with `retry` counting attempts.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.view.View
import com.feisukj.base.BaseApplication
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.ReadBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import kotlinx.android.synthetic.main.activity_reading.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 文章正文
 */
class ReadingActivity : BaseActivity() {

    /**
     * Intent extra keys that callers use when starting this screen.
     */
    companion object {
        val ARTICLE_ID_KEY = "article_id_key"
        val USER_ID_KEY = "user_id"
        val URL = "url"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reading
    }

    override fun initView() {
        mImmersionBar.statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent).init()
        getReading()
    }

    /**
     * 获取内容
     */
    private fun getReading(retry: Int = 0) {
        // A missing extra reads as 0, and the article path needs both ids to be non-zero.
        val articleId = intent.getIntExtra(ARTICLE_ID_KEY, 0)
        val userId = intent.getIntExtra(USER_ID_KEY, 0)
        if (articleId != 0&&userId!=0) {
            val http = HttpUtils()
            http.doReading(articleId,userId,object :Callback<ReadBean>{
                override fun onFailure(call: Call<ReadBean>, t: Throwable) {
                    // A failed request calls getReading again 2 s later, re-reading the extras and
                    // sending a new request, at most 3 times and only while the screen is open.
                    if (retry < 3) BaseApplication.handler.postDelayed({ if (!isFinishing) getReading(retry + 1) }, 2000)
                    else ToastUtil.showToast("连接服务器失败")

                }

                override fun onResponse(call: Call<ReadBean>, response: Response<ReadBean>) {
                    try {
                        if (response.body() != null) {
                            if (response.body()?.code == 200) {


                                // Every "<img" tag gets an inline max-width of 100%, so large
                                // images shrink to the WebView width. A null content becomes the
                                // text "null" through toString.
                                var data =
                                    response.body()?.data?.content.toString().replace(
                                        "<img",
                                        "<img style=\"max-width:100%;\""
                                    )
                                title_text.visibility= View.VISIBLE
                                title_text.text = response.body()?.data?.title.toString()

                                body_text.loadDataWithBaseURL(null,data, "text/html", "UTF-8", null)
                                // The `!!` throws when goldcoin is absent; the catch below only
                                // prints it, after the title and body are already shown.
                                if (response.body()?.data?.goldcoin!!>0){
                                    // commitAllowingStateLoss lets the reward dialog be added even
                                    // if the response arrives after the activity state was saved.
                                    supportFragmentManager.beginTransaction()
                                        .add(Gold_RewardDialog(response.body()?.data?.goldcoin!!),null)
                                        .commitAllowingStateLoss()
                                }
                            } else {
                                ToastUtil.showToast(response.body()?.msg.toString())
                            }

                        } else {
                            ToastUtil.showToast(response.errorBody()?.string().toString())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })


        }else{
            // This branch runs when either id is missing. The URL extra must then be present, or
            // `!!` throws; an empty URL leaves the WebView blank.
            val url=intent.getStringExtra(URL)!!
            if (url.isEmpty().not()){
                body_text.loadUrl(url)
            }
        }



    }
}
