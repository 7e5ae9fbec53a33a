/*
 * Deletes the panel parental PIN salt and hash together, so neither half of the pair is left
 * behind.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun PreferencesRepository.clearPanelParentalPin(prefs: MutablePreferences) {
    prefs.remove(PreferencesRepository.KEY_PANEL_PARENTAL_PIN_SALT)
    prefs.remove(PreferencesRepository.KEY_PANEL_PARENTAL_PIN_HASH)
}
