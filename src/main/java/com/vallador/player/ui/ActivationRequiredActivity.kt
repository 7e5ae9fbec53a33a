/*
 * Blocks entry to the app until the license check allows it. The screen shows the saved access
 * decision, lets the user start a trial or check again, and copies the device ID or key to the
 * clipboard. Both actions disable the buttons, run the repository call on the lifecycle coroutine
 * scope, then either open MainActivity and finish, or redraw the decision and enable the buttons
 * again. Back and Exit close the whole task.
 */
package com.vallador.player.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.vallador.player.ResourceIds
import com.vallador.player.data.repository.LicenseRepository
import kotlinx.coroutines.launch

class ActivationRequiredActivity : AppCompatActivity() {

    lateinit var licenseRepo: LicenseRepository

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvTrial: TextView
    private lateinit var tvLicense: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvDeviceKey: TextView
    private lateinit var tvDiagnostics: TextView
    private lateinit var btnStartTrial: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnCopyId: Button
    private lateinit var btnCopyKey: Button
    private lateinit var btnExit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.LayoutIds.activityActivationRequired)

        // Created before the views are wired because renderDecision and setBusy read its state;
        // licenseRepo is lateinit, so reading it before onCreate throws.
        licenseRepo = LicenseRepository(applicationContext)
        bindViews()
        bindActions()
        // Draws the saved decision at once; focus starts on Refresh.
        renderDecision(licenseRepo.savedAccessDecision)
        btnRefresh.requestFocus()
    }

    private fun bindViews() {
        tvTitle = findViewById(ResourceIds.ViewIds.tvTitle)
        tvSubtitle = findViewById(ResourceIds.ViewIds.tvSubtitle)
        tvStatus = findViewById(ResourceIds.ViewIds.tvStatus)
        tvTrial = findViewById(ResourceIds.ViewIds.tvTrial)
        tvLicense = findViewById(ResourceIds.ViewIds.tvLicense)
        tvDeviceId = findViewById(ResourceIds.ViewIds.tvDeviceId)
        tvDeviceKey = findViewById(ResourceIds.ViewIds.tvDeviceKey)
        tvDiagnostics = findViewById(ResourceIds.ViewIds.tvDiagnostics)
        btnStartTrial = findViewById(ResourceIds.ViewIds.btnStartTrial)
        btnRefresh = findViewById(ResourceIds.ViewIds.btnRefresh)
        btnCopyId = findViewById(ResourceIds.ViewIds.btnCopyId)
        btnCopyKey = findViewById(ResourceIds.ViewIds.btnCopyKey)
        btnExit = findViewById(ResourceIds.ViewIds.btnExit)
    }

    private fun bindActions() {
        btnStartTrial.setOnClickListener {
            setBusy(true)
            lifecycleScope.launch {
                // The trial result only feeds the toast; the access check that follows decides
                // whether the app continues.
                val created = licenseRepo.startTrialOnServer()
                Toast.makeText(this@ActivationRequiredActivity, created.userMessage, Toast.LENGTH_LONG).show()
                val access = licenseRepo.evaluateAccessForLaunch()
                if (access.allowed) {
                    continueIntoApp()
                } else {
                    // setBusy(false) enables the buttons again but keeps Start Trial off while
                    // licenseRepo.state reports an expired trial; on success the buttons stay off
                    // because the screen finishes.
                    renderDecision(access)
                    setBusy(false)
                }
            }
        }

        btnRefresh.setOnClickListener {
            setBusy(true)
            lifecycleScope.launch {
                // Unlike Start Trial, the toast shows the decision's own message in both outcomes.
                val refreshed = licenseRepo.evaluateAccessAfterManualRefresh()
                if (refreshed.allowed) {
                    Toast.makeText(this@ActivationRequiredActivity, refreshed.message, Toast.LENGTH_LONG).show()
                    continueIntoApp()
                } else {
                    Toast.makeText(this@ActivationRequiredActivity, refreshed.message, Toast.LENGTH_LONG).show()
                    renderDecision(refreshed)
                    setBusy(false)
                }
            }
        }

        // Copies from licenseRepo.state at click time, not from the last drawn decision.
        btnCopyId.setOnClickListener { copyText("Device ID", licenseRepo.state.deviceId) }
        btnCopyKey.setOnClickListener { copyText("Device Key", licenseRepo.state.deviceKey) }
        btnExit.setOnClickListener { finishAffinity() }
    }

    fun continueIntoApp() {
        // finish() removes this screen, so Back from MainActivity does not come back here.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun copyText(label: String, text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Fills every text view from the decision and its state; the subtitle explains offline grace
     * when usingOfflineGrace is set.
     */
    fun renderDecision(decision: LicenseRepository.AccessDecision) {
        val s = decision.state
        tvTitle.text = decision.title
        tvSubtitle.text = if (decision.usingOfflineGrace) {
            "The app is temporarily allowed because this device had a recent valid server check."
        } else {
            "Your free 7-day trial must be active or this device must be activated by the reseller/admin before you can continue."
        }
        tvStatus.text = decision.message
        tvTrial.text = s.trialStatus
        tvLicense.text = s.licenseStatus
        tvDeviceId.text = "Device ID:   ${s.deviceId}"
        tvDeviceKey.text = "Device Key:  ${s.deviceKey}"
        tvDiagnostics.text = licenseRepo.activationDiagnosticsText

        // Status texts are matched by case-insensitive substring: a trial status containing
        // "expired" relabels and disables Start Trial, and a license status containing "active"
        // hides it.
        val trialExpired = s.trialStatus.contains("expired", true)
        btnStartTrial.text = if (trialExpired) "Trial Expired" else "Start Trial"
        btnStartTrial.isEnabled = !trialExpired
        btnStartTrial.visibility = if (s.licenseStatus.contains("active", true)) View.GONE else View.VISIBLE
    }

    /**
     * Start Trial is enabled only when not busy and the repository's current trial status does not
     * contain "expired".
     */
    fun setBusy(busy: Boolean) {
        btnStartTrial.isEnabled = !busy && !licenseRepo.state.trialStatus.contains("expired", true)
        btnRefresh.isEnabled = !busy
        btnCopyId.isEnabled = !busy
        btnCopyKey.isEnabled = !busy
        btnExit.isEnabled = !busy
    }

    /**
     * Back closes every activity in the task instead of going back, like the Exit button.
     */
    override fun onBackPressed() {
        finishAffinity()
    }
}
