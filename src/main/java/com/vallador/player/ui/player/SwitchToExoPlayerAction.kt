/*
 * Exposes the activity's switch to ExoPlayer as a no-argument callback.
 */
package com.vallador.player.ui.player

class SwitchToExoPlayerAction(private val activity: PlayerActivity) :
    Function0<Unit> {

    override fun invoke() {
        activity.switchToExoPlayer()
    }
}
