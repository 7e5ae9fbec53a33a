/*
 * Refreshes a saved playlist's metadata and stores the result in the preferences repository. The
 * M3U or Xtream path is chosen by the connection's type. A toast announces the start and the
 * outcome, and the playlist manager is reopened whether the refresh succeeded or failed.
 */
package com.vallador.player.ui

import android.widget.Toast

import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal suspend fun HomeFragment.refreshPlaylistManagerConnection(
    connection: SavedConnection,
    accountOnly: Boolean,
    epgOnly: Boolean,
) {
    val prefs = XStreamApp.instance.preferencesRepository
    val label = connection.playlistTitle()
    // accountOnly is checked first, so when both flags are true the message says the account is
    // being checked.
    val action = when {
        accountOnly -> "Checking account for"
        epgOnly -> "Checking EPG for"
        else -> "Refreshing"
    }
    Toast.makeText(requireContext(), "$action $label...", Toast.LENGTH_SHORT).show()
    try {
        val refreshed = if (connection.isM3u) {
            refreshM3uPlaylistMetadata(connection, epgOnly, accountOnly)
        } else {
            refreshXtreamPlaylistMetadata(connection, epgOnly, accountOnly)
        }
        prefs.updateConnection(connection, refreshed)
        Toast.makeText(requireContext(), refreshed.lastRefreshStatus ?: "Playlist updated", Toast.LENGTH_LONG).show()
        showPlaylistManagerDialog()
    } catch (error: Exception) {
        // On any exception the stored connection keeps its data, but its lastRefreshStatus records
        // the error; an exception with no message gives "Refresh failed: unknown error".
        val failed = connection.copy(lastRefreshStatus = "Refresh failed: ${error.message ?: "unknown error"}")
        prefs.updateConnection(connection, failed)
        Toast.makeText(requireContext(), failed.lastRefreshStatus ?: "Refresh failed", Toast.LENGTH_LONG).show()
        showPlaylistManagerDialog()
    }
}
