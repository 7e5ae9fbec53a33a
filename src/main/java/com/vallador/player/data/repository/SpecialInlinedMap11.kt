package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow telling whether any parental PIN is set, emitted once per preferences snapshot.
 */
@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap11(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialInlinedMap11Collector(collector))
    }

}
