package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * server_info of player_api.php; timezone is an id such as "Europe/London".
 */
data class ServerInfo(
    @SerializedName("url") val url: String = "",
    @SerializedName("timezone") val timezone: String = ""
)
