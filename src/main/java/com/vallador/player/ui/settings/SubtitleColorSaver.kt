/*
 * Saves the subtitle color spinner position, captured when the object is built, into preferences
 * each time it is invoked.
 */
package com.vallador.player.ui.settings

import kotlinx.coroutines.CoroutineScope

internal class SubtitleColorSaver(
    private val fragment: SettingsFragment,
    private val pos: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.prefs.setSubtitleColor(pos)
    }
}
