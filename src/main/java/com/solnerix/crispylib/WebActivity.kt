package com.solnerix.crispylib

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Opened from a notification when no target activity is set: shows the intent's address, if any.
 */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.dataString?.let { webView.loadUrl(it) }
    }
}
