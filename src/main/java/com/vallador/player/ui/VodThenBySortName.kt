package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

// Ties from the previous comparator are broken by the sort-safe name.
class VodThenBySortName(private val primary: Comparator<VodStream>, private val model: HomeViewModel) : Comparator<VodStream> {
    override fun compare(o1: VodStream, o2: VodStream): Int {
        val cmp = primary.compare(o1, o2)
        // Names are compared only when the wrapped comparator reports an exact tie.
        // Case-sensitive String compareTo, so the tie order follows safeSortName's output exactly.
        return if (cmp == 0) model.run { o1.name.safeSortName().compareTo(o2.name.safeSortName()) } else cmp
    }
}
