package com.vallador.player.ui.live

import com.vallador.player.data.models.EpgEntry

class PreviewEpgComparator<T> : Comparator<T> {
    /**
     * Sorts ascending by startTimestamp; elements must be EpgEntry or the cast throws.
     */
    override fun compare(a: T, b: T) = compareValues((a as EpgEntry).startTimestamp, (b as EpgEntry).startTimestamp)
}
