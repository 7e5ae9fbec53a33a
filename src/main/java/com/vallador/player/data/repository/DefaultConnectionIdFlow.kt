/*
 * Turns a preferences flow into a default-connection-id flow; each collect wraps its collector in
 * a fresh DefaultConnectionIdCollector, sharing no state between collections.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultConnectionIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        flow.collect(DefaultConnectionIdCollector(collector))
}
