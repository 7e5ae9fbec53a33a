/*
 * Deletes the parental PIN salt and hash and turns the settings lock off.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun PreferencesRepository.clearParentalPin(prefs: MutablePreferences) {
    prefs.remove(PreferencesRepository.KEY_PARENTAL_PIN_SALT)
    prefs.remove(PreferencesRepository.KEY_PARENTAL_PIN_HASH)
    // The lock flag is set to false rather than removed, so the key stays present.
    prefs[PreferencesRepository.KEY_PARENTAL_SETTINGS_LOCKED] = false
}
