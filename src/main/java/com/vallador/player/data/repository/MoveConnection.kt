/*
 * Saves an already reordered connection list as encrypted JSON.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection

internal suspend fun PreferencesRepository.moveConnection(
    current: List<SavedConnection>,
    prefs: MutablePreferences
) {
    // take(10) keeps only the first ten entries; any later ones are dropped from storage.
    prefs[PreferencesRepository.KEY_SAVED_CONNECTIONS] =
        encryptPref(gson.toJson(current.take(10)))
}
