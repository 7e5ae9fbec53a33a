package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

/**
 * user_info of player_api.php; auth is 1 when the panel accepted the credentials.
 */
data class UserInfo(
    @SerializedName("username") val username: String = "",
    @SerializedName("auth") val auth: Int = 0,
    @SerializedName("status") val status: String = "",
    @SerializedName("max_connections") val maxConnections: String = ""
)
