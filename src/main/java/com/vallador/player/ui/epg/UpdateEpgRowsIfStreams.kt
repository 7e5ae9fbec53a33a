/*
 * Refreshes the EPG rows only when the channel list or the search list holds streams.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgResponse

private suspend fun EpgFragment.updateEpgRowsIfStreams(batch: Map<Int, EpgResponse>) {
    if (currentStreams.isNotEmpty() || fullSearchStreams.isNotEmpty()) {
        updateEpgRows()
    }
}
