/*
 * Turns a preferences flow into an EPG offset flow; each collect wraps its collector in a fresh
 * EpgTimeOffsetMinutesCollector, sharing no state between collections.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgTimeOffsetMinutesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(EpgTimeOffsetMinutesCollector(collector))
}
