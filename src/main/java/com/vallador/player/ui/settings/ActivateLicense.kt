package com.vallador.player.ui.settings

import android.app.AlertDialog
import android.widget.Toast

/** Refreshes the license from the server, shows the result and re-opens the dialog. */
internal suspend fun SettingsFragment.activateLicense(dialog: AlertDialog) {
            val result = licenseRepo.refreshLicenseFromServer()
            Toast.makeText(requireContext(), result.userMessage, Toast.LENGTH_LONG).show()
            // Dismissed first, so only the dialog reopened after the refresh remains on screen.
            dialog.dismiss()
            showLicenseActivationDialog()
        }
