package com.vallador.player.data.api

/**
 * OpenSubtitles client. So far only the login result the settings screen stores.
 */
object OpenSubtitlesApi {

    /** token is the session token sent with later requests. */
    data class LoginResult(val token: String)
}
