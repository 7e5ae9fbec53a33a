/*
 * Boolean flow that tells whether a parental PIN exists, worked out for each upstream Preferences
 * snapshot by ParentalPinSetCollector.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParentalPinSetFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ParentalPinSetCollector(collector))
    }

}
