package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the stored server value, passed through the repository's decryptPref on each snapshot.
 */
@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap2(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SpecialInlinedMap2Collector(collector, repository))
    }

}
