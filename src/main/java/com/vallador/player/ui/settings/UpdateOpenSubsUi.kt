/*
 * Reads the stored subtitle-service username and sets the status text and logout button for either
 * the logged-in or the logged-out state.
 */
package com.vallador.player.ui.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Updates the OpenSubtitles status text and logout button visibility. */
internal suspend fun SettingsFragment.updateOpenSubsUi(
        tvOpenSubsStatus: TextView,
        btnOpenSubsLogout: LinearLayout
    ) {
        val username = prefs.getOpenSubsUsername()
        // A blank or whitespace-only username counts as logged out.
        if (username.isNotBlank()) {
            tvOpenSubsStatus.text = "Logged in as: $username"
            btnOpenSubsLogout.visibility = View.VISIBLE
        } else {
            tvOpenSubsStatus.text = "Log in to OpenSubtitles"
            // GONE hides the logout button and also frees its layout space.
            btnOpenSubsLogout.visibility = View.GONE
        }
    }
