package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * get_vod_info. info is null when the panel sends none.
 */
data class VodInfo(
    @SerializedName("info") val info: Info? = null
) {
    data class Info(
        @SerializedName("movie_image") val movieImage: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("genre") val genre: String? = null,
        @SerializedName("director") val director: String? = null,
        @SerializedName("cast") val cast: String? = null,
        @SerializedName("duration") val duration: String? = null,
        @SerializedName("releasedate") val releaseDate: String? = null,
        @SerializedName("rating") val rating: String? = null,
        @SerializedName("youtube_trailer") val youtubeTrailer: String? = null
    )
}
