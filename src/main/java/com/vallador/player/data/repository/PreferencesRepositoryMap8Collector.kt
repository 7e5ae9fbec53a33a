package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap8Collector(
    private val collector: FlowCollector<String>,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        // The format falls back to "ts" when the lookup gives null.
        collector.emit(value.b(PreferencesRepository.KEY_STREAM_FORMAT) ?: "ts")
    }
}
