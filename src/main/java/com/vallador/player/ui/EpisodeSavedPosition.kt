/*
 * Queries historyDao's saved position for an episode id, tagged series.
 */
package com.vallador.player.ui

internal suspend fun HomeViewModel.savedEpisodePosition(episodeId: Int) =
    historyDao.getSavedPosition(episodeId, "series")
