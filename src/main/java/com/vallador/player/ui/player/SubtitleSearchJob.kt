/*
 * Loads the subtitle token and language from preferences, then has the track dialogs search and
 * apply subtitles for the playback title.
 */
package com.vallador.player.ui.player

import com.vallador.player.data.repository.PreferencesRepository

class SubtitleSearchJob(
    private val prefs: PreferencesRepository,
    private val activity: PlayerActivity,
    private val season: Int?,
    private val episode: Int?,
) {
    suspend operator fun invoke() {
        // A blank token is passed on as null.
        val token = prefs.getOpenSubsToken().ifBlank { null }
        val lang = prefs.getSubtitleLanguage()
        activity.trackDialogs.searchAndApplySubtitles(
            activity.playbackTitle, season, episode, activity.usingLibVLC, token, lang,
            SearchSubtitlesCallback(activity)
        )
    }
}
