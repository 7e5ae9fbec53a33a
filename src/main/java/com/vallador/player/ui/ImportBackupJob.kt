/*
 * Imports playlists from backup JSON and reports the count or the error to the user with a toast.
 */
package com.vallador.player.ui

import android.app.AlertDialog
import android.widget.Toast
import com.vallador.player.XStreamApp

internal class ImportBackupJob(
    private val json: String,
    private val fragment: HomeFragment,
    private val dialog: AlertDialog,
) {
    suspend fun run() {
        // Read before the try, so a detached fragment makes run throw instead of showing the
        // failure toast.
        val context = fragment.requireContext()
        try {
            val count = XStreamApp.instance.preferencesRepository.importPlaylistBackupJson(json, true)
            Toast.makeText(context, "Imported $count playlists", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            fragment.showPlaylistManagerDialog()
        } catch (e: Exception) {
            Toast.makeText(context, "Import failed: ${e.message ?: "invalid backup"}", Toast.LENGTH_LONG).show()
        }
    }
}
