package com.vallador.player.data.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vallador.player.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Blocking client for the OpenSubtitles REST API: login, subtitle search and download. Callers run
 * it off the main thread. A non-2xx answer throws an IOException.
 */
object OpenSubtitlesApi {

    /** Where the API is served (a setting; points at this machine). */
    var baseUrl = "http://127.0.0.1:8089/api/v1"

    /** token is the session token sent with later requests. */
    data class LoginResult(val token: String)

    /** One subtitle file of a search; fileId is what downloadSubtitle asks for. */
    data class SubtitleResult(val fileId: Int, val fileName: String, val language: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = "application/json".toMediaType()

    private fun call(request: Request.Builder, token: String?): JsonObject {
        request.header("Api-Key", BuildConfig.OPENSUBTITLES_API_KEY)
            .header("User-Agent", "${BuildConfig.APPLICATION_ID} v${BuildConfig.VERSION_NAME}")
        token?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}".trim())
            return JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
        }
    }

    private fun post(path: String, body: JsonObject) =
        Request.Builder().url("$baseUrl$path").post(body.toString().toRequestBody(json))

    fun login(username: String, password: String): LoginResult {
        val body = JsonObject().apply { addProperty("username", username); addProperty("password", password) }
        return LoginResult(call(post("/login", body), null)["token"].asString)
    }

    /** Every file of every match; season and episode narrow the search when given. */
    fun searchSubtitles(query: String, season: Int?, episode: Int?, language: String, token: String?): List<SubtitleResult> {
        val url = "$baseUrl/subtitles".toHttpUrl().newBuilder().addQueryParameter("query", query)
        season?.let { url.addQueryParameter("season_number", it.toString()) }
        episode?.let { url.addQueryParameter("episode_number", it.toString()) }
        url.addQueryParameter("languages", language)
        return call(Request.Builder().url(url.build()), token).getAsJsonArray("data").flatMap { item ->
            val attributes = item.asJsonObject.getAsJsonObject("attributes")
            attributes.getAsJsonArray("files").map {
                val file = it.asJsonObject
                SubtitleResult(file["file_id"].asInt, file["file_name"].asString, attributes["language"].asString)
            }
        }
    }

    /** Asks for the file's download link and saves what it serves into targetDir. */
    fun downloadSubtitle(fileId: Int, token: String?, targetDir: File): File {
        val answer = call(post("/download", JsonObject().apply { addProperty("file_id", fileId) }), token)
        targetDir.mkdirs()
        val target = File(targetDir, File(answer["file_name"]?.asString ?: "$fileId.srt").name)
        client.newCall(Request.Builder().url(answer["link"].asString).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}".trim())
            target.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
        }
        return target
    }
}
