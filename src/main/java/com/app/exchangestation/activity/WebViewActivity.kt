/*
 * Shows the page whose address comes in the url extra, with JavaScript on. A plain WebViewClient
 * keeps followed links inside this view, and a missing extra loads an empty address.
 */
package com.app.exchangestation.activity

import android.os.Bundle
import android.webkit.WebViewClient
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity() {
    override fun initLayout() = R.layout.activity_web_view

    override fun initView(savedInstanceState: Bundle?) {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    // Back steps through the page history before it leaves the screen.
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
