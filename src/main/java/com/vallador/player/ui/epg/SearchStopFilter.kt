/*
 * Keeps entries whose stop timestamp is at or after the given instant.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry

private class SearchStopFilter(
    private val now: Long
) : (EpgEntry) -> Boolean {
    override fun invoke(epg: EpgEntry): Boolean = epg.stopTimestamp >= now
}
