package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

data class Season(
    @SerializedName("season_number") val seasonNumber: Int = 0,
    @SerializedName("cover_big") val coverBig: String = ""
)
