/*
 * Emits the stream format string from each Preferences snapshot, defaulting to "ts" when nothing
 * has been stored under that key.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StreamFormatCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.KEY_STREAM_FORMAT] ?: "ts")
    }
}
