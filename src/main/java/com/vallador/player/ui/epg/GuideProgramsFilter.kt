/*
 * Rejects entries with a start of zero or below, or with a stop not after the start.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry

private object GuideProgramsFilter : (EpgEntry) -> Boolean {
    override fun invoke(epg: EpgEntry): Boolean = epg.startTimestamp > 0 && epg.stopTimestamp > epg.startTimestamp
}
