/*
 * Settings screen showing the app name, version and a registration number. It has entries that
 * open the logout dialog, an external registration site, and four documents. The document entries
 * all start WebViewActivity and differ only in the type_key extra (0, 1, 5 or 4), which that
 * activity reads to pick what to show.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.content.Intent
import android.net.Uri
import com.feisukj.base.BaseConstant
import com.feisukj.base.WebViewActivity
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.PackageUtils
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.ui.dialog.LogoutDialog
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置
 */
class SettingActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()

        appName.text = PackageUtils.getAppName(this)

        // Prefixes the version name with "V", for example "V1.2.0".
        appVersion.text = "V" + BaseConstant.getVersionName()
        beian.text="粤ICP备19125317号-28A"

        beian.setOnClickListener {
            // ACTION_VIEW on an https URI goes to whichever app handles web links. startActivity
            // throws ActivityNotFoundException if no app can handle it.
            val uri = Uri.parse("https://beian.miit.gov.cn")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        barBack.setOnClickListener {
            finish()
        }

        zhuxiao.setOnClickListener {
            // The dialog is shown with an empty fragment tag.
            LogoutDialog().show(supportFragmentManager,"")
        }

        xieyi.setOnClickListener {
            val intent= Intent(this,WebViewActivity::class.java)
            // Each document entry passes its own type_key value; the value alone selects the page.
            intent.putExtra("type_key",0)
            startActivity(intent)
        }

        yinsi.setOnClickListener {
            val intent= Intent(this,WebViewActivity::class.java)
            intent.putExtra("type_key",1)
            startActivity(intent)
        }

        user_private.setOnClickListener {
            val intent= Intent(this,WebViewActivity::class.java)
            intent.putExtra("type_key",5)
            startActivity(intent)
        }

        sdk_list.setOnClickListener {
            val intent= Intent(this,WebViewActivity::class.java)
            intent.putExtra("type_key",4)
            startActivity(intent)
        }


    }
}
