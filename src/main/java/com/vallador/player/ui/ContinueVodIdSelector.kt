package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity

/** Selects the stream id of a Continue-watching history row. */
internal val continueVodIdSelector: (WatchHistoryEntity) -> Int = { it.streamId }
