/*
 * Writes the given list as encrypted JSON and keeps the default id pointing at a stored entry.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection

internal suspend fun PreferencesRepository.removeConnection(
    connection: SavedConnection,
    current: List<SavedConnection>,
    prefs: MutablePreferences
) {
    val id = connectionId(connection)
    prefs[PreferencesRepository.KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(current))
    // If the removed connection was the default, the first entry of the list becomes the default.
    // If the list is empty, the key is removed instead.
    if (prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] == id) {
        val first = current.firstOrNull()
        if (first != null) {
            prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] = connectionId(first)
        } else {
            prefs.remove(PreferencesRepository.KEY_DEFAULT_CONNECTION_ID)
        }
    }
}
