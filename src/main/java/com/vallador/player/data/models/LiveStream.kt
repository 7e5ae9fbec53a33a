package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * One live channel of get_live_streams. Every field has a default, so Gson keeps it when the key
 * is missing and callers can build a stub from a few named fields. epgChannelId is often null.
 */
data class LiveStream(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String = "",
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("tv_archive") val tvArchive: Int = 0,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int = 0,
    @SerializedName("direct_source") val directSource: String = ""
)
