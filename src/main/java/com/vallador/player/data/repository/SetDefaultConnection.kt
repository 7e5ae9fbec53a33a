/*
 * Marks one saved connection as the default and rewrites the saved connection list in the same
 * preferences edit. The list is serialized with the repository's Gson and passed through
 * repository.encryptPref before it is stored.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_DEFAULT_CONNECTION_ID
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_SAVED_CONNECTIONS

/** Default connection id pointer; the saved list is rewritten with at most 10 entries. */
suspend fun MutablePreferences.setDefaultConnection(
    id: String,
    repository: PreferencesRepository,
    current: List<SavedConnection>
) {
    // The id is stored as given, with no check that it matches an entry in current.
    this[KEY_DEFAULT_CONNECTION_ID] = id
    // take(10) keeps the first ten entries. For example, 12 connections keep indices 0–9, and an
    // empty list is stored as "[]".
    this[KEY_SAVED_CONNECTIONS] = repository.encryptPref(repository.gson.toJson(current.take(10)))
}
