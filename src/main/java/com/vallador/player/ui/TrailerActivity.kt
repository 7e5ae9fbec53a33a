/*
 * start stores the id as an intent extra, onCreate reads it back and builds a WebView that loads
 * the embed page with autoplay as the whole screen, and onDestroy releases that view.
 */
package com.vallador.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays a YouTube trailer full screen in the embedded web player. Back closes it.
 */
class TrailerActivity : AppCompatActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id, so the URL still builds.
        val videoId = intent.getStringExtra(EXTRA_VIDEO_ID).orEmpty()
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Without this, autoplay=1 would wait for a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            loadUrl("https://www.youtube.com/embed/$videoId?autoplay=1")
        }
        setContentView(webView)
    }

    override fun onDestroy() {
        // The view is destroyed and the field cleared, so nothing uses it after teardown.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIDEO_ID = "video_id"

        /** [videoId] is a bare YouTube video id. */
        fun start(context: Context, videoId: String) {
            context.startActivity(Intent(context, TrailerActivity::class.java).putExtra(EXTRA_VIDEO_ID, videoId))
        }
    }
}
