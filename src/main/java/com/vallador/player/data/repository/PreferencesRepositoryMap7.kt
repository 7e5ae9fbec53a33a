package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the buffer size once per upstream value, and it is never null.
 */
class PreferencesRepositoryMap7(
    private val flow: Flow<d_2>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(PreferencesRepositoryMap7Collector(collector))
}
