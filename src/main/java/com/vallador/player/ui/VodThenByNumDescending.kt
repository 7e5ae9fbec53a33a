package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

// Ties from the previous comparator are broken by num, highest first.
class VodThenByNumDescending(private val primary: Comparator<VodStream>) : Comparator<VodStream> {
    override fun compare(o1: VodStream, o2: VodStream): Int {
        val cmp = primary.compare(o1, o2)
        // Reversed arguments put higher num first, so 7 precedes 3.
        return if (cmp == 0) o2.num.compareTo(o1.num) else cmp
    }
}
