/*
 * Gson mapping of one TV search hit: optional poster and backdrop paths, and an id that defaults
 * to 0.
 */
package com.vallador.player.data.api

import com.google.gson.annotations.SerializedName

data class TmdbTvResult(
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("id") val id: Int = 0
)
