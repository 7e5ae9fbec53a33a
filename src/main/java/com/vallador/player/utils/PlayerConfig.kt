package com.vallador.player.utils

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object PlayerConfig {

    private lateinit var appCtx: Context

    /**
     * Reads appCtx, so init must run before first access or lateinit throws.
     */
    val bandwidthMeter by lazy {
        DefaultBandwidthMeter.Builder(appCtx).build()
    }

    // ── HTTP client & data source (shared across players) ─────────────────

    val httpClient by lazy {
        // No retries and a pool of zero idle connections, so every request opens a fresh socket,
        // matching the "Connection: close" header below.
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build()
    }

    val httpDataSourceFactory by lazy {
        // Every player shares this factory, so these headers go with every HTTP request;
        // Icy-MetaData asks ICY servers for inline stream metadata.
        OkHttpDataSource.Factory(httpClient)
            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
            .setDefaultRequestProperties(
                mapOf(
                    "Accept" to "*/*",
                    "Connection" to "close",
                    "Icy-MetaData" to "1",
                )
            )
    }

    fun createDataSourceFactory(context: Context): DataSource.Factory =
        DefaultDataSource.Factory(context.applicationContext, httpDataSourceFactory)

    // ── Extractors (shared) ──────────────────────────────────────────────

    /**
     * Extractors factory with a widened TS timestamp search window.
     */
    val extractorsFactory by lazy {
        // 282_000 bytes is 1,500 TS packets of 188 bytes each.
        DefaultExtractorsFactory()
            .setTsExtractorTimestampSearchBytes(
                282_000
            )
    }

    /**
     * HLS extractor factory with default settings.
     */
    val hlsExtractorFactory by lazy {
        DefaultHlsExtractorFactory()
    }

    // ── Load controls ────────────────────────────────────────────────────

    /**
     * Load control for a fast start:
     *
     * - min (10s) / max (30s) buffer.
     * - bufferForPlaybackMs (500ms): playback starts after half a second of data.
     * - bufferForPlaybackAfterRebufferMs (1500ms): after a stall, resume quickly.
     * - time thresholds take priority over size thresholds.
     */
    fun createLoadControl(): LoadControl {
        // Arguments are min, max, playback and after-rebuffer; the builder requires both start
        // thresholds not to exceed min, and min not to exceed max.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                10_000, 30_000,
                500,
                1_500
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * Alternate load control with larger buffers.
     */
    fun createBufferedLoadControl(): LoadControl {
        // Without time priority, the default byte limit can stop buffering before the 15 s
        // minimum.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 2_500, 5_000)
            .build()
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Guesses the MIME type from the file extension of a stream URL;
     * returns null when the extension is not recognised.
     */
    fun getMimeType(url: String): String? {
        val lower = url.lowercase()
        val path = lower.substringAfterLast('/').substringBefore('?')
        return when {
            // Plain .m3u is treated as HLS as well.
            path.endsWith(".m3u8") || path.endsWith(".m3u") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".mp4") -> MimeTypes.VIDEO_MP4
            path.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            else -> null
        }
    }

    fun init(context: Context) {
        appCtx = context.applicationContext
    }
}
