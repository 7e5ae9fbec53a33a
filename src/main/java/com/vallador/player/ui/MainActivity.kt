/*
 * Hosts the app's main navigation and gates startup. On creation it shows any saved crash log,
 * starts an auto-zap request from the launch intent, and checks the license in a coroutine. A
 * denied license sends the user to the activation screen and finishes this activity. An allowed
 * license shows the disclaimer, once per install, and then runs continueNormalStartup. That step
 * routes a logged-in user to home and starts collecting HomeViewModel's playback and resume-prompt
 * flows, which open PlayerActivity or a resume dialog. The wasInPlayer flag links the launch of
 * PlayerActivity to the connection reset in onResume.
 */
package com.vallador.player.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.ui.binding.ActivityMainBinding
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.XtreamApi
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.repository.LicenseRepository
import com.vallador.player.ui.player.LibVLCPlayerHolder
import com.vallador.player.ui.player.PlaybackService
import com.vallador.player.ui.player.PlayerActivity
import com.vallador.player.ui.player.SharedPlayerHolder
import com.vallador.player.utils.CrashLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Activity-scoped view model whose playbackItem and resumePrompt flows drive the player launch
     * and the resume dialog.
     */
    val homeViewModel: HomeViewModel by viewModels()
    private lateinit var binding: ActivityMainBinding
    /**
     * Set when PlayerActivity is started, and reset by onResume on the next return so the
     * connection reset runs once per trip to the player.
     */
    var wasInPlayer = false

    // Intent action and extras for starting live playback of a channel directly.
    companion object {
        /**
         * handleEpgAutoZapIntent ignores any intent whose action differs from this string.
         */
        const val ACTION_EPG_AUTO_ZAP = "com.vallador.player.action.EPG_AUTO_ZAP"
        /**
         * Read as an Int with default 0; any value of 0 or below counts as absent and cancels the
         * auto-zap.
         */
        const val EXTRA_AUTO_ZAP_STREAM_ID = "auto_zap_stream_id"
        const val EXTRA_AUTO_ZAP_CHANNEL_NAME = "auto_zap_channel_name"
        const val EXTRA_AUTO_ZAP_CHANNEL_ICON = "auto_zap_channel_icon"
        const val EXTRA_AUTO_ZAP_CATEGORY_ID = "auto_zap_category_id"
        const val EXTRA_AUTO_ZAP_DIRECT_SOURCE = "auto_zap_direct_source"
        private const val POLICY_PREFS = "playstore_policy_acceptance"
        /**
         * Once this key is true, ensureMediaPlayerDisclaimerAccepted skips the dialog on every
         * later launch.
         */
        private const val KEY_MEDIA_PLAYER_DISCLAIMER_ACCEPTED = "media_player_disclaimer_accepted_v1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        (application as XStreamApp).setMainViewModelOwner(this)

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // Runs synchronously before either coroutine starts, so the crash dialog is built before
        // the license and disclaimer flow.
        showPendingCrashLogFromActivity()

        // Handle an auto-zap request carried by the launch intent, only on a fresh start: a
        // recreated activity keeps the intent it already handled.
        if (savedInstanceState == null) lifecycleScope.launch {
            handleEpgAutoZapIntent(intent)
        }

        // License gate: go to the activation screen unless access is allowed.
        lifecycleScope.launch {
            val licenseRepo = LicenseRepository(applicationContext)
            // Any Throwable from evaluation, including network failure, becomes a denial that
            // keeps the repository's current state, so startup never proceeds on an unchecked
            // license.
            val access = try {
                licenseRepo.evaluateAccessForLaunch()
            } catch (e: Throwable) {
                LicenseRepository.AccessDecision(
                    allowed = false,
                    title = "Activation Required",
                    message = "Could not validate the 7-day trial or paid license. Please check your internet connection and try again.",
                    state = licenseRepo.state
                )
            }

            // return@launch skips both the disclaimer and normal startup;
            // openActivationRequiredScreen also finishes this activity.
            if (!access.allowed) {
                openActivationRequiredScreen()
                return@launch
            }

            // Access is allowed in this case, but the decision's message is still shown as a long
            // toast.
            if (access.usingOfflineGrace) {
                android.widget.Toast.makeText(this@MainActivity, access.message, android.widget.Toast.LENGTH_LONG).show()
            }

            // Normal startup waits for the user to agree; choosing Exit finishes the activity and
            // skips startup.
            ensureMediaPlayerDisclaimerAccepted {
                continueNormalStartup(savedInstanceState, navController)
            }
        }
    }

    private fun continueNormalStartup(savedInstanceState: Bundle?, navController: NavController) {
        // Navigation runs only on a fresh start, because a recreated activity keeps its restored
        // back stack; the observers below are registered every time since they end with the
        // lifecycleScope.
        if (savedInstanceState == null) {
            // Check login state and navigate accordingly
            lifecycleScope.launch {
                try {
                    // first() reads the current login flag once instead of following later
                    // changes.
                    val isLoggedIn = XStreamApp.instance.preferencesRepository.isLoggedIn.first()
                    if (isLoggedIn) {
                        homeViewModel.init()
                        // Only a user still on the login destination is moved to home, so other
                        // restored or deep-linked destinations are left alone.
                        if (navController.currentDestination?.id == R.id.loginFragment) {
                            navController.navigate(R.id.homeFragment)
                        }
                    }
                } catch (e: Exception) {
                    // On failure the user stays on the current destination and the observers are
                    // still started.
                    e.printStackTrace()
                }
            }
        }

        observePlaybackRequests()
        observeResumePrompts()
    }

    private fun ensureMediaPlayerDisclaimerAccepted(onAccepted: () -> Unit) {
        val prefs = getSharedPreferences(POLICY_PREFS, MODE_PRIVATE)
        // When already accepted, the callback runs synchronously and no dialog is built.
        if (prefs.getBoolean(KEY_MEDIA_PLAYER_DISCLAIMER_ACCEPTED, false)) {
            onAccepted()
            return
        }

        val message = TextView(this).apply {
            text = "XStream Player is a media player only.\n\n" +
                "The app does not provide, host, sell, broadcast, or distribute TV channels, movies, series, playlists, subscriptions, or streaming content.\n\n" +
                "You must use your own legally authorized playlist, provider account, portal, or media source. You are responsible for making sure you have the rights to access and play any content you add to the app.\n\n" +
                "XStream Player is not affiliated with any IPTV provider, broadcaster, channel, movie studio, or content owner."
            setTextColor(Color.WHITE)
            textSize = 15f
            setLineSpacing(4f, 1f)
            // These padding values are raw pixels, not dp.
            setPadding(32, 18, 32, 8)
        }
        val scrollView = ScrollView(this).apply { addView(message) }

        // Because the dialog is not cancelable, back or an outside touch cannot dismiss it, and
        // the user must pick Agree or Exit.
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle("Important Notice")
            .setView(scrollView)
            .setCancelable(false)
            .setPositiveButton("I Agree") { _, _ ->
                prefs.edit().putBoolean(KEY_MEDIA_PLAYER_DISCLAIMER_ACCEPTED, true).apply()
                // The flag is written before the callback, so acceptance is kept even if startup
                // later fails.
                onAccepted()
            }
            .setNegativeButton("Exit") { _, _ ->
                finish()
            }
            .show()
    }

    private suspend fun handleEpgAutoZapIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != ACTION_EPG_AUTO_ZAP) return

        val streamId = intent.getIntExtra(EXTRA_AUTO_ZAP_STREAM_ID, 0)
        if (streamId <= 0) return

        val preferencesRepository = XStreamApp.instance.preferencesRepository
        // A failed read of the login flag is treated as logged out.
        val loggedIn = try {
            preferencesRepository.isLoggedIn.first()
        } catch (e: Exception) {
            false
        }
        if (!loggedIn) {
            Toast.makeText(
                this,
                "Auto-zap skipped: please log in first",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Make sure the ViewModel is up.
        if (homeViewModel.repo == null && homeViewModel.m3uRepo == null) {
            homeViewModel.init()
        }

        // Polls every 250 ms while both repositories are null, for at most 20 waits: waited goes
        // 0, 250, …, 4750, and the loop stops at 5000.
        var waited = 0
        while (homeViewModel.repo == null && homeViewModel.m3uRepo == null && waited < 5000) {
            delay(250)
            waited += 250
        }
        if (homeViewModel.repo == null && homeViewModel.m3uRepo == null) {
            Toast.makeText(
                this,
                "Auto-zap could not start: provider not ready",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Missing extras become empty strings; a blank name becomes a placeholder, so stream id 42
        // with no name shows "Channel 42".
        val stream = LiveStream(
            streamId = streamId,
            name = intent.getStringExtra(EXTRA_AUTO_ZAP_CHANNEL_NAME).orEmpty().ifBlank {
                "Channel $streamId"
            },
            streamIcon = intent.getStringExtra(EXTRA_AUTO_ZAP_CHANNEL_ICON).orEmpty(),
            categoryId = intent.getStringExtra(EXTRA_AUTO_ZAP_CATEGORY_ID).orEmpty(),
            directSource = intent.getStringExtra(EXTRA_AUTO_ZAP_DIRECT_SOURCE).orEmpty()
        )

        Toast.makeText(
            this,
            "Auto-zap: ${stream.name}",
            Toast.LENGTH_SHORT
        ).show()
        // Playback is handed to the view model instead of starting PlayerActivity directly.
        homeViewModel.playLive(stream)
    }

    private fun observePlaybackRequests() {
        lifecycleScope.launch {
            homeViewModel.playbackItem.collectLatest { item ->
                if (item != null) {
                    val intent = Intent(this@MainActivity, PlayerActivity::class.java).apply {
                        // With SINGLE_TOP, a PlayerActivity already on top receives the intent
                        // through onNewIntent instead of a new instance being stacked.
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(PlayerActivity.EXTRA_TITLE, item.title)
                        putExtra(PlayerActivity.EXTRA_URL, item.url)
                        // Propagate catchup type to PlayerActivity
                        val typeStr = when {
                            // A description that contains "Catchup", in any case, overrides the
                            // item's type; otherwise the type's name is sent.
                            item.description.contains("Catchup", ignoreCase = true) -> "catchup"
                            else -> item.type.name
                        }
                        putExtra(PlayerActivity.EXTRA_TYPE, typeStr)
                        putExtra(PlayerActivity.EXTRA_POSTER, item.posterUrl)
                        putExtra(PlayerActivity.EXTRA_STREAM_ID, item.streamId)
                        putExtra(PlayerActivity.EXTRA_RESUME_POS, item.resumePosition)
                        putExtra(PlayerActivity.EXTRA_NEXT_TITLE, item.nextTitle)
                        putExtra(PlayerActivity.EXTRA_NEXT_URL, item.nextUrl)
                        putStringArrayListExtra(PlayerActivity.EXTRA_QUEUE_URLS, item.queueUrls)
                        putStringArrayListExtra(PlayerActivity.EXTRA_QUEUE_TITLES, item.queueTitles)
                        putExtra(PlayerActivity.EXTRA_QUEUE_INDEX, item.queueIndex)
                        putExtra(PlayerActivity.EXTRA_EVENT_START, item.eventStartTimestamp)
                        putExtra(PlayerActivity.EXTRA_EVENT_STOP, item.eventStopTimestamp)
                    }
                    // The flag is set right after launch so onResume knows the user is coming back
                    // from the player.
                    startActivity(intent)
                    wasInPlayer = true
                    // Clearing the request that was just consumed keeps the same item from
                    // launching the player again.
                    homeViewModel.clearPlayback()
                }
            }
        }
    }

    private fun observeResumePrompts() {
        lifecycleScope.launch {
            homeViewModel.resumePrompt.collectLatest { prompt ->
                if (prompt != null) {
                    // savedPosition is in milliseconds: 754000 gives 12 minutes, and 754000 %
                    // 60000 = 34000 gives 34 seconds, shown as "12:34".
                    val mins = (prompt.savedPosition / 60000).toInt()
                    val secs = ((prompt.savedPosition % 60000) / 1000).toInt()
                    val timeStr = "%d:%02d".format(mins, secs)

                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Resume Playback")
                        .setMessage("You stopped watching at $timeStr.\nResume or start from the beginning?")
                        .setPositiveButton("Resume") { _, _ -> homeViewModel.confirmResume(true) }
                        .setNegativeButton("Start Over") { _, _ -> homeViewModel.confirmResume(false) }
                        .setOnCancelListener { homeViewModel.clearResumePrompt() }
                        .show()
                }
            }
        }
    }

    private fun openActivationRequiredScreen() {
        startActivity(Intent(this, ActivationRequiredActivity::class.java).apply {
            // The activation screen starts with NEW_TASK and CLEAR_TOP, and finish() keeps this
            // activity from staying behind it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        finish()
    }

    private fun showPendingCrashLogFromActivity() {
        val files = try {
            // Any failure while listing crash files is treated as having no logs.
            CrashLogger.listCrashFiles(this)
        } catch (e: Exception) {
            emptyList()
        }
        if (files.isEmpty()) return
        // Only the first file is shown; any others stay where they are.
        val file = files.first()
        val body = try {
            file.readText()
        } catch (e: Exception) {
            // If the file cannot be read, no dialog is shown.
            return
        }
        val logView = TextView(this).apply {
            text = body
            setTextIsSelectable(true)
            setPadding(36, 24, 36, 24)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextColor(getColor(R.color.text_primary))
        }
        val scroll = ScrollView(this).apply { addView(logView) }
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle("Crash log from previous session")
            .setView(scroll)
            .setPositiveButton("Copy") { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the full log text to the clipboard as plain text.
                clipboard.setPrimaryClip(ClipData.newPlainText("XStream crash log", body))
                Toast.makeText(this, "Crash log copied", Toast.LENGTH_LONG).show()
            }
            .setNeutralButton("Share") { _, _ ->
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "XStream Player crash log")
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                // runCatching swallows a failed share, such as when no app can handle it.
                runCatching { startActivity(Intent.createChooser(shareIntent, "Share crash log")) }
            }
            .setNegativeButton("Dismiss") { _, _ ->
                runCatching { CrashLogger.clearLogs(this) }
            }
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        // isFinishing tells a real exit apart from a configuration change, so the shared players
        // and PlaybackService are released only when the activity is really closing.
        if (isFinishing) {
            runCatching { SharedPlayerHolder.release() }
            runCatching { LibVLCPlayerHolder.release() }
            runCatching { stopService(Intent(this, PlaybackService::class.java)) }
        }
        super.onDestroy()
        (application as XStreamApp).clearMainViewModelOwner()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Update the current intent so getIntent() reflects the new extras,
        // then run the auto-zap.
        setIntent(intent)
        // The new intent goes through the same checks as a launch intent, including the login and
        // provider wait.
        lifecycleScope.launch {
            handleEpgAutoZapIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        (application as XStreamApp).setMainViewModelOwner(this)
        // The API connection reset runs only after a visit to the player, not on every resume.
        if (wasInPlayer) {
            wasInPlayer = false
            // Reset API connections after returning from the player
            XtreamApi.resetConnections()
        }
    }
}
