package com.draronia.baseballking.view

import android.os.Bundle

import com.draronia.baseballking.R
import com.draronia.baseballking.util.WebviewUtils
import com.draronia.baseballking.view.base.BaseActivity

import kotlinx.android.synthetic.main.activity_only_webview.*

class OnlyWebviewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_only_webview)

        // Settings are applied before the first load so they take effect on it.
        WebviewUtils.initWebView(web_view)
        intent.extras?.apply {
            // Without a "body" extra nothing is loaded. The HTML is loaded as it is, so "#" and "%"
            // in it are not read as URL encoding.
            getString("body")?.let { web_view.loadDataWithBaseURL(null, it, "text/html", "utf-8", null) }
        }
    }
}
