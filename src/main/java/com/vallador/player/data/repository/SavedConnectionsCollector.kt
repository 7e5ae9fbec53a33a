/*
 * Maps each preferences snapshot to the saved-connection list, emitting exactly one list per
 * snapshot. The stored string goes through the repository's decryptPref before Gson parses it, and
 * an absent key passes an empty string.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SavedConnectionsCollector(
    private val collector: FlowCollector<List<SavedConnection>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = repository.decryptPref(value[PreferencesRepository.KEY_SAVED_CONNECTIONS] ?: "")
        collector.emit(
            if (json.isBlank()) {
                emptyList()
            } else {
                try {
                    // A null parse result or any exception while parsing yields an empty list, so
                    // collectors never receive null.
                    repository.gson.fromJson(json, savedConnectionsType())
                        ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            },
        )
    }
}
