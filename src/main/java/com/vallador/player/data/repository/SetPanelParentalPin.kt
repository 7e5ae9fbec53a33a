/*
 * Stores the panel parental PIN as a salt and hash pair of hex strings. Both values are written in
 * the same edit.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_PANEL_PARENTAL_PIN_HASH
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_PANEL_PARENTAL_PIN_SALT

/**
 * The caller supplies values that are already hashed. Nothing is hashed or validated here.
 */
suspend fun MutablePreferences.setPanelParentalPin(saltHex: String, hashHex: String) {
    this[KEY_PANEL_PARENTAL_PIN_SALT] = saltHex
    this[KEY_PANEL_PARENTAL_PIN_HASH] = hashHex
}
