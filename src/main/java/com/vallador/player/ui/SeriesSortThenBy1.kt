package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

// Ties from the previous comparator are broken by the sort-safe name.
class SeriesSortThenBy1(private val thenBy: Comparator<SeriesStream>, private val model: HomeViewModel) : Comparator<SeriesStream> {
    override fun compare(o1: SeriesStream, o2: SeriesStream): Int {
        val cmp = thenBy.compare(o1, o2)
        // String compareTo is case-sensitive, so the tiebreak order depends on what safeSortName
        // returns.
        return if (cmp == 0) model.run { o1.name.safeSortName().compareTo(o2.name.safeSortName()) } else cmp
    }
}
