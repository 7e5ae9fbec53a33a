package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the logged-in flag, derived again from every preferences snapshot upstream emits.
 */
@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap1(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialInlinedMap1Collector(collector))
    }

}
