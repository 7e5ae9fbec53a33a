/*
 * Gson model for one TMDB search hit. When a field is absent, its default of null or zero applies.
 */
package com.vallador.player.data.api

import com.google.gson.annotations.SerializedName

data class TmdbMovieResult(
    @SerializedName("poster_path")  val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("id")           val id: Int = 0
)
