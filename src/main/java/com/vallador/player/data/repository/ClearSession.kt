/*
 * Logs out within the preferences being edited: sets the logged-in flag to false and removes the
 * server, credentials, provider type and EPG URL.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun PreferencesRepository.clearSession(prefs: MutablePreferences) {
    prefs[PreferencesRepository.KEY_IS_LOGGED_IN] = false
    prefs.remove(PreferencesRepository.KEY_SERVER)
    prefs.remove(PreferencesRepository.KEY_USERNAME)
    prefs.remove(PreferencesRepository.KEY_PASSWORD)
    prefs.remove(PreferencesRepository.KEY_PROVIDER_TYPE)
    prefs.remove(PreferencesRepository.KEY_EPG_URL)
}
