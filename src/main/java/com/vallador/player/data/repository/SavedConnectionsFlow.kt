/*
 * Adapts a preferences flow into a flow of saved connection lists; each collect hands the
 * downstream collector and the repository to a new SavedConnectionsCollector, which receives every
 * upstream Preferences snapshot.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedConnectionsFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<SavedConnection>> {
    override suspend fun collect(collector: FlowCollector<List<SavedConnection>>) =
        flow.collect(SavedConnectionsCollector(collector, repository))
}
