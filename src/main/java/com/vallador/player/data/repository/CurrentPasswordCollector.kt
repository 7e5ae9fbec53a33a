/*
 * Emits the password for each Preferences snapshot after running the stored value through the
 * repository's decryptPref; a missing key passes an empty string instead.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CurrentPasswordCollector(
    private val collector: FlowCollector<String>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.decryptPref(value[PreferencesRepository.KEY_PASSWORD] ?: ""))
    }
}
