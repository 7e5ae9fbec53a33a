package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE")
class SpecialInlinedMap11Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences: Preferences = value
        // An absent or blank main hash counts as unset.
        val mainHashSet: Boolean = !(preferences[PreferencesRepository.KEY_PARENTAL_PIN_HASH]?.isBlank() ?: true)
        val panelHash: String = preferences[PreferencesRepository.KEY_PANEL_PARENTAL_PIN_HASH] ?: ""
        val panelHashSet: Boolean = panelHash.isNotBlank()
        // A PIN counts as set when either the main or the panel hash is non-blank.
        val pinSet: Boolean = mainHashSet || panelHashSet
        collector.emit(pinSet)
    }

}
