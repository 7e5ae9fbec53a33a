/*
 * Lets callers collect the username as a string flow. Each collect call wraps the collector in a
 * new CurrentUsernameCollector and collects upstream again.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentUsernameFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CurrentUsernameCollector(collector, repository))
    }

}
