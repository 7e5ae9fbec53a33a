/*
 * Lets the subtitle search dialog call back into the activity's online subtitle search.
 */
package com.vallador.player.ui.player

class SearchSubtitlesCallback(private val activity: PlayerActivity) : (() -> Unit) {

    override fun invoke() {
        activity.searchOnlineSubtitles()
    }
}
