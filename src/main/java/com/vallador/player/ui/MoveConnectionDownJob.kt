/*
 * Shifts a saved connection by a step of 1 in the stored order, then redraws the playlist manager.
 */
package com.vallador.player.ui

import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal class MoveConnectionDownJob(
    private val connection: SavedConnection,
    private val fragment: HomeFragment,
) {
    suspend fun run() {
        val prefs = XStreamApp.instance.preferencesRepository
        // MoveConnectionUpJob passes -1; nothing is caught here, so a failure reaches the caller.
        prefs.moveConnection(connection, 1)
        fragment.showPlaylistManagerDialog()
    }
}
