package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap7Collector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        // A null lookup falls back to a buffer size of 1.
        collector.emit(value.b(PreferencesRepository.KEY_BUFFER_SIZE) ?: 1)
    }
}
