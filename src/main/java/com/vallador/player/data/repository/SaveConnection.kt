/*
 * Stores the connection list, capped at ten entries, as encrypted JSON.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection

internal suspend fun PreferencesRepository.saveConnection(
    current: List<SavedConnection>,
    normalized: SavedConnection,
    prefs: MutablePreferences
) {
    prefs[PreferencesRepository.KEY_SAVED_CONNECTIONS] =
        encryptPref(gson.toJson(current.take(10)))
    // The newly saved connection becomes the default only when no default exists or the stored one
    // is blank. An existing default is kept.
    if (prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID].isNullOrBlank()) {
        prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] = connectionId(normalized)
    }
}
