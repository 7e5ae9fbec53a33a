package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_DEFAULT_CONNECTION_ID
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_SAVED_CONNECTIONS

/** Stores the saved connections and makes the new one the default if none is set yet. */
suspend fun MutablePreferences.saveSession(
    repository: PreferencesRepository,
    trimmed: List<SavedConnection>,
    newConn: SavedConnection
) {
    this[KEY_SAVED_CONNECTIONS] = repository.encryptPref(repository.gson.toJson(trimmed))
    // A missing key counts as blank, so the first saved connection becomes the default; an
    // existing default is never replaced here.
    if ((this[KEY_DEFAULT_CONNECTION_ID] ?: "").isBlank()) {
        this[KEY_DEFAULT_CONNECTION_ID] = repository.connectionId(newConn)
    }
}
