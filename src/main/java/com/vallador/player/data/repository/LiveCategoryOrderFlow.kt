/*
 * Exposes the stored live category order as a List<String> flow. Each collect call sends upstream
 * through a new LiveCategoryOrderCollector that uses the repository's gson.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveCategoryOrderFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(LiveCategoryOrderCollector(collector, repository))
    }

}
