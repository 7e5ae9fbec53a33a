package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

// Ties from the previous comparator are broken by the sort-safe name.
class SeriesThenBySortName(private val primary: Comparator<SeriesStream>, private val model: HomeViewModel) : Comparator<SeriesStream> {
    override fun compare(o1: SeriesStream, o2: SeriesStream): Int {
        val cmp = primary.compare(o1, o2)
        // A nonzero result from the wrapped comparator passes through unchanged; names only settle
        // exact ties.
        // String compareTo is case-sensitive, so the tiebreak order depends on what safeSortName
        // returns.
        return if (cmp == 0) model.run { o1.name.safeSortName().compareTo(o2.name.safeSortName()) } else cmp
    }
}
