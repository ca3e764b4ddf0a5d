/*
 * Wraps a Retrofit-generated Api in one method per server call, each of which builds string maps
 * and enqueues the resulting request. The constructor gets the Retrofit from RetrofitManager and
 * creates the Api proxy, so every do* method depends on that init having run. Methods that send
 * data put request fields in bodyMap and optional paging or image fields in params, then pass both
 * with an endpoint constant through ApiMapUtil.setMapValues. Calls without arguments go straight
 * to the Api. Results reach the caller only through its Callback, because enqueue is asynchronous
 * and returns at once.
 */
package com.valrobex.wangzhelibao.http

import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.bean.BindingBean
import com.valrobex.wangzhelibao.bean.BuyRecordBean
import com.valrobex.wangzhelibao.bean.CategoryBean
import com.valrobex.wangzhelibao.bean.ClickRushBean
import com.valrobex.wangzhelibao.bean.ContactBean
import com.valrobex.wangzhelibao.bean.ExchangeBean
import com.valrobex.wangzhelibao.bean.GLCategoryBean
import com.valrobex.wangzhelibao.bean.GlListBean
import com.valrobex.wangzhelibao.bean.GoodsBean
import com.valrobex.wangzhelibao.bean.HotHistoryBean
import com.valrobex.wangzhelibao.bean.LivenessExchangeBean
import com.valrobex.wangzhelibao.bean.LotteryBean
import com.valrobex.wangzhelibao.bean.NickBean
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.bean.NowHoldBean
import com.valrobex.wangzhelibao.bean.OtherBean
import com.valrobex.wangzhelibao.bean.PrizeArrayBean
import com.valrobex.wangzhelibao.bean.ReadBean
import com.valrobex.wangzhelibao.bean.RushBuyBean
import com.valrobex.wangzhelibao.bean.SearchBean
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.bean.Share
import com.valrobex.wangzhelibao.bean.ShareBean
import com.valrobex.wangzhelibao.bean.SignBean
import com.valrobex.wangzhelibao.bean.SignListBean
import com.valrobex.wangzhelibao.bean.TaskBean
import com.valrobex.wangzhelibao.bean.UserBean
import com.valrobex.wangzhelibao.utils.ApiMapUtil
import retrofit2.Callback
import retrofit2.Retrofit

class HttpUtils {

    /**
     * Read and written only by getInstance. It is a field of each HttpUtils object, not of the
     * class, so the cached value is shared only by calls made on the same object.
     */
    private var sInstance: HttpUtils? = null
    /**
     * Assigned in init and nullable, so every request goes through a safe call. If it were null,
     * the request would not be sent and the callback would never be invoked.
     */
    private var mApi: Api? = null

    /**
     * Runs on every construction, including the one inside getInstance. Each new HttpUtils
     * therefore builds its own Api proxy from the Retrofit returned by RetrofitManager.
     */
    init {
        val mRetrofit: Retrofit = RetrofitManager.getInstance().getmRetrofit()
        mApi = mRetrofit.create(Api::class.java)
    }

    // Lazily creates and caches an instance on first call
    fun getInstance(): HttpUtils? {
        // The new object runs its own init when it is created, so the first call on a given object
        // pays for building a second Api proxy.
        if (sInstance == null) {
            sInstance = HttpUtils()
        }
        return sInstance
    }

    /**
     * No request data is needed here, so the Api method is called directly without building any
     * map.
     */
    fun doCategory(callback: Callback<CategoryBean>) {
        mApi?.getCategory()?.enqueue(callback)
    }

    /**
     * Numbers become decimal strings through templates. For example, category_id 3, page 1 and
     * size 20 give bodyMap {category_id=3} and params {page=1, size=20}, sent with
     * Constants.GOODS_LIST.
     */
    fun doGoods(category_id: Int, page: Int, size: Int, callback: Callback<GoodsBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("category_id" to "$category_id")
        val params: MutableMap<String, String> = mutableMapOf("page" to "$page", "size" to "$size")
        mApi?.getGoods(ApiMapUtil.setMapValues(Constants.GOODS_LIST, bodyMap, params))?.enqueue(callback)
    }

    fun doSearch(
        user_id: Int,
        search_name: String,
        page: Int,
        size: Int,
        callback: Callback<SearchBean>
    ) {
        // search_name is placed in the body exactly as given; this method does no trimming and no
        // empty check.
        val bodyMap: MutableMap<String, String> =
            mutableMapOf("user_id" to "$user_id", "search_name" to search_name)
        val params: MutableMap<String, String> = mutableMapOf("page" to "$page", "size" to "$size")
        mApi?.getSearch(ApiMapUtil.setMapValues(Constants.SEARCH, bodyMap, params))?.enqueue(callback)
    }

    fun doHotHistory(callback: Callback<HotHistoryBean>) {
        mApi?.getHotHistory()?.enqueue(callback)
    }

    fun doVisitors(
        user_unique: String,
        user_version: String,
        user_platform: String,
        user_package: String,
        callback: Callback<UserBean>
    ) {
        // Sends four caller values plus two fixed entries. Here user_system is always "1", whereas
        // doFeedback takes user_system from its caller.
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_unique" to "$user_unique",
            "user_version" to "$user_version",
            "user_platform" to "$user_platform",
            "user_package" to "$user_package",
            "user_system" to "1",
            "user_pkg_chn" to "示例王者礼包安卓"
        )
        // Uses the two-argument form of setMapValues because this request has no params map.
        mApi?.getVisitors(ApiMapUtil.setMapValues(Constants.VISITOR, bodyMap))?.enqueue(callback)
    }

    fun doSignList(user_id: Int, callback: Callback<SignListBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        // Each single-id request follows this pattern: only user_id goes in the body, converted to
        // its decimal string, with no params map.
        mApi?.getSignList(ApiMapUtil.setMapValues(Constants.SIGNLIST, bodyMap))?.enqueue(callback)
    }

    fun doClickSign(user_id: Int, callback: Callback<SignBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getClickSign(ApiMapUtil.setMapValues(Constants.CLICKSIGN, bodyMap))?.enqueue(callback)
    }

    fun doLivenessExchangeList(callback: Callback<LivenessExchangeBean>) {
        mApi?.getLivenessExchangeList()?.enqueue(callback)
    }

    fun doLivenessToGold(user_id: Int, callback: Callback<OtherBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getLivenessToGold(ApiMapUtil.setMapValues(Constants.CONVERT, bodyMap))
            ?.enqueue(callback)
    }

    fun doNowHave(user_id: Int, callback: Callback<NowHaveBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getNowHave(ApiMapUtil.setMapValues(Constants.NOWHAVE, bodyMap))?.enqueue(callback)
    }

    fun doExchange(user_id: Int, commodity_id: Int, callback: Callback<ExchangeBean>) {
        // Both ids go in the body. doClickRush builds the same pair of fields for
        // Constants.CLICKRUSH.
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "commodity_id" to "$commodity_id"
        )
        mApi?.getExchange(ApiMapUtil.setMapValues(Constants.EXCHANGE, bodyMap))?.enqueue(callback)
    }

    fun doNowHold(user_id: Int, callback: Callback<NowHoldBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getNowHold(ApiMapUtil.setMapValues(Constants.NOWHOLD, bodyMap))?.enqueue(callback)
    }

    fun doCollect(user_id: Int, business: Int, callback: Callback<OtherBean>) {
        // business is sent as its decimal string, with no range check in this method.
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "business" to "$business"
        )
        mApi?.getCollect(ApiMapUtil.setMapValues(Constants.COLLECT, bodyMap))?.enqueue(callback)
    }

    fun doBuyRecord(user_id: Int, page: Int, size: Int, callback: Callback<BuyRecordBean>) {
        // The user id goes in the body and the paging values go in params, the same split that
        // doGoods uses.
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        val params: MutableMap<String, String> = mutableMapOf("page" to "$page", "size" to "$size")
        mApi?.getBuyRecord(ApiMapUtil.setMapValues(Constants.BUY_RECORD, bodyMap, params))
            ?.enqueue(callback)
    }

    fun doContact(callback: Callback<ContactBean>) {
        mApi?.getContact()?.enqueue(callback)
    }

    fun doTaskList(callback: Callback<TaskBean>) {
        mApi?.getTask()?.enqueue(callback)
    }

    fun doReNick(user_id: Int, nick: String, callback: Callback<NickBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "nick" to nick
        )
        mApi?.getReNick(ApiMapUtil.setMapValues(Constants.RE_NICK, bodyMap))?.enqueue(callback)
    }

    fun doSendCode(user_id: Int, mobile: String, callback: Callback<OtherBean>) {
        // The mobile number is passed through as given; this method does not validate its format.
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "mobile" to mobile
        )
        mApi?.getSendCode(ApiMapUtil.setMapValues(Constants.SEND_CODE, bodyMap))?.enqueue(callback)
    }

    fun doBindMobile(
        user_id: Int,
        mobile: String,
        code_key: String,
        callback: Callback<BindingBean>
    ) {
        // mobile and code_key are passed through unchanged. This method does not check them
        // against any earlier doSendCode call.
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "mobile" to mobile,
            "code_key" to code_key
        )
        mApi?.getBindMobile(ApiMapUtil.setMapValues(Constants.BINDMOBILE, bodyMap))?.enqueue(callback)
    }

    fun doAllowPush(user_id: Int, callback: Callback<BindingBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getAllowPush(ApiMapUtil.setMapValues(Constants.ALLOWPUSH, bodyMap))?.enqueue(callback)
    }

    fun doLogout(user_id: Int, callback: Callback<OtherBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getLogout(ApiMapUtil.setMapValues(Constants.LOGOUT, bodyMap))?.enqueue(callback)
    }

    fun doFeedback(
        user_id: Int,
        content: String,
        contact: String,
        user_system: String,
        user_package: String,
        img_one: String,
        img_two: String,
        callback: Callback<OtherBean>
    ) {
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "contact" to contact,
            "content" to content,
            "user_system" to user_system,
            "user_package" to user_package
        )
        // params starts empty, so the three-argument form is used even when no image is attached.
        val params: MutableMap<String, String> = mutableMapOf()
        // An empty string means no image. With img_one empty and img_two set to "b.jpg", params
        // ends as {img_two=b.jpg}; if both are empty, params stays empty.
        if (img_one != "") {
            params["img_one"] = img_one
        }
        if (img_two != "") {
            params["img_two"] = img_two
        }
        mApi?.getFeedback(ApiMapUtil.setMapValues(Constants.FEEDBACK, bodyMap, params))
            ?.enqueue(callback)
    }

    fun doRushBuy(callback: Callback<RushBuyBean>) {
        mApi?.getRushBuy()?.enqueue(callback)
    }

    fun doClickRush(user_id: Int, commodity_id: Int, callback: Callback<ClickRushBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf(
            "user_id" to "$user_id",
            "commodity_id" to "$commodity_id"
        )
        mApi?.getCLickRush(ApiMapUtil.setMapValues(Constants.CLICKRUSH, bodyMap))?.enqueue(callback)
    }

    fun doPrizeArray(callback: Callback<PrizeArrayBean>) {
        mApi?.getPrizeArray()?.enqueue(callback)
    }

    fun doLottery(user_id: Int, multiple: Int, callback: Callback<LotteryBean>) {
        // multiple is sent as a string next to user_id; for example, 2 becomes "2". There is no
        // bounds check here.
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id", "multiple" to "$multiple")
        mApi?.getLottery(ApiMapUtil.setMapValues(Constants.LOTTERY, bodyMap))?.enqueue(callback)
    }

    fun doSeeVideo(user_id: Int, callback: Callback<SeeVideoBean>) {
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getSeeVideo(ApiMapUtil.setMapValues(Constants.SEEVIDEO, bodyMap))?.enqueue(callback)
    }

    fun doGLCategory(callback: Callback<GLCategoryBean>) {
        mApi?.getGLCategory()?.enqueue(callback)
    }

    fun doGlList(category_id: Int, page: Int, size: Int, callback: Callback<GlListBean>) {
        // Same body and params split as doGoods, but sent to Constants.ARTICLELISTS.
        val bodyMap: MutableMap<String, String> = mutableMapOf("category_id" to "$category_id")
        val params: MutableMap<String, String> = mutableMapOf("page" to "$page", "size" to "$size")
        mApi?.getGlList(ApiMapUtil.setMapValues(Constants.ARTICLELISTS, bodyMap, params))
            ?.enqueue(callback)
    }

    fun doReading(article_id: Int, user_id: Int, callback: Callback<ReadBean>) {
        // Both ids go in the body and there is no params map.
        val bodyMap: MutableMap<String, String> = mutableMapOf("article_id" to "$article_id", "user_id" to "$user_id")
        mApi?.getReading(ApiMapUtil.setMapValues(Constants.READING, bodyMap))?.enqueue(callback)
    }

    fun doShareUrl(callback: Callback<ShareBean>) {
        mApi?.getShareUrl()?.enqueue(callback)
    }

    fun doShare(user_id: Int, callback: Callback<Share>) {
        // Unlike doShareUrl, which takes no arguments and returns a ShareBean, this call sends
        // user_id to Constants.SHARE and returns a Share.
        val bodyMap: MutableMap<String, String> = mutableMapOf("user_id" to "$user_id")
        mApi?.getShare(ApiMapUtil.setMapValues(Constants.SHARE, bodyMap))?.enqueue(callback)
    }

}
