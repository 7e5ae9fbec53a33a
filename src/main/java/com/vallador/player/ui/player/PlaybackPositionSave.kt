package com.vallador.player.ui.player

import com.vallador.player.data.db.WatchHistoryDao
import com.vallador.player.data.db.WatchHistoryEntity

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
        try {
            // Removing before inserting keeps one entry per id and type, holding the newest
            // position.
            dao.removeFromHistory(id, type)
            // Errors are swallowed so saving never throws. A failed remove skips the insert.
            try {
                dao.addToHistory(
                    WatchHistoryEntity(
                        contentId = id,
                        contentName = title,
                        posterUrl = poster,
                        contentType = type,
                        containerExtension = extension,
                        playbackPosition = pos
                    )
                )
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }
}
