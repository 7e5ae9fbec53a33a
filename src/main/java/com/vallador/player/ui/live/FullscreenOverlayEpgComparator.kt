package com.vallador.player.ui.live

import com.vallador.player.data.models.EpgEntry

class FullscreenOverlayEpgComparator<T> : Comparator<T> {
    /**
     * Orders by start time; a non-EpgEntry element throws ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues((a as EpgEntry).startTimestamp, (b as EpgEntry).startTimestamp)
}
