/*
 * Fetches banner ads from the backend, then on the main thread shows the first ad in the footer
 * image, or hides the footer when there is none. Each branch sets footerAdAvailable before calling
 * updateFooterAdVisibility, so the update sees the new flag. Tapping the image opens the ad's
 * target URL. Closing it hides the footer and sets the MainActivity-level dismissed flag for this
 * run.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.net.Uri
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadFooterAd(base: String) {
    val items = BackendClient.fetchAds(base, "banner")
    withContext(Dispatchers.Main) {
        val item = items?.firstOrNull()
        // A null list, an empty list or a blank image URL all hide the footer.
        if (item == null || item.imageUrl.isBlank()) {
            footerAdAvailable = false
            updateFooterAdVisibility()
            return@withContext
        }
        val imageUrl = if (item.imageUrl.startsWith("http")) {
            item.imageUrl
        } else {
            base.trimEnd('/') + item.imageUrl
        }
        ImageLoader.load(imageUrl, binding.adFooterImage)
        binding.adFooterImage.setOnClickListener {
            openAd(item)
        }
        binding.adFooterClose.setOnClickListener {
            MainActivity.footerAdDismissedThisRun = true
            footerAdAvailable = false
            updateFooterAdVisibility()
        }
        footerAdAvailable = true
        updateFooterAdVisibility()
    }
}

private fun MainActivity.openAd(item: BackendClient.AdItem) {
    val url = item.targetUrl
    if (url.isBlank()) return
    // Any failure to parse or launch the URL, such as no activity handling it, is swallowed.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
