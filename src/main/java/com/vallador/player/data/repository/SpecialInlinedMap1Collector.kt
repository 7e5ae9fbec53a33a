package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap1Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences: Preferences = value
        // A missing key reads as false, so a store without this key emits logged out.
        val loggedIn: Boolean = preferences[PreferencesRepository.KEY_IS_LOGGED_IN] ?: false
        collector.emit(loggedIn)
    }

}
