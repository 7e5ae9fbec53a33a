/*
 * Removes a saved connection from the preferences repository, confirms it with a toast, and
 * reopens the playlist manager so the list no longer shows it.
 */
package com.vallador.player.ui

import android.widget.Toast

import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal suspend fun HomeFragment.deletePlaylistConnection(connection: SavedConnection) {
    val prefs = XStreamApp.instance.preferencesRepository
    prefs.removeConnection(connection)
    Toast.makeText(requireContext(), "Playlist removed", Toast.LENGTH_SHORT).show()
    showPlaylistManagerDialog()
}
