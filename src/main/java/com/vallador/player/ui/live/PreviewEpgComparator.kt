/*
 * Sorts preview EPG entries earliest start first, the same ordering the fullscreen overlay
 * comparator uses.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.EpgEntry

class PreviewEpgComparator : Comparator<EpgEntry> {
    /**
     * Sorts ascending by startTimestamp.
     */
    override fun compare(a: EpgEntry, b: EpgEntry) = compareValues(a.startTimestamp, b.startTimestamp)
}
