/*
 * Collects the app's shared constants: the backend address, SharedPreferences key names, Int ids
 * for tasks and for the free page's gold balls, and the relative paths of the calls that send a
 * body. Api puts those paths inside its @POST annotations, which accept only compile-time
 * constants, so every member here is a const val. RetrofitManager takes its base URL from BaseUrl.
 */
package com.valrobex.wangzhelibao

object Constants {
    /** The app's backend; the stand-in server of stubs/server listens here, on this machine. */
    const val BaseUrl = "http://localhost:18765"
    /**
     * Built from BaseUrl, so pointing BaseUrl elsewhere moves this address too.
     */
    const val URL = "$BaseUrl/page/exchange"
    const val WX_APP_ID = "wx0000000000000000"
    const val LIVENESS_TO_GOLD = 100

    // SharedPreferences keys
    const val USER_ID = "user_id"
    const val USER_UNIQUE = "user_unique"
    const val USER_GOLD_NUM = "user_gold_num"
    const val USER_LIVENESS_NUM = "user_liveness_num"
    const val USER_IS_SIGN = "user_is_sign"
    const val YINDAO = "yindao"
    const val SHARE_NUM = "share_num"
    const val SHARE_START_TIME = "share_start_time"
    const val TASK_DO_SEE_VIDEO = "task_do_see_video"
    const val TASK_DO_LUCKY_DRAW = "task_do_lucky_draw"
    const val LUCKY_NUM = "lucky_num"
    const val RUSH_REMIND = "rush_remind"

    // task ids of the task list
    const val TASK_ID_WATCH_VIDEO = 1
    const val TASK_ID_GONG_LUE = 2
    const val TASK_ID_JI_KA = 3
    const val TASK_ID_LUCKY_DRAW = 4
    const val TASK_ID_SHARE = 5
    const val TASK_ID_BIND_MOBILE = 6
    const val TASK_ID_BIND_WECHAT = 7
    const val TASK_ID_PUSH = 8

    // business ids of the gold balls on the free page
    const val sign_business = 1
    const val lottery_business = 2
    const val share_business = 3
    const val strategy_business = 4
    const val vdo_one_business = 5
    const val vdo_two_business = 6

    // endpoint keys: the path of each call that sends a body
    const val VISITOR = "customer/visitor"
    const val GOODS_LIST = "goods/list"
    const val SEARCH = "goods/search"
    const val SIGNLIST = "sign/list"
    const val CLICKSIGN = "sign/click"
    const val CONVERT = "liveness/convert"
    const val NOWHAVE = "customer/now_have"
    const val EXCHANGE = "goods/exchange"
    const val NOWHOLD = "free/now_hold"
    const val COLLECT = "free/collect"
    const val BUY_RECORD = "customer/buy_record"
    const val RE_NICK = "customer/re_nick"
    const val SEND_CODE = "customer/send_code"
    const val BINDMOBILE = "customer/bind_mobile"
    const val ALLOWPUSH = "customer/allow_push"
    const val LOGOUT = "customer/logout"
    const val FEEDBACK = "customer/feedback"
    const val CLICKRUSH = "rush/click"
    const val LOTTERY = "lottery/draw"
    const val SEEVIDEO = "task/see_video"
    const val ARTICLELISTS = "article/list"
    const val READING = "article/reading"
    const val SHARE = "task/share"
}
