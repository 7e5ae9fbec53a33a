/*
 * Exposes the activity's live action button visibility update as a no-argument callback.
 */
package com.vallador.player.ui.player

class ApplyLiveActionButtonVisibilityAction(private val activity: PlayerActivity) :
    Function0<Unit> {

    override fun invoke() {
        activity.applyLiveActionButtonVisibility()
    }
}
