/*
 * Saves the subtitle size spinner position, captured when the object is built, into preferences
 * each time it is invoked.
 */
package com.vallador.player.ui.settings

import kotlinx.coroutines.CoroutineScope

internal class SubtitleSizeSaver(
    private val fragment: SettingsFragment,
    private val pos: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.prefs.setSubtitleSize(pos)
    }
}
