package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity

/** Selects the stream id of a live history row. */
internal val recentLiveIdSelector: (WatchHistoryEntity) -> Int = { it.streamId }
