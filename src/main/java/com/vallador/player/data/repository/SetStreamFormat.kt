/*
 * Stores the chosen stream format string unchanged, with no validation against any known set of
 * formats.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_STREAM_FORMAT

suspend fun MutablePreferences.setStreamFormat(format: String) {
    this[KEY_STREAM_FORMAT] = format
}
