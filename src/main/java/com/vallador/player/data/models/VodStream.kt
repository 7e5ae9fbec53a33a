package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * One movie of get_vod_streams. rating stays a string because panels send it as a number or a
 * string.
 */
data class VodStream(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String = "",
    @SerializedName("added") val added: String = "",
    @SerializedName("rating") val rating: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("container_extension") val containerExtension: String = "",
    @SerializedName("direct_source") val directSource: String = ""
)
