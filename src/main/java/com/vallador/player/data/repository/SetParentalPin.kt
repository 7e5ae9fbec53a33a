/*
 * Stores the parental PIN as salt and hash hex strings. Both keys are set in one edit so they stay
 * paired.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_PARENTAL_PIN_HASH
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_PARENTAL_PIN_SALT

/**
 * No hashing happens here; the inputs are written exactly as given.
 */
suspend fun MutablePreferences.setParentalPin(saltHex: String, hashHex: String) {
    this[KEY_PARENTAL_PIN_SALT] = saltHex
    this[KEY_PARENTAL_PIN_HASH] = hashHex
}
