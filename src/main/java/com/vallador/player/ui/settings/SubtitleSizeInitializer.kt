/*
 * Sets the subtitle size spinner to the position stored in preferences, using the stored value
 * directly as its index.
 */
package com.vallador.player.ui.settings

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope

internal class SubtitleSizeInitializer(
    private val spinnerSubSize: Spinner,
    private val fragment: SettingsFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        spinnerSubSize.setSelection(fragment.prefs.getSubtitleSize())
    }
}
