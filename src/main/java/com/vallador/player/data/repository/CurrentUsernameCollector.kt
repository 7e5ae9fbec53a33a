/*
 * Turns each upstream Preferences snapshot into one string for downstream: the stored username,
 * run through the repository's decryptPref.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CurrentUsernameCollector(
    private val collector: FlowCollector<String>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the username key is missing, an empty string goes to decryptPref.
        collector.emit(repository.decryptPref(value[PreferencesRepository.KEY_USERNAME] ?: ""))
    }

}
