// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /** Called once the view exists. */
    open fun initView() {}

    fun visible(vararg views: View) {
        views.forEach { it.visibility = View.VISIBLE }
    }

    fun gone(vararg views: View) {
        views.forEach { it.visibility = View.GONE }
    }
}
