/*
 * Gson wrapper for a TV search response; results default to an empty list.
 */
package com.vallador.player.data.api

import com.google.gson.annotations.SerializedName

data class TmdbTvSearchResult(
    @SerializedName("results") val results: List<TmdbTvResult> = emptyList()
)
