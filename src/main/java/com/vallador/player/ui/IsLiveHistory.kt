package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity

/** Matches live history rows. */
internal val isLiveHistory: (WatchHistoryEntity) -> Boolean = { it.type == "live" }
