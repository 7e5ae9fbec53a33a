package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry

/**
 * Keeps entries whose stop is after now; the start time is never checked.
 */
private class GuideProgramsNowFilter(
    private val isToday: Boolean,
    private val now: Long
) : (EpgEntry) -> Boolean {
    override fun invoke(epg: EpgEntry): Boolean {
        val stop = epg.stopTimestamp
        // For today a programme ending exactly now is still kept.
        return if (isToday) stop >= now else stop > now
    }
}
