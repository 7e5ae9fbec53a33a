/*
 * Downloads XMLTV guide data, parses it into channel and programme maps, and matches app channels
 * to guide channel ids. parse streams the XML through a pull parser after checking the first two
 * bytes for gzip, and builds channels by id and programmes grouped by channel id, each list sorted
 * by start time. parseFromUrlWithDiagnostics wraps an OkHttp request around parse, counts the body
 * bytes, and describes the result in an XmltvUrlAttempt, either returned inside XmltvDownload or
 * carried by a thrown XmltvDownloadException. findBestChannelId runs a cascade from exact ids down
 * to fuzzy name scores, and getEpgForChannel and calculateMatchStats build on it. XMLTV_FORMATS is
 * the object's only shared state.
 */
package com.vallador.player.data.api

import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.LiveStream
import com.vallador.player.utils.StreamLog

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmltvParser {

    /**
     * One per channel element with a non-blank id; icon comes from the src attribute of an icon
     * nested inside the channel.
     */
    data class XmltvChannel(
        val id: String,
        val displayName: String,
        val icon: String = ""
    )

    /**
     * Both timestamps are epoch seconds; parse only builds programmes whose stop is greater than
     * their start.
     */
    data class XmltvProgramme(
        val channelId: String,
        val title: String,
        val description: String = "",
        val startTimestamp: Long,
        val stopTimestamp: Long
    )

    /**
     * Programme keys come from each programme's channel attribute, so a key may have no entry in
     * channels.
     */
    data class XmltvGuide(
        val channels: Map<String, XmltvChannel>,
        val programmes: Map<String, List<XmltvProgramme>>
    )

    /**
     * success is true only on the attempt returned with a guide; contentLengthBytes stays -1 when
     * the server gives no length.
     */
    data class XmltvUrlAttempt(
        val variant: String,
        val url: String,
        val success: Boolean,
        val httpCode: Int = 0,
        val httpMessage: String = "",
        val contentLengthBytes: Long = -1,
        val bytesRead: Long = 0,
        val channels: Int = 0,
        val programmes: Int = 0,
        val elapsedMs: Long = 0,
        val contentType: String = "",
        val error: String = ""
    )

    data class XmltvDownload(
        val guide: XmltvGuide,
        val attempt: XmltvUrlAttempt
    )

    /**
     * A blank error falls back to a generic message, so the exception text is never empty.
     */
    class XmltvDownloadException(
        val attempt: XmltvUrlAttempt
    ) : IOException(
        attempt.error.ifBlank { "XMLTV download failed" }
    )

    /**
     * Counts bytes as parse pulls them from the HTTP body, before parse's own gzip decoding.
     */
    private class CountingInputStream(
        input: InputStream
    ) : FilterInputStream(input) {
        var bytesRead = 0L
            private set

        override fun read(): Int {
            val value = super.read()
            // -1 marks end of stream and must not be counted.
            if (value >= 0) bytesRead++
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val count = super.read(b, off, len)
            // A count of -1 (end of stream) or 0 (zero-length request) leaves the total unchanged.
            if (count > 0) bytesRead += count
            return count
        }
    }

    /**
     * The formats are tried in order, zoned patterns first so an explicit offset such as "+0100"
     * is honoured; values with no offset are read as UTC.
     */
    private val XMLTV_FORMATS = listOf(
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
        SimpleDateFormat("yyyyMMddHHmm Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    )

    /**
     * Returns epoch seconds, or 0 for null, blank or unparseable text; parse treats a 0 start as
     * missing and drops that programme.
     */
    private fun parseXmltvTime(value: String?): Long {
        if (value.isNullOrBlank()) return 0
        val trimmed = value.trim()
        for (format in XMLTV_FORMATS) {
            try {
                // A null parse result moves to the next format through continue, and a thrown
                // parse error is swallowed so the next format is tried.
                return format.parse(trimmed)?.let { it.time / 1000L } ?: continue
            } catch (_: Exception) {
            }
        }
        return 0
    }

    /**
     * camelCase is split before lowercasing, because no capitals are left afterwards. Underscores
     * become spaces before the token strip, because "_" is a word character and would hide the \b
     * boundaries. Trace: "Sport_One_HD (UK)" becomes "sport_one_hd (uk)", then "sport_one_hd",
     * then "sport one hd", then "sport one".
     */
    private fun normalizeChannelKey(value: String): String {
        return value
            .replace(Regex("([a-z])([A-Z])"), "$1 $2")
            .lowercase(Locale.US)
            .replace(Regex("\\[[^\\]]*]"), " ")
            .replace(Regex("\\([^)]*\\)"), " ")
            .replace('_', ' ')
            .replace(Regex("\\b(fhd|uhd|hd|sd|hevc|h265|h264|4k|1080p|720p|50fps|60fps|vip|backup|raw)\\b"), " ")
            .replace(Regex("\\b(rai\\s*play|mediaset|sky|premium)\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\beurosports\\b"), "eurosport")
            .replace(Regex("^local\\s+"), "")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Two names match when their key sets share any entry. Trace: "Sport One UK" yields "sport one
     * uk", "sportoneuk", "sport one" and "sportone". A name made only of stripped words gives an
     * empty set, so it never matches by key.
     */
    private fun channelMatchKeys(value: String): Set<String> {
        val normalized = normalizeChannelKey(value)
        if (normalized.isBlank()) return emptySet()

        val compact = normalized.replace(" ", "")
        val withoutCountry = normalized
            .replace(Regex("\\b(uk|us|usa|it|ita|fr|de|es|pt|nl|pl|ro|al|ar|be|br|ca|ch|cz|gr|ie|in|se|tr)\\b"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
        val compactWithoutCountry = withoutCountry.replace(" ", "")

        return listOf(
            normalized,
            compact,
            withoutCountry,
            compactWithoutCountry,
            normalized.replace("eurosports", "eurosport"),
            normalized.replace("eurosports", "eurosport").replace(" ", ""),
            normalized.replace("^local\\s+".toRegex(), ""),
            normalized.replace("^local\\s+".toRegex(), "").replace(" ", "")
        ).filter { it.isNotBlank() }.toSet()
    }

    /**
     * Scores token overlap as a percentage of the smaller token set, adds 15 for a shared
     * all-digit token, and caps at 100. Only tokens of two or more characters count. Trace:
     * "Cinema 24 Plus" against "Cinema 24" gives 2 of 2 = 100, plus 15, capped at 100. "Cinema 24"
     * against "Cinema 25 Plus" gives 1 of 2 = 50 with no bonus.
     */
    private fun channelTokenScore(name: String, candidate: String): Int {
        val nameTokens = normalizeChannelKey(name)
            .split(' ')
            .filter { it.length >= 2 }
            .toSet()
        val candidateTokens = normalizeChannelKey(candidate)
            .split(' ')
            .filter { it.length >= 2 }
            .toSet()
        if (nameTokens.isEmpty() || candidateTokens.isEmpty()) return 0

        val intersection = nameTokens.intersect(candidateTokens).size
        val denominator = minOf(nameTokens.size, candidateTokens.size).coerceAtLeast(1)
        val numericBonus = if (nameTokens.any { token -> token.all { it.isDigit() } && token in candidateTokens }) 15 else 0
        return ((intersection * 100 / denominator) + numericBonus).coerceAtMost(100)
    }

    /**
     * Reads the whole stream and returns the guide. The caller owns input; parse closes only the
     * gzip wrapper it creates.
     */
    fun parse(input: InputStream, onProgress: ((String) -> Unit)? = null): XmltvGuide {
        val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
        // The read limit of 2 lets the two peeked bytes be unread by reset.
        buffered.mark(2)
        val first = buffered.read()
        val second = buffered.read()
        buffered.reset()

        // 0x1f 0x8b is the gzip magic header. An empty stream reads -1 here and is handled as
        // plain XML.
        val source = if (first == 0x1f && second == 0x8b) {
            StreamLog.info("XmltvParser", "detected gzipped XMLTV")
            onProgress?.invoke("XMLTV response is gzip-compressed; decompressing while parsing…")
            GZIPInputStream(buffered)
        } else {
            onProgress?.invoke("XMLTV response is plain XML; parsing stream…")
            buffered
        }

        val channels = LinkedHashMap<String, XmltvChannel>()
        val programmes = LinkedHashMap<String, MutableList<XmltvProgramme>>()

        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        // A null encoding lets the parser detect the encoding from the XML declaration.
        parser.setInput(source, null)

        // These flags and fields track the element being built. currentTag names the most recent
        // start tag, so each TEXT event is matched to the innermost open element.
        var eventType = parser.eventType
        var currentTag = ""
        var inChannel = false
        var inProgramme = false
        var channelId = ""
        var displayName = ""
        var channelIcon = ""
        var progChannelId = ""
        var progStart: Long = 0
        var progStop: Long = 0
        var progTitle = ""
        var progDesc = ""
        var lastProgress = System.currentTimeMillis()
        var progCount = 0

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // Lowercasing makes tag matching case-insensitive.
                    currentTag = parser.name?.lowercase(Locale.ROOT) ?: ""
                    when (currentTag) {
                        "channel" -> {
                            inChannel = true
                            channelId = parser.getAttributeValue(null, "id") ?: ""
                            // Reset on each new channel so values from the previous channel cannot
                            // carry over.
                            displayName = ""
                            channelIcon = ""
                        }
                        "programme" -> {
                            inProgramme = true
                            progChannelId = parser.getAttributeValue(null, "channel") ?: ""
                            progStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            progStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            progTitle = ""
                            progDesc = ""
                        }
                        "icon" -> {
                            // An icon outside a channel, such as one inside a programme, is
                            // ignored.
                            if (inChannel) {
                                channelIcon = parser.getAttributeValue(null, "src") ?: ""
                            }
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim().orEmpty()
                    if (text.isNotBlank()) {
                        when {
                            // When a channel has several display-name elements, the last non-blank
                            // one wins.
                            inChannel && currentTag == "display-name" -> displayName = text
                            inProgramme && currentTag == "title" -> progTitle = text
                            inProgramme && currentTag == "desc" -> progDesc = text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = parser.name?.lowercase(Locale.ROOT) ?: ""
                    when (tag) {
                        "channel" -> {
                            // Channels without an id are dropped. A repeated id replaces the
                            // earlier value but keeps its original position in the LinkedHashMap.
                            if (channelId.isNotBlank()) {
                                channels[channelId] = XmltvChannel(channelId, displayName, channelIcon)
                                val now = System.currentTimeMillis()
                                // Progress is throttled: it is sent on the first channel, on every
                                // 500th, or after 5 seconds since the last message.
                                if (channels.size == 1 || channels.size % 500 == 0 || now - lastProgress > 5_000) {
                                    onProgress?.invoke("Parsing XMLTV… ${channels.size} channels, $progCount programmes")
                                    lastProgress = now
                                }
                            }
                            inChannel = false
                        }
                        "programme" -> {
                            // Programmes missing a channel, a title or a parseable start are
                            // dropped.
                            if (progChannelId.isNotBlank() && progTitle.isNotBlank() && progStart > 0) {
                                // A missing or non-increasing stop defaults to 30 minutes after
                                // start: start 1000 with stop 0 gives stop 2800.
                                val stop = if (progStop > progStart) progStop else progStart + 1800
                                programmes.getOrPut(progChannelId) { mutableListOf() }.add(
                                    XmltvProgramme(progChannelId, progTitle, progDesc, progStart, stop)
                                )
                                progCount++
                                val now = System.currentTimeMillis()
                                // Same throttle as for channels, but every 5000 programmes.
                                if (progCount == 1 || progCount % 5_000 == 0 || now - lastProgress > 5_000) {
                                    onProgress?.invoke("Parsing XMLTV… ${channels.size} channels, $progCount programmes")
                                    lastProgress = now
                                }
                            }
                            inProgramme = false
                        }
                    }
                    // Clearing the tag stops text that follows a closing child from being assigned
                    // to that child.
                    currentTag = ""
                }
            }
            eventType = parser.next()
        }

        // The source need not be ordered; sortBy is stable, so programmes with equal starts keep
        // document order.
        programmes.values.forEach { programmeList ->
            if (programmeList.size > 1) programmeList.sortBy { it.startTimestamp }
        }

        // Closing the gzip reader frees its inflater now rather than at garbage collection.
        (source as? GZIPInputStream)?.close()
        // Each list only grows in the programme branch, so this total equals progCount.
        val totalProgs = programmes.values.sumOf { it.size }
        onProgress?.invoke("XMLTV parse complete: ${channels.size} channels, $totalProgs programmes")
        StreamLog.info("XmltvParser", "parsed ${channels.size} channels, $totalProgs programmes")
        return XmltvGuide(channels, programmes)
    }

    /**
     * Tries an exact key first, then the first key that matches ignoring case, in document order.
     */
    private fun channelById(guide: XmltvGuide, id: String): XmltvChannel? {
        return guide.channels[id]
            ?: guide.channels.entries.firstOrNull { it.key.equals(id, ignoreCase = true) }?.value
    }

    /**
     * Without the requirement every id passes; with it, the exact id must own a non-empty
     * programme list.
     */
    private fun isUsable(matchRequiresProgrammes: Boolean, guide: XmltvGuide, id: String): Boolean {
        return !matchRequiresProgrammes || !guide.programmes[id].isNullOrEmpty()
    }

    /**
     * Runs the steps in order and returns the first hit that passes isUsable. A hit that fails
     * falls through to the next step. Map iteration follows document order, so the earliest
     * matching guide entry wins.
     */
    private fun findBestChannelIdInternal(
        guide: XmltvGuide,
        channelId: String?,
        channelName: String?,
        requireProgrammes: Boolean
    ): String? {
        val byId = channelId?.trim().orEmpty()
        if (byId.isNotBlank()) {
            // The exact id may appear only under programmes and still count as found.
            if (isUsable(requireProgrammes, guide, byId) && (byId in guide.channels || byId in guide.programmes)) return byId

            // Channel ids are searched before programme-only ids.
            val ignoreCaseId = guide.channels.keys.firstOrNull { it.equals(byId, ignoreCase = true) }
                ?: guide.programmes.keys.firstOrNull { it.equals(byId, ignoreCase = true) }
            if (ignoreCaseId != null && isUsable(requireProgrammes, guide, ignoreCaseId)) return ignoreCaseId

            val normalizedId = channelMatchKeys(byId)
            // Adding the two key sets gives a set of channel ids followed by programme-only ids.
            // Trace: "sport.one.uk" and "SportOne" both produce "sportone", so they match.
            val normalizedIdMatch = (guide.channels.keys + guide.programmes.keys).firstOrNull { id ->
                channelMatchKeys(id).any { it in normalizedId }
            }
            if (normalizedIdMatch != null && isUsable(requireProgrammes, guide, normalizedIdMatch)) return normalizedIdMatch

            // Also compares the provider id's keys with guide display names.
            val channelIdMatch = guide.channels.values.firstOrNull { channel ->
                channelMatchKeys(channel.displayName).any { it in normalizedId } ||
                    channelMatchKeys(channel.id).any { it in normalizedId }
            }
            if (channelIdMatch != null && isUsable(requireProgrammes, guide, channelIdMatch.id)) return channelIdMatch.id
        }

        val byName = channelName?.trim().orEmpty()
        // With no usable id match and no name, there is nothing left to try.
        if (byName.isBlank()) return null

        val normalizedName = channelMatchKeys(byName)
        val exactDisplay = guide.channels.values.firstOrNull { it.displayName.equals(byName, ignoreCase = true) }
        if (exactDisplay != null && isUsable(requireProgrammes, guide, exactDisplay.id)) return exactDisplay.id

        val normalizedDisplay = guide.channels.values.firstOrNull { channel ->
            (channelMatchKeys(channel.displayName) + channelMatchKeys(channel.id)).any { it in normalizedName }
        }
        if (normalizedDisplay != null && isUsable(requireProgrammes, guide, normalizedDisplay.id)) return normalizedDisplay.id

        // Only usable channels compete; maxByOrNull keeps the first of equal scores. The winner
        // must still reach 75, which takeIf checks by recomputing its score.
        val fuzzy = guide.channels.values
            .filter { isUsable(requireProgrammes, guide, it.id) }
            .maxByOrNull { channel ->
                maxOf(
                    channelTokenScore(byName, channel.displayName),
                    channelTokenScore(byName, channel.id)
                )
            }
            ?.takeIf {
                maxOf(
                    channelTokenScore(byName, it.displayName),
                    channelTokenScore(byName, it.id)
                ) >= 75
            }
        if (fuzzy != null) return fuzzy.id

        return null
    }

    /**
     * The first pass prefers an id that has programme data. The second pass accepts any match, so
     * the returned id may have no programmes.
     */
    fun findBestChannelId(guide: XmltvGuide, channelId: String?, channelName: String?): String? {
        return findBestChannelIdInternal(guide, channelId, channelName, requireProgrammes = true)
            ?: findBestChannelIdInternal(guide, channelId, channelName, requireProgrammes = false)
    }

    /** Finds an XMLTV id that actually has programme data, or null if there is none. */
    fun findBestProgrammableChannelId(guide: XmltvGuide, channelId: String?, channelName: String?): String? {
        return findBestChannelIdInternal(guide, channelId, channelName, requireProgrammes = true)
    }

    /**
     * Returns an empty list when nothing matches or the match has no programmes. Each entry id
     * includes its index in the start-sorted list. nowPlayingRaw is "1" when the current epoch
     * second lies in the half-open range from start to stop, after EpgEntry.applyEpgOffset is
     * applied to both ends.
     */
    fun getEpgForChannel(guide: XmltvGuide, channelId: String?, channelName: String?): EpgResponse {
        val matchedId = findBestChannelId(guide, channelId, channelName)
        val programmes = matchedId?.let { guide.programmes[it] } ?: emptyList()
        return EpgResponse(programmes.mapIndexed { i, p ->
            EpgEntry(
                title = p.title,
                channelId = p.channelId,
                description = p.description,
                startTimestampRaw = p.startTimestamp.toString(),
                stopTimestampRaw = p.stopTimestamp.toString(),
                id = "xmltv_${p.channelId}_$i",
                nowPlayingRaw = if (EpgEntry.applyEpgOffset(p.startTimestamp) <= System.currentTimeMillis() / 1000 && EpgEntry.applyEpgOffset(p.stopTimestamp) > System.currentTimeMillis() / 1000) "1" else "0"
            )
        })
    }

    /** Match statistics: how many live streams have a matched XMLTV channel. */
    fun calculateMatchStats(guide: XmltvGuide, liveStreams: List<LiveStream>): Pair<Int, Int> {
        // Returns matched count to total count. Each stream runs the full two-pass cascade.
        if (liveStreams.isEmpty()) return 0 to 0
        val matched = liveStreams.count { stream ->
            findBestChannelId(guide, stream.epgChannelId, stream.name) != null
        }
        return matched to liveStreams.size
    }

    /**
     * Integer division truncates: 1536 gives "1 KB". A negative value, such as the -1 for an
     * unknown length, gives "unknown size".
     */
    private fun formatBytesForStatus(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024L -> "${bytes / (1024L * 1024L)} MB"
            bytes >= 1024L -> "${bytes / 1024L} KB"
            bytes >= 0 -> "$bytes B"
            else -> "unknown size"
        }
    }

    fun parseFromUrlWithDiagnostics(
        url: String,
        variant: String,
        onProgress: ((String) -> Unit)? = null
    ): XmltvDownload {
        // These are declared outside try so the catch can report how far the request got.
        val start = System.currentTimeMillis()
        var code = 0
        var message = ""
        var contentLength = -1L
        var contentType = ""
        var bytesRead = 0L

        return try {
            // A new client is built per call. The 300-second read timeout allows long gaps between
            // body chunks.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(360, TimeUnit.SECONDS)
                .build()
            // Setting Accept-Encoding by hand makes OkHttp pass the body through still compressed,
            // so parse does its own gzip detection.
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; en) XStreamPlayer/2.1.67")
                .header("Accept", "application/xml,text/xml,application/x-gzip,*/*")
                .header("Accept-Encoding", "gzip")
                .build()
            // use closes the response on every path, including the throws below.
            client.newCall(request).execute().use { response ->
                code = response.code
                message = response.message
                val body = response.body
                contentLength = body?.contentLength() ?: -1L
                contentType = body?.contentType()?.toString().orEmpty()
                onProgress?.invoke(
                    "XMLTV HTTP $code${if (message.isNotBlank()) " $message" else ""} · " +
                        "type=${contentType.ifBlank { "unknown" }} · length=${formatBytesForStatus(contentLength)}"
                )
                val startupElapsed = System.currentTimeMillis() - start
                // A non-2xx status fails before any body bytes are read, so bytesRead stays 0.
                if (!response.isSuccessful) {
                    throw XmltvDownloadException(
                        XmltvUrlAttempt(
                            variant = variant,
                            url = url,
                            success = false,
                            httpCode = code,
                            httpMessage = message,
                            contentLengthBytes = contentLength,
                            elapsedMs = startupElapsed,
                            contentType = contentType,
                            error = "HTTP $code${if (message.isNotBlank()) " $message" else ""}"
                        )
                    )
                }
                if (body == null) {
                    throw XmltvDownloadException(
                        XmltvUrlAttempt(
                            variant = variant,
                            url = url,
                            success = false,
                            httpCode = code,
                            httpMessage = message,
                            contentLengthBytes = contentLength,
                            elapsedMs = startupElapsed,
                            contentType = contentType,
                            error = "Empty XMLTV response"
                        )
                    )
                }
                onProgress?.invoke("HTTP 200 received; starting XMLTV body read and parse…")
                body.byteStream().use { stream ->
                    val counting = CountingInputStream(stream)
                    // The counting stream sits beneath parse's buffer, so the count includes
                    // buffered read-ahead.
                    val guide = parse(counting, onProgress)
                    bytesRead = counting.bytesRead
                    onProgress?.invoke("XMLTV body parsed · read ${formatBytesForStatus(bytesRead)}")
                    val totalProgrammes = guide.programmes.values.sumOf { it.size }
                    val elapsed = System.currentTimeMillis() - start
                    // A successful HTTP response whose document holds no usable channels or
                    // programmes is still reported as a failure.
                    if (guide.channels.isEmpty() && totalProgrammes == 0) {
                        throw XmltvDownloadException(
                            XmltvUrlAttempt(
                                variant = variant,
                                url = url,
                                success = false,
                                httpCode = code,
                                httpMessage = message,
                                contentLengthBytes = contentLength,
                                bytesRead = bytesRead,
                                elapsedMs = elapsed,
                                contentType = contentType,
                                error = "No XMLTV channels or programmes found"
                            )
                        )
                    }
                    // This return leaves the function from inside both use lambdas; use is inline,
                    // so both streams are still closed.
                    return XmltvDownload(
                        guide = guide,
                        attempt = XmltvUrlAttempt(
                            variant = variant,
                            url = url,
                            success = true,
                            httpCode = code,
                            httpMessage = message,
                            contentLengthBytes = contentLength,
                            bytesRead = bytesRead,
                            channels = guide.channels.size,
                            programmes = totalProgrammes,
                            elapsedMs = elapsed,
                            contentType = contentType
                        )
                    )
                }
            }
        } catch (e: XmltvDownloadException) {
            // Rethrown unchanged so its attempt details are not wrapped a second time.
            throw e
        } catch (e: Exception) {
            // Other failures, such as timeouts, I/O errors and XML parse errors, are wrapped with
            // the state gathered so far. bytesRead is set only after parse returns, so it stays 0
            // when parsing throws.
            throw XmltvDownloadException(
                XmltvUrlAttempt(
                    variant = variant,
                    url = url,
                    success = false,
                    httpCode = code,
                    httpMessage = message,
                    contentLengthBytes = contentLength,
                    bytesRead = bytesRead,
                    elapsedMs = System.currentTimeMillis() - start,
                    contentType = contentType,
                    error = e.message ?: e.javaClass.simpleName
                )
            )
        }
    }

    /** Fetch raw XMLTV from a URL. No auth, no filters — just the URL. */
    fun parseFromUrl(url: String): XmltvGuide {
        // Uses the variant label "configured"; a failure surfaces as XmltvDownloadException.
        return parseFromUrlWithDiagnostics(url, "configured").guide
    }
}
