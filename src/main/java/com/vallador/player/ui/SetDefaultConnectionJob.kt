/*
 * Marks a connection as the default, confirms it with a short toast and redraws the playlist
 * manager.
 */
package com.vallador.player.ui

import android.widget.Toast
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal class SetDefaultConnectionJob(
    private val connection: SavedConnection,
    private val fragment: HomeFragment,
) {
    suspend fun run() {
        val prefs = XStreamApp.instance.preferencesRepository
        // No catch here, so an exception from the repository or requireContext reaches the caller.
        prefs.setDefaultConnection(connection)
        Toast.makeText(fragment.requireContext(), "Default playlist: ${connection.playlistTitle()}", Toast.LENGTH_SHORT).show()
        fragment.showPlaylistManagerDialog()
    }
}
