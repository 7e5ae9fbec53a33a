/*
 * Stores the OpenSubtitles session after a login succeeds, then updates the screen with the
 * username, shows the logout button and shows a toast.
 */
package com.vallador.player.ui.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.vallador.player.R
import com.vallador.player.data.api.OpenSubtitlesApi

class OpenSubsLoginSave(private val fragment: SettingsFragment, private val username: String, private val result: OpenSubtitlesApi.LoginResult, private val tvStatus: TextView, private val btnLogout: LinearLayout) {
    suspend fun execute() {
        // The session is saved before the views change; those view updates require a call on the
        // main thread.
        fragment.prefs.saveOpenSubsSession(username, result.token)
        tvStatus.text = "Logged in as: $username"
        btnLogout.visibility = View.VISIBLE
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.opensubs_login_success),
            Toast.LENGTH_SHORT
        ).show()
    }
}
