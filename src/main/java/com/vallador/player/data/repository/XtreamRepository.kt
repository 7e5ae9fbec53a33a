package com.vallador.player.data.repository

import android.net.Uri

import com.vallador.player.data.api.XmltvParser
import com.vallador.player.data.api.XtreamApi
import com.vallador.player.data.models.AccountInfoResponse
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesInfo
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.VodInfo
import com.vallador.player.data.models.VodStream
import com.vallador.player.utils.StreamLog

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class XtreamRepository(
    private val server: String,
    private val username: String,
    private val password: String,
) {

    data class FullXmltvGuideResult(
        val guide: XmltvParser.XmltvGuide,
        val attempts: List<XmltvParser.XmltvUrlAttempt>,
    )

    private suspend fun <T> apiCall(call: () -> T?): Result<T> =
        withContext(Dispatchers.IO) {
            /**
             * The specific network exceptions are subclasses of IOException. They must be caught
             * before it, or their messages are never used.
             */
            try {
                val result = call()
                // A null from the API becomes an Error, so Success always holds data.
                if (result != null) Result.Success(result)
                else Result.Error("No data received from server")
            } catch (_: UnknownHostException) {
                Result.Error("Cannot reach server — check the URL and port number")
            } catch (_: ConnectException) {
                Result.Error("Connection refused — check server URL and port")
            } catch (_: SocketTimeoutException) {
                Result.Error("Request timed out — server may be slow or unreachable")
            } catch (e: IOException) {
                Result.Error("Network error: ${e.message ?: "unknown"}")
            } catch (e: Exception) {
                Result.Error(e.message ?: "Unexpected error — please try again")
            }
        }

    suspend fun getLiveCategories(): Result<List<Category>> =
        apiCall { XtreamApi.getLiveCategories(server, username, password) }

    suspend fun getLiveStreams(categoryId: String? = null): Result<List<LiveStream>> =
        apiCall { XtreamApi.getLiveStreams(server, username, password, categoryId) }

    suspend fun getVodCategories(): Result<List<Category>> =
        apiCall { XtreamApi.getVodCategories(server, username, password) }

    suspend fun getVodStreams(categoryId: String? = null): Result<List<VodStream>> =
        apiCall { XtreamApi.getVodStreams(server, username, password, categoryId) }

    suspend fun getVodInfo(vodId: Int): Result<VodInfo> =
        apiCall { XtreamApi.getVodInfo(server, username, password, vodId) }

    suspend fun getSeriesCategories(): Result<List<Category>> =
        apiCall { XtreamApi.getSeriesCategories(server, username, password) }

    suspend fun getSeries(categoryId: String? = null): Result<List<SeriesStream>> =
        apiCall { XtreamApi.getSeries(server, username, password, categoryId) }

    suspend fun getSeriesInfo(seriesId: Int): Result<SeriesInfo> =
        apiCall { XtreamApi.getSeriesInfo(server, username, password, seriesId) }

    suspend fun getShortEpg(streamId: Int, limit: Int = 10): Result<EpgResponse> =
        apiCall { XtreamApi.getShortEpg(server, username, password, streamId, limit) }

    suspend fun getSimpleEpg(streamId: Int): Result<EpgResponse> =
        apiCall { XtreamApi.getSimpleEpg(server, username, password, streamId) }

    suspend fun getStalkerEpg(
        streamId: Int,
        channelName: String,
        periodHours: Int = 48,
        minPastDays: Int = 0,
    ): Result<EpgResponse> =
        apiCall { XtreamApi.getStalkerEpgForChannel(server, username, password, streamId, channelName, periodHours, minPastDays) }

    /**
     * Tries the full XMLTV file with each query variant in order and returns on the first one that
     * parses. Every attempt is collected so the error can list all of them.
     */
    suspend fun getFullXmltvGuide(onStatus: ((String) -> Unit)? = null): Result<FullXmltvGuideResult> =
        withContext(Dispatchers.IO) {
            val base = server.trimEnd('/')
            // The credentials are encoded with URLEncoder, which is form encoding, because they go
            // in the query string. Path URLs use Uri.encode instead.
            val encodedUsername = URLEncoder.encode(username, "UTF-8")
            val encodedPassword = URLEncoder.encode(password, "UTF-8")
            val variants = listOf(
                "type=m3u_plus&output=mpegts",
                "type=m3u_plus&output=ts",
                "type=m3u_plus",
                "output=mpegts",
                "basic",
            )
            val attempts = mutableListOf<XmltvParser.XmltvUrlAttempt>()

            variants.forEach { variant ->
                val suffix = when (variant) {
                    "basic" -> ""
                    else -> "&$variant"
                }
                val url = "$base/xmltv.php?username=$encodedUsername&password=$encodedPassword$suffix"
                try {
                    // Each earlier variant has added exactly one attempt, so attempts.size + 1 is
                    // this variant's position in the list.
                    onStatus?.invoke("Trying XMLTV variant ${attempts.size + 1}/${variants.size}: $variant")
                    StreamLog.info("XtreamRepository", "trying XMLTV variant: ${StreamLog.maskUrl(url)}")
                    val result = XmltvParser.parseFromUrlWithDiagnostics(url, variant, onStatus)
                    attempts.add(result.attempt)
                    val programmes = result.guide.programmes.values.sumOf { it.size }
                    val channels = result.guide.channels.size
                    onStatus?.invoke(
                        "XMLTV variant worked: $variant · HTTP ${result.attempt.httpCode} · " +
                            "${formatBytes(result.attempt.bytesRead)} · $channels channels · $programmes programmes",
                    )
                    StreamLog.info(
                        "XtreamRepository",
                        "XMLTV variant OK variant=$variant http=${result.attempt.httpCode} bytes=${result.attempt.bytesRead} channels=$channels programmes=$programmes ms=${result.attempt.elapsedMs}",
                    )
                    // The attempts are copied into the result so later changes to the working list
                    // cannot reach the caller.
                    return@withContext Result.Success(FullXmltvGuideResult(result.guide, attempts.toList()))
                } catch (_: UnknownHostException) {
                    // A host that will not resolve fails the same way for every variant, so the
                    // loop stops here. Refused connections and timeouts go on to the next variant.
                    attempts.add(XmltvParser.XmltvUrlAttempt(variant, url, false, error = "Cannot reach XMLTV server"))
                    onStatus?.invoke("XMLTV variant failed: $variant · Cannot reach XMLTV server")
                    return@withContext Result.Error(formatXmltvAttemptErrors(attempts))
                } catch (_: ConnectException) {
                    attempts.add(XmltvParser.XmltvUrlAttempt(variant, url, false, error = "Connection refused"))
                    onStatus?.invoke("XMLTV variant failed: $variant · Connection refused")
                } catch (_: SocketTimeoutException) {
                    attempts.add(XmltvParser.XmltvUrlAttempt(variant, url, false, error = "Timed out"))
                    onStatus?.invoke("XMLTV variant failed: $variant · Timed out")
                } catch (e: XmltvParser.XmltvDownloadException) {
                    attempts.add(e.attempt)
                    onStatus?.invoke(
                        "XMLTV variant failed: $variant · HTTP ${e.attempt.httpCode} · ${formatBytes(e.attempt.bytesRead)} · ${e.attempt.error.ifBlank { "failed" }}",
                    )
                    StreamLog.info(
                        "XtreamRepository",
                        "XMLTV variant failed variant=$variant http=${e.attempt.httpCode} bytes=${e.attempt.bytesRead} error=${e.attempt.error}",
                    )
                } catch (e: Exception) {
                    val message = e.message ?: "Unknown error"
                    attempts.add(XmltvParser.XmltvUrlAttempt(variant, url, false, error = message))
                    onStatus?.invoke("XMLTV variant failed: $variant · $message")
                }
            }
            // Reached only when every variant failed without an unknown host.
            Result.Error(formatXmltvAttemptErrors(attempts))
        }

    /**
     * Loads the list on Dispatchers.IO. The API gets a check of this coroutine's
     * activity, so the download can stop once the caller is cancelled.
     */
    suspend fun streamLiveStreamsList(onProgress: (LiveStream) -> Unit): List<LiveStream> =
        withContext(Dispatchers.IO) { XtreamApi.streamLiveStreams(server, username, password, { coroutineContext.isActive }, onProgress) }

    suspend fun streamVodStreamsList(onProgress: (VodStream) -> Unit): List<VodStream> =
        withContext(Dispatchers.IO) { XtreamApi.streamVodStreams(server, username, password, { coroutineContext.isActive }, onProgress) }

    suspend fun streamSeriesList(onProgress: (SeriesStream) -> Unit): List<SeriesStream> =
        withContext(Dispatchers.IO) { XtreamApi.streamSeries(server, username, password, { coroutineContext.isActive }, onProgress) }


    suspend fun discoverPanelPin(): Result<String> =
        apiCall { XtreamApi.discoverPanelPin(server, username, password) }

    suspend fun getAccountInfo(): Result<AccountInfoResponse> =
        apiCall { XtreamApi.getAccountInfo(server, username, password) }
    // -------------------------------------------------------------------------
    // Stream URLs
    // -------------------------------------------------------------------------

    fun getLiveStreamUrl(streamId: Int, format: String = "ts"): String {
        val base = server.trimEnd('/')
        return "$base/live/${pathSegment(username)}/${pathSegment(password)}/$streamId.$format"
    }

    fun getVodStreamUrl(vodId: Int, extension: String): String {
        val base = server.trimEnd('/')
        return "$base/movie/${pathSegment(username)}/${pathSegment(password)}/$vodId.$extension"
    }

    fun getSeriesStreamUrl(episodeId: String, extension: String): String =
        "${server.trimEnd('/')}/series/${pathSegment(username)}/${pathSegment(password)}/$episodeId.$extension"

    fun getCatchupUrl(streamId: Int, startSec: Long, endSec: Long): String {
        val base = server.trimEnd('/')
        // Integer division rounds down to whole minutes, with a floor of 1. For example, 90 s
        // gives 1 and 30 s gives 0, which is raised to 1.
        val durationMin = maxOf(((endSec - startSec) / 60).toInt(), 1)
        // SimpleDateFormat is made fresh on each call because it cannot be shared across threads.
        val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        // The start time is formatted in the EPG display time zone, so the time in the URL matches
        // the time shown for the programme.
        sdf.timeZone = EpgEntry.displayTimeZone()
        val dateStr = sdf.format(Date(startSec * 1000))
        return "$base/timeshift/${pathSegment(username)}/${pathSegment(password)}/$durationMin/$dateStr/$streamId.ts"
    }

    /**
     * start must already be in the "yyyy-MM-dd:HH-mm" form, because it goes into the path
     * unchanged.
     */
    fun getCatchupUrl(streamId: Int, start: String, durationMinutes: Int): String {
        val base = server.trimEnd('/')
        return "$base/timeshift/${pathSegment(username)}/${pathSegment(password)}/$durationMinutes/$start/$streamId.ts"
    }

    /**
     * Uri.encode escapes characters such as '/' and spaces. This keeps a credential as a single
     * path segment.
     */
    private fun pathSegment(value: String): String =
        Uri.encode(value)

    private fun formatXmltvAttemptErrors(attempts: List<XmltvParser.XmltvUrlAttempt>): String {
        // Reached only if no variant was tried.
        if (attempts.isEmpty()) return "XMLTV unavailable: no URL variants attempted"
        val details = attempts.joinToString("; ") { attempt ->
            val http = if (attempt.httpCode > 0) "HTTP ${attempt.httpCode}" else "no HTTP"
            val size = if (attempt.bytesRead > 0) ", ${formatBytes(attempt.bytesRead)}" else ""
            "${attempt.variant}: $http$size, ${attempt.error.ifBlank { "failed" }}"
        }
        return "XMLTV unavailable. Tried ${attempts.size} full-file variant${if (attempts.size == 1) "" else "s"}: $details"
    }

    /**
     * Integer division truncates, so 1536 gives "1 KB" and 5000000 gives "4 MB". A negative count
     * prints "unknown size".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        bytes >= 0 -> "$bytes B"
        else -> "unknown size"
    }

}
