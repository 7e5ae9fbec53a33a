/*
 * Stores whether parental settings are locked, as a single boolean flag in the preferences being
 * edited.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_PARENTAL_SETTINGS_LOCKED

suspend fun MutablePreferences.setParentalSettingsLocked(locked: Boolean) {
    this[KEY_PARENTAL_SETTINGS_LOCKED] = locked
}
