/*
 * Models one program-guide entry whose fields arrive as strings. It turns them into epoch-second
 * times, numeric flags and readable text. The timestamp getters use the raw timestamp when it is
 * positive. Otherwise they parse the date string in the shared server time zone, then add the
 * shared minute offset. The companion's volatile fields hold that shared state, so the configure
 * functions should run before timestamps are read. Getters recompute on every access, so later
 * configuration changes take effect at once.
 */
package com.vallador.player.data.models

import android.util.Base64
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs

data class EpgEntry(
    @SerializedName("id")              val id: String = "",
    @SerializedName("epg_id")          val epgId: String = "",
    @SerializedName("title")           val title: String = "",
    @SerializedName("lang")            val lang: String = "",
    @SerializedName("start")           val start: String = "",
    @SerializedName("end")             val end: String = "",
    @SerializedName("description")     val description: String = "",
    @SerializedName("channel_id")      val channelId: String = "",
    @SerializedName("start_timestamp") val startTimestampRaw: String = "0",
    @SerializedName("stop_timestamp")  val stopTimestampRaw: String = "0",
    @SerializedName("now_playing")     val nowPlayingRaw: String = "0",
    @SerializedName("has_archive")     val hasArchiveRaw: String = "0"
) {
    // A missing or non-positive raw timestamp falls back to parsing the date string
    val startTimestamp: Long get() = applyEpgOffset((startTimestampRaw.toLongOrNull() ?: 0L).let { if (it <= 0L) parseDateToTimestamp(start) else it })
    /**
     * Same fallback as the start time: a raw value of "0" or a non-numeric one falls back to
     * parsing the end date string.
     */
    val stopTimestamp: Long get() = applyEpgOffset((stopTimestampRaw.toLongOrNull() ?: 0L).let { if (it <= 0L) parseDateToTimestamp(end) else it })
    fun decodedTitle(): String = decodeMaybeBase64(title)
    fun decodedDescription(): String = decodeMaybeBase64(description)
    /**
     * Only a non-numeric raw value (such as empty) triggers the time check. The start must be
     * positive and not after now, and the stop must be after now.
     */
    val nowPlaying: Int get() = nowPlayingRaw.toIntOrNull() ?: if (startTimestamp in 1..(System.currentTimeMillis() / 1000) && stopTimestamp > (System.currentTimeMillis() / 1000)) 1 else 0
    val hasArchive: Int get() = hasArchiveRaw.toIntOrNull() ?: 0

    companion object {
        /**
         * Every positive timestamp gets this many minutes added; Volatile makes writes from one
         * thread visible to others.
         */
        @Volatile var epgTimeOffsetMinutes: Int = 0
        @Volatile var serverTimeZone: TimeZone? = null
        @Volatile var epgDisplayTimeZone: TimeZone? = null

        /**
         * Tried in order, and the first pattern that parses wins; a string without seconds fails
         * the first pattern and falls through.
         */
        private val dateFormats = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

        /**
         * A null or blank id clears the server zone; the display zone is filled only when still
         * unset, so an earlier explicit choice survives.
         */
        fun configureFromServerTimeZone(timeZoneId: String?) {
            serverTimeZone = timeZoneId?.takeIf { it.isNotBlank() }?.let {
                runCatching { TimeZone.getTimeZone(it) }.getOrNull()
            }
            if (epgDisplayTimeZone == null) {
                epgDisplayTimeZone = serverTimeZone
            }
        }

        fun configureFromStalkerProfileJson(profileJson: String?) {
            profileJson?.takeIf { it.isNotBlank() }?.let { json ->
                runCatching {
                    // The capture may hold JSON-escaped slashes, which the replace turns into
                    // plain ones before the zone lookup.
                    val defaultTimeZone = Regex("""(?i)\"default_timezone\"\s*:\s*\"([^\"]+)\"""")
                        .find(json)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.replace("\\/", "/")
                        ?.takeIf { it.isNotBlank() }

                    if (!defaultTimeZone.isNullOrBlank()) {
                        serverTimeZone = TimeZone.getTimeZone(defaultTimeZone)
                        epgDisplayTimeZone = serverTimeZone
                        // This return leaves the whole function from inside the inline
                        // runCatching, so timezone_diff is ignored once a named zone is found.
                        return
                    }

                    // Matches an optionally quoted, signed number with optional decimals.
                    val timezoneDiffRaw = Regex("""(?i)\"timezone_diff\"\s*:\s*\"?(-?\d+(?:\.\d+)?)""")
                        .find(json)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.takeIf { it.isNotBlank() }
                        ?: return@runCatching

                    // Small values are hours, medium values minutes, anything larger seconds
                    val diffValue = timezoneDiffRaw.toDoubleOrNull() ?: 0.0
                    // Example: 3 gives 10800 s, -180 gives -10800 s, and 7200 stays 7200 s.
                    val diffSeconds = when {
                        abs(diffValue) <= 14.0 -> diffValue * 3600.0
                        abs(diffValue) <= 1440.0 -> diffValue * 60.0
                        else -> diffValue
                    }

                    // SimpleTimeZone takes a raw offset in milliseconds; unlike
                    // configureFromServerTimeZone, this also overwrites the display zone.
                    serverTimeZone = SimpleTimeZone((diffSeconds * 1000.0).toInt(), "Stalker/Portal")
                    epgDisplayTimeZone = serverTimeZone
                }
            }
        }

        fun decodeMaybeBase64(value: String): String {
            val raw = value.trim()
            if (raw.isBlank()) {
                return raw
            }

            // Ordinary words such as "News" also pass this check, so the decoded text is vetted
            // below.
            val looksBase64 = raw.length % 4 == 0 &&
                raw.matches(Regex("^[A-Za-z0-9+/=\\r\\n]+$"))
            if (!looksBase64) {
                return raw
            }

            return runCatching {
                val decoded = String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8).trim()
                // Decoded text that is blank, holds control characters other than line breaks or
                // tabs, or holds replacement characters from bad UTF-8 is rejected. A decode
                // exception also falls back to the raw string.
                if (decoded.isBlank() || decoded.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' } || '\uFFFD' in decoded) {
                    raw
                } else {
                    decoded
                }
            }.getOrDefault(raw)
        }

        fun applyEpgOffset(timestamp: Long): Long {
            // Zero and negative values pass through unchanged so that "missing" stays 0. Example:
            // with an offset of 30, 1000 becomes 2800.
            return if (timestamp <= 0L || epgTimeOffsetMinutes == 0) {
                timestamp
            } else {
                timestamp + (epgTimeOffsetMinutes * 60L)
            }
        }

        fun parseDateToTimestamp(dateStr: String): Long {
            if (dateStr.isBlank()) return 0L
            // Dates carry no zone of their own, so they are read in the server zone, or in UTC if
            // none is set.
            val timeZone = serverTimeZone ?: TimeZone.getTimeZone("UTC")
            for (fmt in dateFormats) {
                try {
                    val sdf = SimpleDateFormat(fmt, Locale.US)
                    sdf.timeZone = timeZone
                    val date = sdf.parse(dateStr)
                    // Date.time is in milliseconds; dividing yields epoch seconds to match the raw
                    // timestamps.
                    if (date != null) return date.time / 1000
                } catch (_: Exception) {}
            }
            return 0L
        }

        fun displayTimeZone(): TimeZone {
            // Prefers the display zone, then the server zone, then the device default.
            return epgDisplayTimeZone ?: serverTimeZone ?: TimeZone.getDefault()
        }
    }
}
