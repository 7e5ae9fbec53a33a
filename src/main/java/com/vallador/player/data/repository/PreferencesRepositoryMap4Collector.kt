package com.vallador.player.data.repository

import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap4Collector(
    private val collector: FlowCollector<String>,
    private val repository: PreferencesRepository,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        // A null lookup still goes through decryptPref, as an empty string, rather than being
        // skipped.
        collector.emit(repository.decryptPref(value.b(PreferencesRepository.KEY_PASSWORD) ?: ""))
    }
}
