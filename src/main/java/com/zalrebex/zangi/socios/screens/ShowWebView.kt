package com.zalrebex.zangi.socios.screens

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page whose address comes in the "url" extra, following links inside the same view.
 */
class ShowWebView : AppCompatActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.webViewClient = WebViewClient()
        webView = view
        setContentView(view)
        // Without a "url" extra nothing is loaded and the screen stays blank.
        intent?.getStringExtra("url")?.let { view.loadUrl(it) }
    }

    /**
     * Back first steps through the pages visited in this view, and only then closes the screen.
     */
    override fun onBackPressed() {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
