package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap12Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences: Preferences = value
        // An absent key reads as unlocked, so locking requires an explicit true.
        val locked: Boolean = preferences[PreferencesRepository.KEY_PARENTAL_SETTINGS_LOCKED] ?: false
        collector.emit(locked)
    }

}
