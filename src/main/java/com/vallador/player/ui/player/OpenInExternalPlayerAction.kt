/*
 * Exposes the activity's open-in-external-player step as a no-argument callback.
 */
package com.vallador.player.ui.player

class OpenInExternalPlayerAction(private val activity: PlayerActivity) :
    Function0<Unit> {

    override fun invoke() {
        activity.openInExternalPlayer()
    }
}
