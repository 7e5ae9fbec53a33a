/*
 * On the UI thread, plays the next VOD-like item only when nextItemUrl is non-empty; otherwise it
 * does nothing.
 */
package com.vallador.player.ui.player

internal class PlayCurrentWithLibVlcNextTask(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            if (!activity.nextItemUrl.isNullOrEmpty()) {
                activity.playNextVodLikeItem()
            }
        }
    }
}
