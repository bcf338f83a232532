package com.draronia.baseballking.util

import android.webkit.WebView
import android.webkit.WebViewClient

object WebviewUtils {

    /**
     * Pages open inside this WebView with JavaScript on, for the HTML it shows.
     */
    fun initWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
    }

}
