// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.baseclass

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.feisukj.base.widget.loaddialog.LoadingDialog
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var mContext: Context
    protected lateinit var mImmersionBar: ImmersionBar
    protected lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        mContext = this
        mImmersionBar = ImmersionBar.with(this)
        loadingDialog = LoadingDialog(this)
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initData() {}

    fun visible(vararg views: View) {
        views.forEach { it.visibility = View.VISIBLE }
    }

    fun invisible(vararg views: View) {
        views.forEach { it.visibility = View.INVISIBLE }
    }

    fun gone(vararg views: View) {
        views.forEach { it.visibility = View.GONE }
    }
}
