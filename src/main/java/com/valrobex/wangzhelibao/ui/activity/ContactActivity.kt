/*
 * Lists contact methods fetched from the server and acts on a tapped entry. The activity is both
 * the Retrofit callback for doContact and the adapter's item-click callback. getContact only
 * starts the request, and onResponse or onFailure fills `list` and stops the refresh indicator.
 * Each successful response replaces the list contents rather than appending, since there is no
 * paging. Tapping the entry whose id is 1 opens a dialog; any other entry copies its number to the
 * clipboard as plain text.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.feisukj.base.BaseConstant
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.adapter.ContactAdapter
import com.valrobex.wangzhelibao.bean.ContactBean
import com.valrobex.wangzhelibao.http.HttpUtils
import com.valrobex.wangzhelibao.ui.dialog.ContanctDialog
import kotlinx.android.synthetic.main.activity_contact.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 联系我们
 */
class ContactActivity : BaseActivity(), Callback<ContactBean>, ContactAdapter.ItemClickCallback {

    private val adapter = ContactAdapter(this)
    /**
     * Items from the latest successful response, after any channel-specific removal.
     */
    private val list=ArrayList<ContactBean.ContactItemBean>()


    override fun getLayoutId(): Int {
        return R.layout.activity_contact
    }

    override fun initView() {
        mImmersionBar.statusBarDarkFont(true).statusBarColor(android.R.color.transparent).init()
        // Registers this activity so that item taps reach click.
        adapter.setCallBack(this)
        recyclerview.layoutManager = LinearLayoutManager(this)
        recyclerview.adapter = adapter
        getContact()

        barBack.setOnClickListener {
            finish()
        }

        smart.setOnRefreshListener {
            // A refresh re-requests the full list.
            getContact()
        }

    }

    /**
     * 获取联系方式
     */
    private fun getContact() {
        val http = HttpUtils()
        http.doContact(this)

    }


    override fun onFailure(call: Call<ContactBean>, t: Throwable) {
        smart.finishRefresh()
    }

    override fun onResponse(call: Call<ContactBean>, response: Response<ContactBean>) {
        try {
            if (response.body() != null) {
                if (response.body()?.code == 200) {
                    // Clearing first makes a refresh replace the rows instead of duplicating them.
                    list.clear()
                    response.body()?.data?.forEach {
                        list.add(it)
                    }
                    smart.finishRefresh()
                    // For one build channel the first item is dropped before display. The size
                    // check keeps removeAt(0) from throwing on an empty response.
                    if (BaseConstant.channel=="_huawei"&&list.size>0){
                        list.removeAt(0)
                    }
                    adapter.setData(list)
                } else {
                    ToastUtil.showToast(response.body()?.msg)
                    smart.finishRefresh()
                }

            } else {
                // With no parsed body, the error body text is shown.
                ToastUtil.showToast(response.errorBody()?.string())
                smart.finishRefresh()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun click(bean: ContactBean.ContactItemBean) {
        // The entry with id 1 shows a notice dialog instead of copying anything.
        if (bean.id==1){
            val dialog= ContanctDialog()
            dialog.setTitle("人工繁忙")
            dialog.setMsg("当前人工繁忙请使用QQ联系和邮箱联系，我们会即时处理。")
            dialog.show(supportFragmentManager,"提示")
        }else{
            val myClipboard:ClipboardManager= getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Every copied value gets the clip label "email", whatever kind of contact the item
            // is.
            var myClip: ClipData = ClipData.newPlainText("email", bean.number)
            myClipboard.setPrimaryClip(myClip)
            //读取数据
            if (myClipboard.hasPrimaryClip()){
                val primaryClip: ClipData? = myClipboard.getPrimaryClip()
                val item = primaryClip?.getItemAt(0);
                item?.text;
            }
            // The toast follows setPrimaryClip directly.
            ToastUtil.showToast("复制成功")

        }
    }

}
