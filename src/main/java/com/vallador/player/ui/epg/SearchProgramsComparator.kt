package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry

/**
 * Both items must be EpgEntry; sorts by start time, earliest first.
 */
class SearchProgramsComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val a = first as EpgEntry
        val b = second as EpgEntry
        return compareValues(a.startTimestamp, b.startTimestamp)
    }
}
