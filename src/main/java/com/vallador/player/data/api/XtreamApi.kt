package com.vallador.player.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.vallador.player.data.models.AccountInfoResponse
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.EpisodeInfo
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesInfo
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.VodInfo
import com.vallador.player.data.models.VodStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Blocking client for an Xtream Codes panel's player_api.php. Callers run it off the main thread.
 * A non-2xx answer throws an IOException; an empty body gives null.
 */
object XtreamApi {

    /**
     * Panels send some fields in other shapes: "info": [] when a movie or episode has no info, and
     * backdrop_path as one string instead of a list. Those read as null and a one-item list
     * instead of failing the whole response.
     */
    private object LenientShapes : TypeAdapterFactory {
        private val emptyArrayAsNull = setOf<Class<*>>(VodInfo.Info::class.java, SeriesInfo.Info::class.java, EpisodeInfo::class.java)
        private val stringList = TypeToken.getParameterized(List::class.java, String::class.java)

        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val arrayAsNull = type.rawType in emptyArrayAsNull
            if (!arrayAsNull && type != stringList) return null
            val delegate = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) = delegate.write(out, value)

                @Suppress("UNCHECKED_CAST")
                override fun read(reader: JsonReader): T? = when {
                    arrayAsNull && reader.peek() == JsonToken.BEGIN_ARRAY -> { reader.skipValue(); null }
                    !arrayAsNull && reader.peek() == JsonToken.STRING -> listOf(reader.nextString()) as T
                    else -> delegate.read(reader)
                }
            }
        }
    }

    /** Shared with CacheRepository, so the cache reads and writes the same shapes. */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(LenientShapes)
        .create()

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Drops pooled sockets, so the next call opens fresh connections. */
    fun resetConnections() {
        client.connectionPool.evictAll()
    }

    private fun apiUrl(server: String, username: String, password: String, query: String): String {
        val encodedUsername = URLEncoder.encode(username, "UTF-8")
        val encodedPassword = URLEncoder.encode(password, "UTF-8")
        return "${server.trimEnd('/')}/player_api.php?username=$encodedUsername&password=$encodedPassword$query"
    }

    private fun execute(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} ${response.message}".trim())
        }
        return response
    }

    private inline fun <reified T> get(server: String, username: String, password: String, query: String): T? =
        execute(apiUrl(server, username, password, query)).use { response ->
            response.body?.charStream()?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }
        }

    /**
     * Reads the JSON array item by item, handing each to onProgress, and stops early once
     * isActive() turns false; the items read so far are returned.
     */
    private fun <T> streamList(url: String, type: Class<T>, isActive: () -> Boolean, onProgress: (T) -> Unit): List<T> {
        val adapter = gson.getAdapter(type)
        val items = ArrayList<T>()
        execute(url).use { response ->
            val body = response.body ?: return items
            JsonReader(body.charStream()).use { reader ->
                reader.beginArray()
                while (isActive() && reader.hasNext()) {
                    val item = adapter.read(reader) ?: continue
                    items.add(item)
                    onProgress(item)
                }
            }
        }
        return items
    }

    private fun categoryQuery(action: String, categoryId: String?): String =
        "&action=$action" + (categoryId?.let { "&category_id=${URLEncoder.encode(it, "UTF-8")}" } ?: "")

    /**
     * Without an action the panel answers with user_info and server_info. A panel that refuses
     * the credentials answers auth 0 (or an error status, thrown by execute).
     */
    fun getAccountInfo(server: String, username: String, password: String): AccountInfoResponse? {
        val info = get<AccountInfoResponse>(server, username, password, "") ?: return null
        if (info.userInfo?.auth != 1) error("Login rejected: invalid username or password (auth=0)")
        // The panel's zone is what the EPG and the timeshift URLs are given in.
        EpgEntry.configureFromServerTimeZone(info.serverInfo?.timezone)
        return info
    }

    fun getLiveCategories(server: String, username: String, password: String): List<Category>? =
        get(server, username, password, "&action=get_live_categories")

    fun getLiveStreams(server: String, username: String, password: String, categoryId: String?): List<LiveStream>? =
        get(server, username, password, categoryQuery("get_live_streams", categoryId))

    fun getVodCategories(server: String, username: String, password: String): List<Category>? =
        get(server, username, password, "&action=get_vod_categories")

    fun getVodStreams(server: String, username: String, password: String, categoryId: String?): List<VodStream>? =
        get(server, username, password, categoryQuery("get_vod_streams", categoryId))

    fun getVodInfo(server: String, username: String, password: String, vodId: Int): VodInfo? =
        get(server, username, password, "&action=get_vod_info&vod_id=$vodId")

    fun getSeriesCategories(server: String, username: String, password: String): List<Category>? =
        get(server, username, password, "&action=get_series_categories")

    fun getSeries(server: String, username: String, password: String, categoryId: String?): List<SeriesStream>? =
        get(server, username, password, categoryQuery("get_series", categoryId))

    fun getSeriesInfo(server: String, username: String, password: String, seriesId: Int): SeriesInfo? =
        get(server, username, password, "&action=get_series_info&series_id=$seriesId")

    fun getShortEpg(server: String, username: String, password: String, streamId: Int, limit: Int): EpgResponse? =
        get(server, username, password, "&action=get_short_epg&stream_id=$streamId&limit=$limit")

    /** The panel's full table for one stream, past programmes included. */
    fun getSimpleEpg(server: String, username: String, password: String, streamId: Int): EpgResponse? =
        get(server, username, password, "&action=get_simple_data_table&stream_id=$streamId")

    /**
     * No Stalker portal call exists in this app: this reads the stream's full Xtream table and
     * keeps what overlaps the window from minPastDays days ago to periodHours hours ahead.
     * channelName is not used.
     */
    fun getStalkerEpgForChannel(
        server: String,
        username: String,
        password: String,
        streamId: Int,
        channelName: String,
        periodHours: Int,
        minPastDays: Int
    ): EpgResponse? {
        val epg = getSimpleEpg(server, username, password, streamId) ?: return null
        val now = System.currentTimeMillis() / 1000
        val from = now - minPastDays * 86_400L
        val to = now + periodHours * 3_600L
        return EpgResponse(epg.epgListings.filter { it.stopTimestamp > from && it.startTimestamp < to })
    }

    fun streamLiveStreams(server: String, username: String, password: String, isActive: () -> Boolean, onProgress: (LiveStream) -> Unit): List<LiveStream> =
        streamList(apiUrl(server, username, password, "&action=get_live_streams"), LiveStream::class.java, isActive, onProgress)

    fun streamVodStreams(server: String, username: String, password: String, isActive: () -> Boolean, onProgress: (VodStream) -> Unit): List<VodStream> =
        streamList(apiUrl(server, username, password, "&action=get_vod_streams"), VodStream::class.java, isActive, onProgress)

    fun streamSeries(server: String, username: String, password: String, isActive: () -> Boolean, onProgress: (SeriesStream) -> Unit): List<SeriesStream> =
        streamList(apiUrl(server, username, password, "&action=get_series"), SeriesStream::class.java, isActive, onProgress)

    /**
     * player_api.php has no call that reveals a panel's parental PIN, and none is known to this
     * app, so there is never one to report.
     */
    fun discoverPanelPin(server: String, username: String, password: String): String? = null
}
