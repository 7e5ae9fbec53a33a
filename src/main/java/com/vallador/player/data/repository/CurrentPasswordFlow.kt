/*
 * Turns a preferences flow into a password flow; each collect builds a new
 * CurrentPasswordCollector around the downstream collector and repository, so decryptPref runs
 * once per upstream snapshot.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentPasswordFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        flow.collect(CurrentPasswordCollector(collector, repository))
}
