// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.valrobex.wangzhelibao.Constants

/** Shows the server's document chosen by the extra "type_key". */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(Constants.BaseUrl + "/document?type_key=" + intent.getIntExtra("type_key", 0))
    }
}
