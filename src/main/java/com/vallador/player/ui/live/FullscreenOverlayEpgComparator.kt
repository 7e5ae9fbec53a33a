/*
 * Orders EPG entries earliest start first; equal starts compare as equal, so a stable sort keeps
 * their input order.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.EpgEntry

class FullscreenOverlayEpgComparator : Comparator<EpgEntry> {
    /**
     * Orders by start time.
     */
    override fun compare(a: EpgEntry, b: EpgEntry) = compareValues(a.startTimestamp, b.startTimestamp)
}
