/*
 * Stores a connection received from a phone, then updates the status label, shows a toast, stops
 * the phone setup server and reopens the playlist manager, in that order.
 */
package com.vallador.player.ui

import android.widget.TextView
import android.widget.Toast
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal class PhoneSetupSaveJob(
    private val connection: SavedConnection,
    private val status: TextView,
    private val fragment: HomeFragment,
) {
    suspend fun run() {
        try {
            val prefs = XStreamApp.instance.preferencesRepository
            // If saving throws, none of the later steps run, so the server stays up and the label
            // shows the error.
            prefs.saveConnection(connection)
            status.text = "Received: ${connection.playlistTitle()}"
            Toast.makeText(
                fragment.requireContext(),
                "Playlist received from phone",
                Toast.LENGTH_LONG,
            ).show()
            fragment.stopPhoneSetupServer()
            fragment.showPlaylistManagerDialog()
        } catch (e: Exception) {
            status.text = "Save failed: ${e.message ?: "unknown error"}"
        }
    }
}
