/*
 * Gson wrapper for a TMDB search response. An absent results field becomes an empty list.
 */
package com.vallador.player.data.api

import com.google.gson.annotations.SerializedName

data class TmdbSearchResult(
    @SerializedName("results") val results: List<TmdbMovieResult> = emptyList()
)
