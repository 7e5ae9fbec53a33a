/*
 * Refreshes the fragment's search chips for the given query text.
 */
package com.vallador.player.ui.series

internal suspend fun SeriesFragment.applySearchText(query: String) {
    updateSearchChips(query)
}
