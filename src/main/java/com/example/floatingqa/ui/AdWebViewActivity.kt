/*
 * Shows a full-screen WebView for the URL passed in the "url" intent extra. JavaScript and DOM
 * storage are turned on, the close button finishes the activity, and Back steps through the page
 * history before leaving.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.example.floatingqa.databinding.ActivityAdWebviewBinding

class AdWebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val url = intent.getStringExtra("url") ?: ""

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = WebViewClient()

        binding.btnClose.setOnClickListener { finish() }

        // A missing or blank extra loads about:blank instead, so the WebView is never given an
        // empty URL.
        if (url.isNotBlank()) {
            binding.webView.loadUrl(url)
        } else {
            binding.webView.loadUrl("about:blank")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }
}
