/*
 * Writes the player's buffer size setting into the preferences being edited.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_BUFFER_SIZE

suspend fun MutablePreferences.setBufferSize(size: Int) {
    // The value is stored exactly as given, with no range check.
    this[KEY_BUFFER_SIZE] = size
}
