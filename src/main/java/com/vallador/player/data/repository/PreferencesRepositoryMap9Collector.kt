package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap9Collector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        // A null lookup means no EPG shift, so the offset defaults to 0 minutes.
        collector.emit(value.b(PreferencesRepository.KEY_EPG_TIME_OFFSET_MINUTES) ?: 0)
    }
}
