/*
 * Sets the subtitle background spinner to the position stored in preferences, using the stored
 * value directly as its index.
 */
package com.vallador.player.ui.settings

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope

internal class SubtitleBgInitializer(
    private val spinnerSubBg: Spinner,
    private val fragment: SettingsFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        spinnerSubBg.setSelection(fragment.prefs.getSubtitleBg())
    }
}
