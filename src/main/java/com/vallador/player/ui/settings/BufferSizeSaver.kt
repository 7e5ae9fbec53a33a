/*
 * Saves the given position, unconverted, as the buffer size through the fragment's preferences.
 */
package com.vallador.player.ui.settings

class BufferSizeSaver(
    private val fragment: SettingsFragment,
    private val position: Int,
) {
    suspend operator fun invoke() {
        fragment.prefs.setBufferSize(position)
    }
}
