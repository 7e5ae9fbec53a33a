/*
 * Stores the subtitle language code, falling back to a default when the input is blank.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_SUBTITLE_LANGUAGE

suspend fun MutablePreferences.setSubtitleLanguage(value: String) {
    // "" and "  " both become "en". " fr" is not blank, so it is stored untrimmed.
    this[KEY_SUBTITLE_LANGUAGE] = value.ifBlank { "en" }
}
