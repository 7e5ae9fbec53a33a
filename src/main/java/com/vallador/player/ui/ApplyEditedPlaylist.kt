/*
 * Saves a playlist from the edit dialog. An existing connection is replaced in the preferences
 * repository, while a new one becomes the active connection and is loaded by the view model. The
 * dialog then closes, and the dashboard and playlist manager are shown again.
 */
package com.vallador.player.ui

import android.app.AlertDialog
import android.widget.Toast

import com.vallador.player.XStreamApp
import com.vallador.player.R
import com.vallador.player.data.models.SavedConnection

internal suspend fun HomeFragment.applyEditedPlaylist(
    existing: SavedConnection?,
    updated: SavedConnection,
    dialog: AlertDialog,
) {
    val prefs = XStreamApp.instance.preferencesRepository
    // A null existing connection means the dialog added a playlist rather than edited one.
    if (existing != null) {
        prefs.updateConnection(existing, updated)
        Toast.makeText(requireContext(), getString(R.string.playlist_updated), Toast.LENGTH_SHORT).show()
    } else {
        prefs.setActiveConnection(updated)
        viewModel.switchPlaylist(updated)
        Toast.makeText(requireContext(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show()
    }
    dialog.dismiss()
    showDashboard()
    showPlaylistManagerDialog()
}
