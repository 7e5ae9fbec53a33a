/*
 * Restores the buffer spinner's selection from stored preferences, using the stored value directly
 * as the spinner position.
 */
package com.vallador.player.ui.settings

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope

internal class BufferSizeInitializer(
    private val spinnerBuffer: Spinner,
    private val fragment: SettingsFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        spinnerBuffer.setSelection(fragment.prefs.getBufferSize())
    }
}
