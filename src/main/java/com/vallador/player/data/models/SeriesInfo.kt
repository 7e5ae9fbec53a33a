package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * get_series_info. episodes is keyed by season number as a string, e.g. "1".
 */
data class SeriesInfo(
    @SerializedName("seasons") val seasons: List<Season>? = null,
    @SerializedName("info") val info: Info? = null,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>? = null
) {
    data class Info(
        @SerializedName("plot") val plot: String? = null,
        @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
        @SerializedName("youtube_trailer") val youtubeTrailer: String? = null
    )
}
