/*
 * Orders search result entries by start timestamp, and entries with equal starts compare as zero.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry

/**
 * Sorts by start time, earliest first.
 */
class SearchProgramsComparator : Comparator<EpgEntry> {
    override fun compare(first: EpgEntry, second: EpgEntry): Int {
        return compareValues(first.startTimestamp, second.startTimestamp)
    }
}
