/*
 * Writes the given de-duplicated connection list as encrypted JSON and then either sets or clears
 * the default connection id.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection

internal suspend fun PreferencesRepository.importPlaylistBackupJson(
    deDuped: List<SavedConnection>,
    defaultId: String,
    prefs: MutablePreferences
) {
    prefs[PreferencesRepository.KEY_SAVED_CONNECTIONS] =
        encryptPref(gson.toJson(deDuped))
    // A blank defaultId removes the key instead of storing an empty id.
    if (defaultId.isNotBlank()) {
        prefs[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] = defaultId
    } else {
        prefs.remove(PreferencesRepository.KEY_DEFAULT_CONNECTION_ID)
    }
}
