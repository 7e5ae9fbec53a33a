/*
 * Orders EPG entries by startTimestamp, earliest first.
 */
package com.vallador.player.ui.player

import com.vallador.player.data.models.EpgEntry

class EpgStartComparator : Comparator<EpgEntry> {
    override fun compare(o1: EpgEntry, o2: EpgEntry) =
        compareValues(o1.startTimestamp, o2.startTimestamp)
}
