/*
 * Runs a product search screen that saves past queries, shows hot terms and pages through results
 * in a two-column grid. A query starts from the search button, the Enter key, a history tag or a
 * hot tag. Each of these sets `name` and resets `pageNum` to 1 before calling getSearch, and
 * getSearch's reply appends or replaces `searchList`. Saved queries go to RecordsDao, whose change
 * listener reruns initData so the history tags reload on an io thread and are redrawn on the main
 * thread. Result items call back into the exchange methods, which open ExchangeDialog, and that
 * dialog's ad callbacks end in reward or tip dialogs.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.KeyBoardUtlis
import com.feisukj.base.util.SPUtil
import com.feisukj.base.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.MainItemAdapter
import com.valrobex.wangzhelibao.adapter.SearchAdapter
import com.valrobex.wangzhelibao.bean.HotHistoryBean
import com.valrobex.wangzhelibao.bean.SearchBean
import com.valrobex.wangzhelibao.bean.SearchListItem
import com.valrobex.wangzhelibao.bean.SeeVideoBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.ExchangeDialog
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.TipDialog
import com.valrobex.wangzhelibao.utils.sql.RecordsDao
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchActivity : BaseActivity(), MainItemAdapter.ExchangeCallback, ExchangeDialog.ADCallback {

    /**
     * Created in initView and reached with !! by the record handlers and initData, so it must be
     * set before any of them run.
     */
    var mRecordsDao: RecordsDao? = null
    /**
     * Upper bound passed to getRecordsByNumber, so the history area shows at most ten saved
     * queries.
     */
    private val DEFAULT_RECORD_NUMBER = 10
    private var mRecordsAdapter: TagAdapter<String>? = null
    /**
     * Backs the history tags, and tag clicks read from it by position. initData replaces the
     * object itself, so hold no long-lived reference to an older list.
     */
    var recordList = mutableListOf<String>()
    /**
     * Filled only by getHotHistory and never cleared, so each response's names are added after any
     * already present.
     */
    var hotList = mutableListOf<String>()
    /**
     * Next page to request. New searches and refreshes reset it to 1, and getSearch raises it only
     * after a non-empty page is stored. getSearch also compares replies against it to drop stale
     * ones.
     */
    var pageNum = 1
    val pageSize = 12
    /**
     * Results gathered across pages; the grid adapter receives this same list through setData.
     */
    private var searchList = mutableListOf<SearchListItem>()
    private var adapter: SearchAdapter? = null
    /**
     * The query being paged. Refresh and load-more reuse it, and replies for any other query are
     * ignored.
     */
    var name = ""
    
    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()
        mRecordsDao = RecordsDao(this, "a")
        val et_search = findViewById<EditText>(R.id.et_search)
//过滤特殊字符
        setEditTextInputSpeChat(et_search)
        // The hot-term tags are built only inside this request's callback, after the names arrive.
        getHotHistory()
        adapter = SearchAdapter(this, searchList)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        mRecordsAdapter = object : TagAdapter<String>(recordList) {
            override fun getView(
                parent: FlowLayout?,
                position: Int,
                t: String
            ): View {
                // The container is passed with attachToRoot false only so the inflated view gets
                // its layout params; TagFlowLayout adds the returned view itself.
                val tv = LayoutInflater.from(this@SearchActivity)
                    .inflate(
                        R.layout.item_history,
                        findViewById<TagFlowLayout>(R.id.history_search_records),
                        false
                    ) as TextView
                tv.text = t
                return tv
            }
        }
        findViewById<TagFlowLayout>(R.id.history_search_records).adapter =
            mRecordsAdapter
        findViewById<TagFlowLayout>(R.id.history_search_records).setOnTagClickListener(object :
            TagFlowLayout.OnTagClickListener {
            override fun onTagClick(
                view: View?,
                position: Int,
                parent: FlowLayout?
            ) {
                findViewById<EditText>(R.id.et_search).setText("")
                findViewById<EditText>(R.id.et_search).setText(recordList[position])
                //让光标在最后
                findViewById<EditText>(R.id.et_search).setSelection(findViewById<EditText>(R.id.et_search).length())
                // pageNum and name must match the arguments before the call, or getSearch's reply
                // check treats the reply as stale and drops it.
                pageNum = 1
                name = recordList[position]
                // Unlike a hot-tag tap or the search button, this path does not call addRecords.
                getSearch(recordList[position], pageNum, pageSize)
            }
        })
        findViewById<TagFlowLayout>(R.id.history_search_records).setOnLongClickListener(object :
            TagFlowLayout.OnLongClickListener {
            override fun onLongClick(v: View?, position: Int) {
                // Only the positive button runs the deletion. Cancel simply closes the dialog.
                showDialog(
                    "确定要删除该条历史记录？"
                ) { dialog, which ->
                    mRecordsDao!!.deleteRecord(
                        recordList[position]
                    )
                }
            }
        })
        findViewById<ImageView>(R.id.deleteAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDialog(
                    "确定要删除全部历史记录?",
                    DialogInterface.OnClickListener { dialog, which ->
                        findViewById<TagFlowLayout>(
                            R.id.history_search_records
                        ).setLimit(true)
                        mRecordsDao!!.deleteUsernameAllRecords()
                    })
            }
        })
        findViewById<TextView>(R.id.search).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val key_word = findViewById<EditText>(
                    R.id.et_search
                ).text.toString()
                // Only a truly empty field is refused here; the input filter already rejects a
                // lone inserted space.
                if (key_word!= ""){
                    mRecordsDao!!.addRecords(key_word)
                    // Same order as the history-tag path: save, reset the page, set the query,
                    // then request.
                    pageNum = 1
                    name = key_word
                    getSearch(name, pageNum, pageSize)
                }else{
                    ToastUtil.showToast("内容不能为空")
                }
            }
        })
        // Any change the DAO reports reloads the history tags through initData.
        mRecordsDao?.setNotifyDataChanged(object : RecordsDao.NotifyDataChanged {
            override fun notifyDataChanged() {
                initData()
            }
        })
        findViewById<ImageView>(R.id.title_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Same rule as onBackPressed: an open result panel is closed first, and only a
                // second press leaves the screen.
                if (findViewById<SmartRefreshLayout>(R.id.smart).visibility == View.VISIBLE){
                    gone(findViewById<SmartRefreshLayout>(R.id.smart))
                }else{
                    finish()
                }
            }
        })
        findViewById<SmartRefreshLayout>(R.id.smart).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // A pull-to-refresh restarts the current query from the first page, so the reply
                // replaces rather than appends.
                pageNum = 1
                getSearch(name, pageNum, pageSize)
            }
        })
        findViewById<SmartRefreshLayout>(R.id.smart).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // pageNum already points past the last stored page. After pages 1 and 2 load it is
                // 3, so this asks for page 3.
                getSearch(name, pageNum, pageSize)
            }
        })
    }

    override fun initData() {
        super.initData()
        //创建被观察者
        val observable = Observable.create { emitter: ObservableEmitter<MutableList<String>> ->
            val recordsList = mRecordsDao!!.getRecordsByNumber(DEFAULT_RECORD_NUMBER)
            emitter.onNext(recordsList)
        } //io线程分发执行上述的任务
        observable.subscribeOn(Schedulers.io()) //主线程处理结果
            .observeOn(AndroidSchedulers.mainThread()) //订阅上游并处理下游结果
            .subscribe(object : Consumer<MutableList<String>> {
                override fun accept(strings: MutableList<String>) {
                    // Empties the old list, which the tag adapter was built with, then points
                    // recordList at the fresh one. setData below gives that new list to the
                    // adapter.
                    recordList.clear()
                    recordList = strings
                    // The heading, delete-all icon and tag area are shown or hidden together,
                    // depending on whether any record came back.
                    if (recordList.size != 0) {
                        visible(
                            findViewById<TextView>(R.id.tv_history),
                            findViewById<ImageView>(R.id.deleteAll),
                            findViewById<TagFlowLayout>(R.id.history_search_records)
                        )
                    } else {
                        invisible(
                            findViewById<TextView>(R.id.tv_history),
                            findViewById<ImageView>(R.id.deleteAll),
                            findViewById<TagFlowLayout>(R.id.history_search_records)
                        )
                    }
                    //如果已经创建过适配器，则刷新
                    if (mRecordsAdapter != null) {
                        mRecordsAdapter?.setData(recordList)
                        mRecordsAdapter?.notifyDataChanged()
                    }
                }
            })
    }

    /**
     * Shared confirm dialog. The positive button runs the given listener, and the negative button
     * has no listener, so it only dismisses the dialog.
     */
    private fun showDialog(
        dialogTitle: String,
        onClickListener: DialogInterface.OnClickListener?
    ) { //创建一个构造器
        val builder = AlertDialog.Builder(
            this@SearchActivity
        )
        builder.setMessage(dialogTitle)
        builder.setPositiveButton("确定", onClickListener)
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        dialog.show()
    }
    /**
     * Requests one page of results for the stored user. A user id of 0 counts as logged out: a
     * toast is shown and no request is made. The size argument is always pageSize, 12, at the
     * shown call sites.
     */
    fun getSearch(search_name:String,page:Int,size:Int){
        val sp = SPUtil.getInstance()
        val userId = sp.getInt(Constants.USER_ID)
        if (userId == 0) {
            ToastUtil.showToast("未登录")
            return
        }
        HttpUtils().doSearch(userId, search_name, page, size, object : Callback<SearchBean> {
            override fun onFailure(call: Call<SearchBean>, t: Throwable) {
                // When the request fails, the stored results stay as they are and only the pull
                // indicators are stopped.
                if (findViewById<SmartRefreshLayout>(R.id.smart)!=null){
                findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                }
            }

            override fun onResponse(call: Call<SearchBean>, response: Response<SearchBean>) {
                try {
                    // A late reply to an earlier query or page is dropped; the current one follows.
                    if (search_name != name || page != pageNum) return
                    val data = response.body()?.data
                    val list = data?.list
                    // An empty page returns before pageNum and the panel's visibility change. An
                    // empty first page (a new search or refresh with no hits) clears the earlier
                    // results and says so; an empty later page keeps them. A search with no hits
                    // does not open the result panel.
                    if (list != null && list.size == 0){
                        if (pageNum == 1){
                            searchList.clear()
                            adapter?.setData(searchList)
                            ToastUtil.showToast("没有搜索到相关商品")
                        }
                        if (findViewById<SmartRefreshLayout>(R.id.smart)!=null){
                            findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                            findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                        }
                        return
                    }
                    // Page 1 replaces the results and later pages append to them. For example, two
                    // full pages give 24 items, and pageNum ends at 3.
                    if (pageNum == 1){
                        searchList.clear()
                    }
                    // A missing list, from a null body or null data, throws here. The catch below
                    // then stops the indicators and leaves the stored state unchanged.
                    for (i in list!!){
                        searchList.add(i)
                    }
                    // Advanced only after the items are stored, so a failed or empty page asks for
                    // the same page number again next time.
                    pageNum ++
                    adapter?.setData(searchList)
                    // Hands this activity to the adapter as its ExchangeCallback, so item actions
                    // reach canExchange and notCanExchange.
                    adapter?.setCallback(this@SearchActivity)
                    visible(
                        findViewById<SmartRefreshLayout>(R.id.smart)
                    )
                    if (findViewById<SmartRefreshLayout>(R.id.smart)!=null){
                        findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    if (findViewById<SmartRefreshLayout>(R.id.smart)!=null){
                        findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.smart).finishLoadMore()
                    }
                }
            }
        })
    }
    /**
     * Loads hot search terms, orders them by count with the highest first, and builds the hot tag
     * area from them. On failure the hot heading is hidden.
     */
    private fun getHotHistory(){
        HttpUtils().doHotHistory(object : Callback<HotHistoryBean> {
            override fun onFailure(call: Call<HotHistoryBean>, t: Throwable) {
                invisible(
                    findViewById<TextView>(R.id.tv_hot)
                )
            }

            override fun onResponse(
                call: Call<HotHistoryBean>,
                response: Response<HotHistoryBean>
            ) {
                try {
                    val hotHistoryBean = response.body()
                    val data = hotHistoryBean?.data
                    data?.apply {
                        // Sorting is skipped when fewer than two entries arrive, since there is
                        // nothing to reorder.
                        if (data.size>1){
                            data.sortByDescending {
                                it.count
                            }
                        }
                    }
                    data?.forEach {
                        val name = it.name
                        hotList.add(name)
                    }
                    // The items inflate with the history container as their params parent, so both
                    // tag areas use the same item layout and params.
                    findViewById<TagFlowLayout>(R.id.hot_search_records).adapter = object :
                        TagAdapter<String>(hotList) {
                        override fun getView(
                            parent: FlowLayout?,
                            position: Int,
                            t: String
                        ): View {
                            val tv = LayoutInflater.from(this@SearchActivity)
                                .inflate(
                                    R.layout.item_history,
                                    findViewById<TagFlowLayout>(R.id.history_search_records),
                                    false
                                ) as TextView
                            tv.text = t
                            return tv
                        }
                    }
                    findViewById<TagFlowLayout>(R.id.hot_search_records).setOnTagClickListener(object :
                        TagFlowLayout.OnTagClickListener {
                        override fun onTagClick(
                            view: View?,
                            position: Int,
                            parent: FlowLayout?
                        ) {
                            findViewById<EditText>(R.id.et_search).setText("")
                            findViewById<EditText>(R.id.et_search).setText(hotList[position])
                            //让光标在最后
                            findViewById<EditText>(R.id.et_search).setSelection(findViewById<EditText>(R.id.et_search).length())
                            // Hot-tag taps are saved to history, so they show up among the recent
                            // records after the DAO reports the change.
                            mRecordsDao!!.addRecords(hotList[position])
                            pageNum = 1
                            name = hotList[position]
                            getSearch(hotList[position], pageNum, pageSize)
                        }
                    })
                    visible(
                        findViewById<TextView>(R.id.tv_hot)
                    )
                }catch (e:Exception){
                    e.printStackTrace()
                    // Any error while building the hot tags hides the heading; tags already
                    // attached are left as they are.
                    gone(
                        findViewById<TextView>(R.id.tv_hot)
                    )
                }
            }
        })
    }

    /**
     * The system back key follows the same rule as the title back icon.
     */
    override fun onBackPressed() {
        if (findViewById<SmartRefreshLayout>(R.id.smart).visibility == View.VISIBLE){
            gone(findViewById<SmartRefreshLayout>(R.id.smart))
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Both exchange callbacks open the same dialog with the flag passed through, and pass this
     * activity as its ADCallback.
     */
    override fun canExchange(
        isCanExchange: Boolean,
        user_id: Int?,
        commodity_id: Int?,
        commodity_name: String?
    ) {
        ExchangeDialog(this, isCanExchange, user_id, commodity_id, commodity_name, this)
            .show(supportFragmentManager, "")
    }

    override fun notCanExchange(
        isCanExchange: Boolean,
        user_id: Int?,
        commodity_id: Int?,
        commodity_name: String?
    ) {
        ExchangeDialog(this, isCanExchange, user_id, commodity_id, commodity_name, this)
            .show(supportFragmentManager, "")
    }

    /**
     * Filter run on every edit of the search field. It returns "" to drop the inserted text, null
     * to keep it, and it also treats a typed Enter as a search trigger.
     */
    private fun setEditTextInputSpeChat(editText: EditText) {
        editText.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                val speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"
                val pattern = Pattern.compile(speChat)
                val matcher = pattern.matcher(source.toString())
                // Returning "" drops the whole inserted chunk and returning null keeps it as
                // typed. One matching character rejects everything inserted with it, so pasting
                // "ab!" inserts nothing. A chunk that is exactly one space, or 10 or more
                // characters long, is also dropped. Once the field holds 10 characters every
                // insertion but Enter is rejected. Deletions still go through, because their source
                // is already empty.
                if (matcher.find() || source.equals(" ") || (dest.length >= 10 && source != "\n") || source.length >= 10) {
                    "" //这里的空字符串就是对特殊字符窜的拦截
                } else if (source == "\n") {//这里是对回车事件的处理，
                    val key_word = findViewById<EditText>(
                        R.id.et_search
                    ).text.toString()
                    if (key_word != ""){
                        // The keyboard is closed before the request so the result grid is not
                        // covered.
                        KeyBoardUtlis.autoDismissKeyBoard(
                            findViewById<EditText>(R.id.et_search)
                        )
                        mRecordsDao!!.addRecords(key_word)
                        pageNum = 1
                        name = key_word
                        getSearch(name, pageNum, pageSize)
                    }else{
                        ToastUtil.showToast("内容不能为空")
                    }
                    ""
                } else {
                    null
                }
            }
        )
    }

    override fun itemClick() {
    }

    /**
     * Shows the reward dialog with the coin amount. commitAllowingStateLoss lets the dialog commit
     * go through even after the activity's state is saved, instead of throwing.
     */
    override fun seeAdCallback(gold: Int) {
        supportFragmentManager.beginTransaction().add(Gold_RewardDialog(gold),
            null
        ).commitAllowingStateLoss()
    }

    /**
     * Shown when the ad was not watched to the end, so no coins are given.
     */
    override fun noWatch() {
        val tipDialog =
            TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励")
        supportFragmentManager.beginTransaction().add(tipDialog, null)
            .commitAllowingStateLoss()
    }

    /**
     * Shows the message it receives as the tip text.
     */
    override fun noLive(string: String) {
        val tipDialog =
            TipDialog().setTitle("温馨提示").setMsg(string)
        supportFragmentManager.beginTransaction().add(tipDialog, null)
            .commitAllowingStateLoss()
    }

    /**
     * Fallback when the ad fails: a separate ad video dialog is opened. If it is watched to the
     * end, the server is told, and its reply decides whether coins are shown.
     */
    override fun AdError() {
        supportFragmentManager.beginTransaction().add(AdVideoDialog(object :
            AdVideoDialog.AdVideoCallback {
            override fun typeCode(isComplete: Boolean) {
                if (isComplete) {
                    //完整观看
                    val sp = SPUtil.getInstance()
                    val userId = sp.getInt(Constants.USER_ID)
                    // Same logged-out rule as getSearch: a user id of 0 shows a toast and sends no
                    // request.
                    if (userId == 0) {
                        ToastUtil.showToast("未登录")
                        return
                    }
                    HttpUtils().doSeeVideo(userId, object : Callback<SeeVideoBean> {
                        override fun onFailure(call: Call<SeeVideoBean>, t: Throwable) {
                            supportFragmentManager.beginTransaction().add(
                                TipDialog().setTitle("温馨提示").setMsg(
                                    "因连接服务器失败，未能获得金币奖励"
                                ), null
                            ).commitAllowingStateLoss()
                        }

                        override fun onResponse(
                            call: Call<SeeVideoBean>,
                            response: Response<SeeVideoBean>
                        ) {
                            try {
                                if (response.body() != null) {
                                    // The code is compared as the string "200". Any other code, or
                                    // a null body, shows nothing at all.
                                    if (response.body()?.code == "200") {
                                        // The time of this successful viewing is stored under the
                                        // see-video task key.
                                        SPUtil.getInstance().putLong(
                                            Constants.TASK_DO_SEE_VIDEO,
                                            System.currentTimeMillis()
                                        )
                                        // A null coin amount throws here, and the catch below
                                        // shows the server-failure tip instead of a reward.
                                        supportFragmentManager.beginTransaction().add(
                                            Gold_RewardDialog(
                                                response.body()?.data?.goldcoin!!
                                            ),
                                            null
                                        ).commitAllowingStateLoss()
                                    }
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                supportFragmentManager.beginTransaction().add(
                                    TipDialog().setTitle("温馨提示").setMsg(
                                        "因连接服务器失败，未能获得金币奖励"
                                    ), null
                                ).commitAllowingStateLoss()
                            }
                        }
                    })
                } else {
                    supportFragmentManager.beginTransaction().add(
                        TipDialog().setTitle("温馨提示").setMsg("因未观看完整视频，无法获得金币奖励"),
                        null
                    ).commitAllowingStateLoss()
                }
            }

        }), null).commitAllowingStateLoss()
    }
}
