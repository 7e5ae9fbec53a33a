/*
 * Holds one watch history entry's fields and writes the playback position through
 * WatchHistoryDao.savePosition. save suspends, so it must be called from a coroutine.
 */
package com.vallador.player.ui.player

import com.vallador.player.data.db.WatchHistoryDao

internal class PlaybackPositionSave(
    private val dao: WatchHistoryDao,
    private val id: Int,
    private val type: String,
    private val title: String,
    private val poster: String,
    private val extension: String,
    private val pos: Long
) {
    suspend fun save() {
        // The remove-then-insert body lives in WatchHistoryDao.savePosition.
        dao.savePosition(id, type, title, poster, extension, pos)
    }
}
