/*
 * Declares the backend calls as a Retrofit interface whose replies Gson parses into the bean named
 * in each Call type, so bean fields must match the JSON keys. Calls that need no input are GET
 * with a literal path. Every call that sends data is a form POST: its path comes from Constants,
 * and its fields arrive as one map that Retrofit writes out entry by entry. Each method returns an
 * unstarted Call, which the caller runs with enqueue or execute. Paths have no leading slash, so
 * they resolve under the base URL.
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
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/** The backend's calls: lists without input are GET, calls with a form built by ApiMapUtil are POST. */
interface Api {
    /**
     * GET paths are written here as literals and are absent from the Constants endpoint keys.
     */
    @GET("category/list")
    fun getCategory(): Call<CategoryBean>

    @FormUrlEncoded
    @POST(Constants.GOODS_LIST)
    fun getGoods(@FieldMap map: Map<String, String>): Call<GoodsBean>

    @FormUrlEncoded
    @POST(Constants.SEARCH)
    fun getSearch(@FieldMap map: Map<String, String>): Call<SearchBean>

    @GET("goods/hot_history")
    fun getHotHistory(): Call<HotHistoryBean>

    /**
     * The visitor call is the only one whose reply type starts with a non-null data object.
     */
    @FormUrlEncoded
    @POST(Constants.VISITOR)
    fun getVisitors(@FieldMap map: Map<String, String>): Call<UserBean>

    @FormUrlEncoded
    @POST(Constants.SIGNLIST)
    fun getSignList(@FieldMap map: Map<String, String>): Call<SignListBean>

    @FormUrlEncoded
    @POST(Constants.CLICKSIGN)
    fun getClickSign(@FieldMap map: Map<String, String>): Call<SignBean>

    @GET("liveness/exchange_list")
    fun getLivenessExchangeList(): Call<LivenessExchangeBean>

    /**
     * The liveness convert, collect, send-code, logout and feedback calls all return OtherBean, so
     * their callers can read only code and msg.
     */
    @FormUrlEncoded
    @POST(Constants.CONVERT)
    fun getLivenessToGold(@FieldMap map: Map<String, String>): Call<OtherBean>

    @FormUrlEncoded
    @POST(Constants.NOWHAVE)
    fun getNowHave(@FieldMap map: Map<String, String>): Call<NowHaveBean>

    @FormUrlEncoded
    @POST(Constants.EXCHANGE)
    fun getExchange(@FieldMap map: Map<String, String>): Call<ExchangeBean>

    @FormUrlEncoded
    @POST(Constants.NOWHOLD)
    fun getNowHold(@FieldMap map: Map<String, String>): Call<NowHoldBean>

    @FormUrlEncoded
    @POST(Constants.COLLECT)
    fun getCollect(@FieldMap map: Map<String, String>): Call<OtherBean>

    @FormUrlEncoded
    @POST(Constants.BUY_RECORD)
    fun getBuyRecord(@FieldMap map: Map<String, String>): Call<BuyRecordBean>

    @GET("contact/list")
    fun getContact(): Call<ContactBean>

    @GET("task/list")
    fun getTask(): Call<TaskBean>

    @FormUrlEncoded
    @POST(Constants.RE_NICK)
    fun getReNick(@FieldMap map: Map<String, String>): Call<NickBean>

    @FormUrlEncoded
    @POST(Constants.SEND_CODE)
    fun getSendCode(@FieldMap map: Map<String, String>): Call<OtherBean>

    /**
     * Bind-mobile and allow-push share BindingBean, so both replies expose the same goldcoin
     * field.
     */
    @FormUrlEncoded
    @POST(Constants.BINDMOBILE)
    fun getBindMobile(@FieldMap map: Map<String, String>): Call<BindingBean>

    @FormUrlEncoded
    @POST(Constants.ALLOWPUSH)
    fun getAllowPush(@FieldMap map: Map<String, String>): Call<BindingBean>

    @FormUrlEncoded
    @POST(Constants.LOGOUT)
    fun getLogout(@FieldMap map: Map<String, String>): Call<OtherBean>

    @FormUrlEncoded
    @POST(Constants.FEEDBACK)
    fun getFeedback(@FieldMap map: Map<String, String>): Call<OtherBean>

    @GET("rush/list")
    fun getRushBuy(): Call<RushBuyBean>

    @FormUrlEncoded
    @POST(Constants.CLICKRUSH)
    fun getCLickRush(@FieldMap map: Map<String, String>): Call<ClickRushBean>

    @GET("lottery/prizes")
    fun getPrizeArray(): Call<PrizeArrayBean>

    @FormUrlEncoded
    @POST(Constants.LOTTERY)
    fun getLottery(@FieldMap map: Map<String, String>): Call<LotteryBean>

    @FormUrlEncoded
    @POST(Constants.SEEVIDEO)
    fun getSeeVideo(@FieldMap map: Map<String, String>): Call<SeeVideoBean>

    @GET("article/category")
    fun getGLCategory(): Call<GLCategoryBean>

    @FormUrlEncoded
    @POST(Constants.ARTICLELISTS)
    fun getGlList(@FieldMap map: Map<String, String>): Call<GlListBean>

    @FormUrlEncoded
    @POST(Constants.READING)
    fun getReading(@FieldMap map: Map<String, String>): Call<ReadBean>

    @GET("share/url")
    fun getShareUrl(): Call<ShareBean>

    /**
     * Returns Share, not ShareBean: this reply carries goldcoin, while the GET share/url reply
     * carries down_url.
     */
    @FormUrlEncoded
    @POST(Constants.SHARE)
    fun getShare(@FieldMap map: Map<String, String>): Call<Share>
}
