package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

// Ties from the previous comparator are broken by num, highest first.
class SeriesThenByNumDescending(private val primary: Comparator<SeriesStream>) : Comparator<SeriesStream> {
    override fun compare(o1: SeriesStream, o2: SeriesStream): Int {
        val cmp = primary.compare(o1, o2)
        // Swapping the arguments gives descending order, so num 7 sorts before num 3.
        return if (cmp == 0) o2.num.compareTo(o1.num) else cmp
    }
}
