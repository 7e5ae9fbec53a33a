package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection

/**
 * Remaps the default connection ID from the old entry to the normalized one and
 * stores up to 10 of the de-duplicated saved connections.
 */
internal fun PreferencesRepository.writeUpdatedConnections(
    prefs: MutablePreferences,
    old: SavedConnection,
    normalized: SavedConnection,
    deDuped: List<SavedConnection>
) {
    val oldId = connectionId(old)
    val newId = connectionId(normalized)

    // Remap the default only when it pointed at the edited entry; other defaults stay.
    if (prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] == oldId) {
        prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] = newId
    }

    // Stores at most the first 10 entries, as encrypted JSON.
    prefs[PreferencesRepository.KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(deDuped.take(10)))
}
