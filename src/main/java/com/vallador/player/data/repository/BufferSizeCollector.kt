/*
 * Maps each Preferences snapshot to the stored buffer size and emits it downstream, using 1 when
 * the key is absent.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BufferSizeCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.KEY_BUFFER_SIZE] ?: 1)
    }
}
