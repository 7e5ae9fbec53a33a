/*
 * Boolean flow of the parental settings lock, which collects upstream Preferences through
 * ParentalSettingsLockedCollector one snapshot at a time.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParentalSettingsLockedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ParentalSettingsLockedCollector(collector))
    }

}
