/*
 * Fills the window with a WebView that loads the intent's url extra, sending its optional headers
 * map as extra request headers; the title extra becomes the window title.
 */
package com.mhpza.comic.mvvm.view.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        setContentView(webView)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val headers = intent.getSerializableExtra("headers") as Map<String, String>? ?: emptyMap()
        webView.loadUrl(intent.getStringExtra("url") ?: "", headers)
    }
}
