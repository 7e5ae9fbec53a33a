/*
 * Looks up poster image URLs on TMDB by movie or TV title. A single Retrofit service with
 * 10-second timeouts is built lazily on first use. Both searches take the first result's poster
 * path and prefix it with IMAGE_BASE. They return null on an HTTP error, empty results, a missing
 * poster, or any thrown exception.
 */
package com.vallador.player.data.api

import com.vallador.player.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object TmdbClient {
    private const val API_KEY = BuildConfig.TMDB_API_KEY
    const val IMAGE_BASE = "https://image.tmdb.org/t/p/w500"

    private val service: TmdbApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl("https://api.themoviedb.org/3/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbApiService::class.java)
    }

    suspend fun searchMoviePoster(title: String): String? {
        return try {
            val response = service.searchMovie(API_KEY, title)
            if (response.isSuccessful) {
                // For example, a poster path of "/abc.jpg" becomes IMAGE_BASE followed by
                // "/abc.jpg".
                response.body()?.results?.firstOrNull()?.posterPath
                    ?.let { "$IMAGE_BASE$it" }
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun searchTvPoster(title: String): String? {
        return try {
            val response = service.searchTv(API_KEY, title)
            if (response.isSuccessful) {
                response.body()?.results?.firstOrNull()?.posterPath
                    ?.let { "$IMAGE_BASE$it" }
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
