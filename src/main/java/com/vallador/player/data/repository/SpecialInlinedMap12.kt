package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the parental settings lock flag, emitted once per preferences snapshot.
 */
@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap12(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialInlinedMap12Collector(collector))
    }

}
