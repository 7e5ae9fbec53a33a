/*
 * Server base URL and login taken from a playlist URL; output is optional.
 */
package com.vallador.player.data.api

data class XtreamM3uCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
    val output: String? = null
)
