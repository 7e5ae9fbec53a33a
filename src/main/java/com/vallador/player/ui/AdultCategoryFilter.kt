/*
 * Keeps a live stream unless its category id is in the adult set; an empty set keeps every stream.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.LiveStream

internal class AdultCategoryFilter(
    private val adultIds: Set<String>,
) : (LiveStream) -> Boolean {
    override fun invoke(stream: LiveStream): Boolean =
        adultIds.isEmpty() || stream.categoryId !in adultIds
}
