package com.vallador.player.data.api

import com.vallador.player.data.models.Category
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.VodStream

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Reads an M3U/M3U8 playlist (#EXTM3U header, #EXTINF lines with tvg-id, tvg-name, tvg-logo and
 * group-title) into live, movie and series entries, and builds categories and streams from them.
 */
object M3uParser {

    data class M3uEntry(
        val name: String,
        val url: String,
        val tvgId: String = "",
        val tvgName: String = "",
        val tvgLogo: String = "",
        val groupTitle: String = ""
    )

    data class M3uIndex(
        val liveEntries: List<M3uEntry>,
        val vodEntries: List<M3uEntry>,
        val seriesEntries: List<M3uEntry>,
        val duplicateSkipped: Int,
        // XMLTV URL from the header's url-tvg / x-tvg-url, or "".
        val epgUrl: String
    )

    data class ParseProgress(
        val uniqueEntries: Int,
        val liveCount: Int,
        val vodCount: Int,
        val seriesCount: Int,
        val duplicateSkipped: Int
    )

    private val VOD_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "webm", "mpg", "mpeg")
    private val ATTRIBUTE = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Downloads and parses the playlist line by line. onProgress runs once per new (not
     * duplicate) entry. Entries are de-duplicated by URL; the first one wins.
     */
    fun parseIndexFromUrl(url: String, onProgress: (ParseProgress) -> Unit): M3uIndex {
        val live = ArrayList<M3uEntry>()
        val vod = ArrayList<M3uEntry>()
        val series = ArrayList<M3uEntry>()
        val seenUrls = HashSet<String>()
        var duplicates = 0
        var epgUrl = ""
        var pendingInfo: String? = null

        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}".trim())
            val body = response.body ?: throw IOException("Empty playlist response")
            body.charStream().buffered().useLines { lines ->
                for (rawLine in lines) {
                    val line = rawLine.trim().removePrefix("\uFEFF")
                    when {
                        line.isEmpty() -> Unit
                        line.startsWith("#EXTM3U", ignoreCase = true) -> {
                            val attrs = attributes(line)
                            // A header may list several guides separated by commas; the first is used.
                            epgUrl = (attrs["url-tvg"] ?: attrs["x-tvg-url"]).orEmpty().substringBefore(',').trim()
                        }
                        line.startsWith("#EXTINF", ignoreCase = true) -> pendingInfo = line
                        line.startsWith("#") -> Unit
                        else -> {
                            val entry = entryOf(pendingInfo, line)
                            pendingInfo = null
                            if (!seenUrls.add(line)) {
                                duplicates++
                                continue
                            }
                            when (kindOf(line)) {
                                Kind.SERIES -> series.add(entry)
                                Kind.VOD -> vod.add(entry)
                                Kind.LIVE -> live.add(entry)
                            }
                            onProgress(ParseProgress(seenUrls.size, live.size, vod.size, series.size, duplicates))
                        }
                    }
                }
            }
        }
        return M3uIndex(live, vod, series, duplicates, epgUrl)
    }

    private enum class Kind { LIVE, VOD, SERIES }

    /** By path (/series/, /movie/) first, then by a file extension that marks a movie. */
    private fun kindOf(url: String): Kind {
        val path = url.substringBefore('?').lowercase(Locale.US)
        return when {
            "/series/" in path -> Kind.SERIES
            "/movie/" in path || "/movies/" in path -> Kind.VOD
            extensionOf(url) in VOD_EXTENSIONS -> Kind.VOD
            else -> Kind.LIVE
        }
    }

    private fun extensionOf(url: String): String =
        url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.US)

    private fun attributes(text: String): Map<String, String> =
        ATTRIBUTE.findAll(text).associate { it.groupValues[1].lowercase(Locale.US) to it.groupValues[2].trim() }

    /**
     * #EXTINF:-1 tvg-id="a" tvg-name="b" tvg-logo="c" group-title="d",Title — the title is what
     * follows the first comma outside quotes.
     */
    private fun entryOf(info: String?, url: String): M3uEntry {
        if (info == null) return M3uEntry(name = url, url = url)
        var inQuotes = false
        var comma = -1
        for (i in info.indices) {
            val c = info[i]
            if (c == '"') inQuotes = !inQuotes
            else if (c == ',' && !inQuotes) { comma = i; break }
        }
        val head = if (comma >= 0) info.substring(0, comma) else info
        val title = if (comma >= 0) info.substring(comma + 1).trim() else ""
        val attrs = attributes(head)
        val tvgName = attrs["tvg-name"].orEmpty()
        return M3uEntry(
            name = title.ifBlank { tvgName }.ifBlank { url },
            url = url,
            tvgId = attrs["tvg-id"].orEmpty(),
            tvgName = tvgName,
            tvgLogo = attrs["tvg-logo"].orEmpty(),
            groupTitle = attrs["group-title"].orEmpty()
        )
    }

    /** The group title is the category id, so it stays the same across reloads. */
    private fun categoryIdOf(entry: M3uEntry): String = entry.groupTitle.ifBlank { "Uncategorized" }

    /** One category per group, in order of first appearance. */
    fun categoriesFromEntries(entries: List<M3uEntry>): List<Category> =
        entries.map { categoryIdOf(it) }.distinct().map { Category(categoryId = it, categoryName = it) }

    /**
     * Ids come from the URL's hash, so they stay the same across reloads; a clash moves to the
     * next free positive id (0 is never used).
     */
    private fun streamIds(entries: List<M3uEntry>): List<Int> {
        val used = HashSet<Int>()
        return entries.map { entry ->
            var id = entry.url.hashCode() and Int.MAX_VALUE
            while (id == 0 || !used.add(id)) id = (id + 1) and Int.MAX_VALUE
            id
        }
    }

    fun liveStreamsFromLiveEntries(entries: List<M3uEntry>): List<LiveStream> {
        val ids = streamIds(entries)
        return entries.mapIndexed { i, entry ->
            LiveStream(
                num = i + 1,
                name = entry.name,
                streamId = ids[i],
                streamIcon = entry.tvgLogo,
                epgChannelId = entry.tvgId.takeIf { it.isNotBlank() },
                categoryId = categoryIdOf(entry),
                directSource = entry.url
            )
        }
    }

    fun vodStreamsFromVodEntries(entries: List<M3uEntry>): List<VodStream> {
        val ids = streamIds(entries)
        return entries.mapIndexed { i, entry ->
            VodStream(
                num = i + 1,
                name = entry.name,
                streamId = ids[i],
                streamIcon = entry.tvgLogo,
                categoryId = categoryIdOf(entry),
                containerExtension = extensionOf(entry.url),
                directSource = entry.url
            )
        }
    }
}
