package com.vallador.player.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * TMDB v3 search, relative to the base URL TmdbClient gives Retrofit.
 */
interface TmdbApiService {

    @GET("search/movie")
    suspend fun searchMovie(
        @Query("api_key") apiKey: String,
        @Query("query") query: String
    ): Response<TmdbSearchResult>

    @GET("search/tv")
    suspend fun searchTv(
        @Query("api_key") apiKey: String,
        @Query("query") query: String
    ): Response<TmdbTvSearchResult>
}
