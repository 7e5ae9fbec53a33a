/*
 * For each Preferences snapshot, emits true when either the main or the panel parental PIN hash
 * holds non-blank text.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParentalPinSetCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key turns into true before the negation, so an absent hash and a
        // whitespace-only hash both count as unset.
        val mainHashSet: Boolean = !(value[PreferencesRepository.KEY_PARENTAL_PIN_HASH]?.isBlank() ?: true)
        val panelHash: String = value[PreferencesRepository.KEY_PANEL_PARENTAL_PIN_HASH] ?: ""
        val panelHashSet: Boolean = panelHash.isNotBlank()
        val pinSet: Boolean = mainHashSet || panelHashSet
        collector.emit(pinSet)
    }

}
