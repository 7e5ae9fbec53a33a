/*
 * Signs out through the view model and tells the user, then shows the dashboard and the playlist
 * manager.
 */
package com.vallador.player.ui

import android.widget.Toast

import com.vallador.player.R

internal suspend fun HomeFragment.signOutAndShowDashboard() {
    viewModel.signOut()
    Toast.makeText(requireContext(), getString(R.string.signed_out_message), Toast.LENGTH_LONG).show()
    showDashboard()
    showPlaylistManagerDialog()
}
