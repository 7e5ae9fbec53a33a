package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * One series of get_series. backdropPath is null when the panel sends none.
 */
data class SeriesStream(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("last_modified") val lastModified: String = "",
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("cover") val cover: String = "",
    @SerializedName("rating") val rating: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null
)
