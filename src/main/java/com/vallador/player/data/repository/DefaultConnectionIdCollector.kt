/*
 * Emits the default connection id from each Preferences snapshot, or an empty string when no id
 * has been stored under that key.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultConnectionIdCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.KEY_DEFAULT_CONNECTION_ID] ?: "")
    }
}
