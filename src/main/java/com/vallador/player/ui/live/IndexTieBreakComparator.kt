/*
 * Wraps a primary comparator and falls back to the original list index when it returns 0, so equal
 * ranks keep their input order.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.Category

internal class IndexTieBreakComparator(private val primary: Comparator<IndexedValue<Category>>) : Comparator<IndexedValue<Category>> {
    override fun compare(a: IndexedValue<Category>, b: IndexedValue<Category>): Int {
        val byRank = primary.compare(a, b)
        return if (byRank != 0) byRank else compareValues(a.index, b.index)
    }
}
