/*
 * Shows one web page in a WebView. The address comes from the "extra_rss_url" intent extra, with a
 * fixed fallback address when the extra is absent, and the same address is used as the screen
 * title.
 */
package com.solvelio.android.ui.rss

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.solvelio.android.R
import kotlinx.android.synthetic.main.activity_rss_entry.*

class RssEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rss_entry)

        // Get rss url from intent
        val url = intent.getStringExtra("extra_rss_url") ?: "https://app.example"

        // Initialize WebView configuration
        webView.webViewClient = WebViewClient()

        // Update activity name and show back arrow
        title = url
        // The up arrow shown here is handled in onOptionsItemSelected by closing the activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load page
        webView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    // Return home
                    finish()
                    // Returning true marks the up action as handled, so the default navigation
                    // does not also run.
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
}
