package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap6Collector(
    private val collector: FlowCollector<String>,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        // Read without decryptPref, and a null lookup becomes an empty string.
        collector.emit(value.b(PreferencesRepository.KEY_DEFAULT_CONNECTION_ID) ?: "")
    }
}
