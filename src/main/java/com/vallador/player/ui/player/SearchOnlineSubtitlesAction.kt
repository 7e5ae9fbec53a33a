/*
 * Exposes the activity's online subtitle search as a no-argument callback.
 */
package com.vallador.player.ui.player

class SearchOnlineSubtitlesAction(private val activity: PlayerActivity) :
    Function0<Unit> {

    override fun invoke() {
        activity.searchOnlineSubtitles()
    }
}
