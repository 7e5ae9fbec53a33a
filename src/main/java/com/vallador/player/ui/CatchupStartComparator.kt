/*
 * Orders EPG entries by ascending start timestamp, using compareValues on each entry's
 * startTimestamp.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.EpgEntry

internal class CatchupStartComparator : Comparator<EpgEntry> {
    override fun compare(
        a: EpgEntry,
        b: EpgEntry,
    ) = compareValues(a.startTimestamp, b.startTimestamp)
}
