/*
 * Orders indexed categories by their value in the rank map; categories missing from the map get
 * Int.MAX_VALUE and sort after ranked ones.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.Category

internal class CategoryRankComparator(private val rank: Map<String, Int>) : Comparator<IndexedValue<Category>> {
    override fun compare(a: IndexedValue<Category>, b: IndexedValue<Category>): Int =
        compareValues(rank[a.value.categoryId] ?: Int.MAX_VALUE, rank[b.value.categoryId] ?: Int.MAX_VALUE)
}
