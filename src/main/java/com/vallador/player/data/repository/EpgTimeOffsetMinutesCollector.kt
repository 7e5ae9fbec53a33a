/*
 * Emits the EPG time offset in minutes from each Preferences snapshot, falling back to 0 whenever
 * the key has not been stored.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EpgTimeOffsetMinutesCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.KEY_EPG_TIME_OFFSET_MINUTES] ?: 0)
    }
}
