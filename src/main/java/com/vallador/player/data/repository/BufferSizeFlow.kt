/*
 * Turns a preferences flow into a buffer-size flow; each collect wraps its collector in a fresh
 * BufferSizeCollector, so collections share no state.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BufferSizeFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(BufferSizeCollector(collector))
}
