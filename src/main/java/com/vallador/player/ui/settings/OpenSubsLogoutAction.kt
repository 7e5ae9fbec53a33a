/*
 * Clears the stored OpenSubs session, then refreshes the fragment's status view and logout button
 * and shows a short logged-out toast.
 */
package com.vallador.player.ui.settings

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.vallador.player.R

class OpenSubsLogoutAction(
    private val fragment: SettingsFragment,
    private val statusView: TextView,
    private val logoutButton: LinearLayout,
) {
    suspend operator fun invoke() {
        fragment.prefs.clearOpenSubsSession()
        // Runs after the clear so the refreshed views show the signed-out state.
        fragment.updateOpenSubsUi(statusView, logoutButton)
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.logged_out),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
