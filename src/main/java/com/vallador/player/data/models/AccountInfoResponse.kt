/*
 * Gson target for an account response, where either section is null when its key is absent.
 */
package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

data class AccountInfoResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
