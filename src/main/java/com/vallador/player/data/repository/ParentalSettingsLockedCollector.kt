/*
 * Passes the parental-settings-locked flag from each Preferences snapshot downstream, and false
 * when the key is absent.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParentalSettingsLockedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesRepository.KEY_PARENTAL_SETTINGS_LOCKED] ?: false)
    }

}
