/*
 * Sets the subtitle color spinner to the position stored in preferences, using the stored value
 * directly as its index.
 */
package com.vallador.player.ui.settings

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope

internal class SubtitleColorInitializer(
    private val spinnerSubColor: Spinner,
    private val fragment: SettingsFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        spinnerSubColor.setSelection(fragment.prefs.getSubtitleColor())
    }
}
