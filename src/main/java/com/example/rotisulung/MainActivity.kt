package com.example.rotisulung

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webView)!!
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)!!

        webView.settings.javaScriptEnabled = true
        // A WebViewClient keeps every link inside the WebView instead of handing it to a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        webView.addJavascriptInterface(OfflineBridge(OfflineDatabase(this)), "OfflineDatabase")
        webView.loadUrl(SITE_URL)
    }

    companion object {
        // The site can't be had here, so the address points at this machine.
        const val SITE_URL = "http://localhost:8080/"
    }
}
