package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection
import i0.d_2
import kotlinx.coroutines.flow.FlowCollector

class PreferencesRepositoryMap5Collector(
    private val collector: FlowCollector<List<SavedConnection>>,
    private val repository: PreferencesRepository,
) : FlowCollector<d_2> {
    override suspend fun emit(value: d_2) {
        val json = repository.decryptPref(value.b(PreferencesRepository.KEY_SAVED_CONNECTIONS) ?: "")
        collector.emit(
            if (json.isBlank()) {
                emptyList()
            } else {
                try {
                    repository.gson.fromJson(json, PreferencesRepositorySavedConnectionsType().type)
                        ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            },
        )
    }
}
