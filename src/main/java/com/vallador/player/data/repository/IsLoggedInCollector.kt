/*
 * Emits the logged-in flag from each Preferences snapshot downstream, and false when the key has
 * never been written.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsLoggedInCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val loggedIn: Boolean = value[PreferencesRepository.KEY_IS_LOGGED_IN] ?: false
        collector.emit(loggedIn)
    }

}
