/*
 * Saves the subtitle background position, captured when the object is built, into preferences when
 * invoked.
 */
package com.vallador.player.ui.settings

import kotlinx.coroutines.CoroutineScope

internal class SubtitleBgSaver(
    private val fragment: SettingsFragment,
    private val pos: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.prefs.setSubtitleBg(pos)
    }
}
