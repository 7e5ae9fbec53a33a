package com.vallador.player.ui.series

internal suspend fun SeriesFragment.applySearchText(s: String) {
    // Only the chips change here. The query itself is sent by the debounced watcher.
    updateSearchChips(s)
}
