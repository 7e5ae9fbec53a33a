/*
 * Queries historyDao's saved position for a stream's streamId, tagged vod.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

internal suspend fun HomeViewModel.savedVodPosition(stream: VodStream) =
    historyDao.getSavedPosition(stream.streamId, "vod")
