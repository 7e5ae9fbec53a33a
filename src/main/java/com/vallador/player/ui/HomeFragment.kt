/*
 * Hosts the dashboard and switches it with one content screen at a time through the child fragment
 * manager; a back callback is enabled only while content shows. The dashboard count lines merge
 * two sources: category totals from the shared view model's flows, and the counts stored on the
 * active saved connection, re-rendered whenever either emits. Tab requests made during a load are
 * parked in pendingTab until the loading state, collected from the view model, lets them open.
 * Playlist dialogs run their work as coroutines on the view lifecycle scope, and the refresh
 * methods return updated SavedConnection copies rather than saving them. The phone setup server
 * and its dialog are started and stopped together, and onDestroyView stops them along with the
 * other dialogs.
 */
package com.vallador.player.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ProgressRowBinding
import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.ProviderInputSanitizer
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.data.repository.XtreamRepository
import com.vallador.player.ui.catchup.CatchupFragment
import com.vallador.player.ui.epg.EpgFragment
import com.vallador.player.ui.favourites.FavouritesFragment
import com.vallador.player.ui.history.HistoryFragment
import com.vallador.player.ui.live.LiveFragment
import com.vallador.player.ui.series.SeriesFragment
import com.vallador.player.ui.settings.SettingsFragment
import com.vallador.player.ui.search.SearchResultsFragment
import com.vallador.player.ui.setup.LocalPhoneSetupServer
import com.vallador.player.ui.vod.VodFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.NumberFormat
import kotlin.jvm.internal.Ref

/**
 * Home: the dashboard with the section counts, and the host of every content screen, which all go
 * into the one container R.id.contentContainer. Also owns the loading dialog, the playlist
 * manager and the phone setup server.
 */
class HomeFragment : Fragment() {

    /**
     * Scoped to the activity, so the same view model instance is shared with other fragments of
     * that activity and outlives this fragment's view.
     */
    internal val viewModel: HomeViewModel by activityViewModels()
    /**
     * A getter, so the repository is read from the app singleton on each access rather than
     * captured when the fragment is built.
     */
    private val prefs get() = XStreamApp.instance.preferencesRepository

    /** Tab asked for while a load runs; opened when the load is done (handleLoadingState). */
    internal var pendingTab: String? = null
    /**
     * These three are set together by showLoadingDialog and cleared together by
     * dismissLoadingDialog; null means no loading dialog is held.
     */
    internal var loadingDialog: AlertDialog? = null
    internal var loadingDialogTitleView: TextView? = null
    internal var loadingDialogCountView: TextView? = null
    /**
     * Uses the default locale's grouping, so 12345 renders as "12,345" in an English locale.
     */
    internal val numberFmt: NumberFormat = NumberFormat.getIntegerInstance()

    /**
     * Held so that reopening the manager dismisses the previous instance first, and so
     * onDestroyView can dismiss it.
     */
    private var playlistManagerDialog: AlertDialog? = null
    /**
     * Non-null exactly while a started server has not been stopped by stopPhoneSetupServer.
     */
    internal var phoneSetupServer: LocalPhoneSetupServer? = null
    private var phoneSetupDialog: AlertDialog? = null

    // Back from a content screen pops its own back stack first, then returns to the dashboard.
    private val backToDashboard = object : OnBackPressedCallback(false) {
        // The callback starts disabled and only showContentPane toggles it, so on the dashboard
        // the back press falls through to the activity's other handlers.
        override fun handleOnBackPressed() {
            if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack() else showDashboard()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against the view lifecycle so the callback is removed with the view and a
        // recreated view does not add a second one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backToDashboard)
        // The keys must match the branches in openContent; a key with no branch makes the tile do
        // nothing.
        mapOf(
            R.id.tileLive to "live", R.id.tileMovies to "vod", R.id.tileSeries to "series", R.id.tileEpg to "epg",
            R.id.tileCatchup to "catchup", R.id.tileFavourites to "favs", R.id.tileHistory to "history",
        ).forEach { (id, key) -> view.findViewById<View>(id).setOnClickListener { navigateToTab(key) } }
        // Settings uses OpenSettingsAction instead of navigateToTab, so it bypasses the pendingTab
        // deferral.
        val openSettings = OpenSettingsAction(this)
        view.findViewById<View>(R.id.tileSettings).setOnClickListener { openSettings() }
        view.findViewById<View>(R.id.tilePlaylists).setOnClickListener { showPlaylistManagerDialog() }
        // A blank query is ignored, and the listener always returns true so every editor action is
        // consumed. Unlike openContent, search replaces the content without clearing the child
        // back stack first.
        view.findViewById<EditText>(R.id.dashboardSearch).setOnEditorActionListener { v, _, _ ->
            val query = v.text.toString().trim()
            if (query.isNotEmpty()) {
                childFragmentManager.beginTransaction().replace(R.id.contentContainer, SearchResultsFragment.newInstance(query), "search").commit()
                showContentPane(true)
            }
            true
        }
        // Content restored with the fragment (recreation) keeps the content pane up.
        showContentPane(childFragmentManager.findFragmentById(R.id.contentContainer) != null)
        // Collecting on the view lifecycle scope stops both this and the count collectors when the
        // view is destroyed.
        observeDashboardCounts(view)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loadingState.collect { handleLoadingState(it) }
        }
    }

    /**
     * The phone server and every dialog are torn down before super, so none outlives the view
     * whose lifecycle scope their jobs use.
     */
    override fun onDestroyView() {
        stopPhoneSetupServer()
        dismissLoadingDialog()
        playlistManagerDialog?.dismiss()
        playlistManagerDialog = null
        super.onDestroyView()
    }

    // ── Dashboard ──────────────────────────────────────────────────────

    private fun observeDashboardCounts(view: View) {
        val tvLive = view.findViewById<TextView>(R.id.tvLive)
        val tvMovies = view.findViewById<TextView>(R.id.tvMovies)
        val tvSeries = view.findViewById<TextView>(R.id.tvSeries)
        // Mutable cells shared by the collectors below and render(); each collector updates only
        // its own cells, then render() redraws all three lines from the latest value of every
        // cell.
        val savedLiveCount = Ref.ObjectRef<Int>().apply { element = 0 }
        val savedMovieCount = Ref.ObjectRef<Int>().apply { element = 0 }
        val savedSeriesCount = Ref.ObjectRef<Int>().apply { element = 0 }
        val categoryLiveText = Ref.ObjectRef<String>().apply { element = "" }
        val categoryMovieText = Ref.ObjectRef<String>().apply { element = "" }
        val categorySeriesText = Ref.ObjectRef<String>().apply { element = "" }
        fun render() = renderDashboardCounts(
            tvLive, savedLiveCount.element, categoryLiveText.element,
            tvMovies, savedMovieCount.element, categoryMovieText.element,
            tvSeries, savedSeriesCount.element, categorySeriesText.element,
        )
        val scope = viewLifecycleOwner.lifecycleScope
        // A null data field, such as before categories arrive, gives an empty category text, so
        // the line shows only the saved count.
        scope.launch {
            viewModel.liveCategories.collect { state ->
                categoryLiveText.element = state.data?.let { "${it.size} Categories" } ?: ""
                render()
            }
        }
        scope.launch {
            viewModel.vodCategories.collect { state ->
                categoryMovieText.element = state.data?.let { "${it.size} Categories" } ?: ""
                render()
            }
        }
        // The series collector hands its state and all cells to updateDashboardCounts instead of
        // setting categorySeriesText and calling render here.
        scope.launch {
            viewModel.seriesCategories.collect { state ->
                updateDashboardCounts(state, categorySeriesText, tvLive, savedLiveCount, categoryLiveText,
                    tvMovies, savedMovieCount, categoryMovieText, tvSeries, savedSeriesCount)
            }
        }
        // The counts stored on the active playlist by its last refresh.
        scope.launch {
            // Each emission re-reads the session, and the active connection is the one whose
            // server URL and username both match it. With no match every saved count becomes 0,
            // which line() then hides.
            prefs.savedConnections.collect { connections ->
                val (server, username, _) = prefs.getSession()
                val active = connections.firstOrNull { it.serverUrl == server && it.username == username }
                savedLiveCount.element = active?.liveCount ?: 0
                savedMovieCount.element = active?.vodCount ?: 0
                savedSeriesCount.element = active?.seriesCount ?: 0
                render()
            }
        }
    }

    /**
     * Each line joins the non-blank category text and a formatted count with a newline, for
     * example "8 Categories" and 12345 give "8 Categories\n12,345 channels". A zero count and
     * blank category text give an empty line.
     */
    internal fun renderDashboardCounts(
        tvLive: TextView, savedLiveCount: Int, categoryLiveText: String,
        tvMovies: TextView, savedMovieCount: Int, categoryMovieText: String,
        tvSeries: TextView, savedSeriesCount: Int, categorySeriesText: String,
    ) {
        fun line(saved: Int, plural: String, categories: String) =
            listOfNotNull(categories.ifBlank { null }, if (saved > 0) "${numberFmt.format(saved)} $plural" else null)
                .joinToString("\n")
        tvLive.text = line(savedLiveCount, "channels", categoryLiveText)
        tvMovies.text = line(savedMovieCount, "movies", categoryMovieText)
        tvSeries.text = line(savedSeriesCount, "series", categorySeriesText)
    }

    // ── Content ────────────────────────────────────────────────────────

    /** Opens [tab] now, or once the running load is done. */
    internal fun navigateToTab(tab: String) {
        // Only the latest request survives a load, since each call during Loading overwrites
        // pendingTab.
        if (viewModel.loadingState.value is HomeViewModel.LoadingState.Loading) pendingTab = tab else openContent(tab)
    }

    internal fun openContent(key: String) {
        // An unknown key returns here, before the back stack or the pane is touched.
        val fragment: Fragment = when (key) {
            "live" -> LiveFragment()
            "vod" -> VodFragment()
            "series" -> SeriesFragment()
            "epg" -> EpgFragment()
            "catchup" -> CatchupFragment()
            "favs" -> FavouritesFragment()
            "history" -> HistoryFragment()
            "settings" -> SettingsFragment()
            else -> return
        }
        // Detail screens of the previous section go with it.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        childFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment, key).commit()
        showContentPane(true)
    }

    /**
     * The whole child back stack is popped first, then the remaining content fragment is removed,
     * so no detail screen is left under the dashboard.
     */
    internal fun showDashboard() {
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        childFragmentManager.findFragmentById(R.id.contentContainer)?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        showContentPane(false)
    }

    private fun showContentPane(content: Boolean) {
        // Before the view exists or after it is destroyed this is a no-op, and the back callback
        // keeps its previous state.
        val root = view ?: return
        root.findViewById<View>(R.id.dashboard).visibility = if (content) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.contentContainer).visibility = if (content) View.VISIBLE else View.GONE
        // Back handling is live only while content shows, matching what backToDashboard expects to
        // pop or close.
        backToDashboard.isEnabled = content
    }

    // ── Loading dialog ─────────────────────────────────────────────────

    internal fun showLoadingDialog(section: HomeViewModel.LoadingState.Section) {
        // The label and count views are kept in fields so other code can update the text while the
        // dialog shows. A non-cancelable dialog ignores back and outside taps, leaving
        // dismissLoadingDialog as the way to close it.
        val row = ProgressRowBinding.inflate(layoutInflater)
        row.label.text = "Loading ${section.label}…"
        loadingDialogTitleView = row.label
        loadingDialogCountView = row.detailText
        loadingDialog = AlertDialog.Builder(requireContext()).setView(row.root).setCancelable(false).show()
    }

    internal fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
        loadingDialogTitleView = null
        loadingDialogCountView = null
    }

    // ── Playlist manager ───────────────────────────────────────────────

    private fun launchJob(block: suspend () -> Unit) {
        // Jobs run on the view lifecycle scope, so they are cancelled if the view is destroyed
        // mid-way.
        viewLifecycleOwner.lifecycleScope.launch { block() }
    }

    /**
     * The list is read once with first(), so the dialog does not update if connections change
     * while it is open. The default connection gets a star, and the last refresh status appears on
     * a second line.
     */
    internal fun showPlaylistManagerDialog() = launchJob {
        val connections = prefs.savedConnections.first()
        val defaultId = prefs.getDefaultConnectionId()
        val rows = connections.map { connection ->
            (if (prefs.connectionId(connection) == defaultId) "★ " else "") + connection.playlistTitle() +
                (connection.lastRefreshStatus?.let { "\n$it" } ?: "")
        }
        // Action rows follow the connection rows, so which - connections.size selects the action.
        // For example, with 3 connections, item 5 gives 2, Import backup; an index below the
        // connection count gives a negative value and falls to the else branch.
        val actions = listOf("+ Add playlist", "Set up from phone", "Import backup", "Export backup", "Sign out")
        // Dismissed before the replacement is built, so only one manager dialog is held at a time.
        playlistManagerDialog?.dismiss()
        playlistManagerDialog = AlertDialog.Builder(requireContext())
            .setTitle("Playlists")
            .setItems((rows + actions).toTypedArray()) { _, which ->
                when (which - connections.size) {
                    0 -> showEditPlaylistDialog(null)
                    1 -> startPhoneSetupServer()
                    2 -> showImportBackupDialog()
                    // Export is a job because exportPlaylistBackupJson is called from the
                    // coroutine.
                    3 -> launchJob {
                        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("XStream playlist backup", prefs.exportPlaylistBackupJson()))
                        Toast.makeText(requireContext(), "Playlist backup copied", Toast.LENGTH_LONG).show()
                    }
                    4 -> launchJob { signOutAndShowDashboard() }
                    else -> showPlaylistActions(connections[which])
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Each index must match the order of the actions array. Every action runs in its own launched
     * job, and Back reopens the manager, which re-reads the list.
     */
    private fun showPlaylistActions(connection: SavedConnection) {
        val actions = arrayOf("Use this playlist", "Edit", "Refresh playlist", "Check account", "Check EPG",
            "Set as default", "Move up", "Move down", "Delete")
        AlertDialog.Builder(requireContext())
            .setTitle(connection.playlistTitle())
            .setItems(actions) { _, which ->
                launchJob {
                    when (which) {
                        // The connection is persisted as active before the view model switches to
                        // it, then the dashboard is shown.
                        0 -> {
                            prefs.setActiveConnection(connection)
                            viewModel.switchPlaylist(connection)
                            showDashboard()
                        }
                        1 -> showEditPlaylistDialog(connection)
                        2 -> refreshPlaylistManagerConnection(connection, accountOnly = false, epgOnly = false)
                        3 -> refreshPlaylistManagerConnection(connection, accountOnly = true, epgOnly = false)
                        4 -> refreshPlaylistManagerConnection(connection, accountOnly = false, epgOnly = true)
                        5 -> SetDefaultConnectionJob(connection, this@HomeFragment).run()
                        6 -> MoveConnectionUpJob(connection, this@HomeFragment).run()
                        7 -> MoveConnectionDownJob(connection, this@HomeFragment).run()
                        8 -> deletePlaylistConnection(connection)
                    }
                }
            }
            .setNegativeButton("Back") { _, _ -> showPlaylistManagerDialog() }
            .show()
    }

    /** Add (existing == null) or edit a playlist. Save & open makes a new one active. */
    private fun showEditPlaylistDialog(existing: SavedConnection?) {
        // The M3U checkbox is editable only when adding, so an existing playlist keeps its type.
        // For an existing M3U playlist the stored username is not shown in the field.
        val ctx = requireContext()
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        fun field(hint: String, value: String?) = EditText(ctx).apply {
            this.hint = hint; setText(value.orEmpty()); setSingleLine(true); form.addView(this)
        }
        val m3u = CheckBox(ctx).apply {
            text = "M3U playlist"; isChecked = existing?.isM3u == true; isEnabled = existing == null; form.addView(this)
        }
        val name = field("Playlist name (optional)", existing?.displayName)
        val server = field("Server URL or M3U playlist URL", existing?.serverUrl)
        val user = field("Username", existing?.username?.takeUnless { existing.isM3u })
        val pass = field("Password", existing?.password)
        val epg = field("XMLTV EPG URL (optional)", existing?.epgUrl)
        // Buttons get null listeners here and real ones after show(), so invalid input leaves the
        // dialog open instead of closing it.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) "Add playlist" else "Edit playlist")
            .setView(form)
            .setPositiveButton(if (existing == null) "Save & open" else "Save", null)
            .setNegativeButton("Cancel", null)
            .apply { if (existing == null) setNeutralButton("Save", null) }
            .show()
        // Returns null after a toast when the URL is blank, or when an Xtream playlist lacks a
        // cleaned username or password. An M3U playlist stores "m3u" as username and an empty
        // password. Copying from existing keeps its other fields, such as counts and refresh
        // times; a new playlist starts from empty strings.
        fun edited(): SavedConnection? {
            val url = server.text.toString().trim()
            val isM3u = m3u.isChecked
            val login = ProviderInputSanitizer.cleanXtreamLogin(url, user.text.toString().trim(), pass.text.toString())
            if (url.isBlank() || (!isM3u && (login.username.isBlank() || login.password.isBlank()))) {
                Toast.makeText(ctx, "Please fill in the playlist details", Toast.LENGTH_SHORT).show()
                return null
            }
            return (existing ?: SavedConnection("", "", "")).copy(
                serverUrl = if (isM3u) ProviderInputSanitizer.cleanFullUrl(url) else login.serverUrl,
                username = if (isM3u) "m3u" else login.username,
                password = if (isM3u) "" else login.password,
                displayName = name.text.toString().trim().ifBlank { null },
                providerType = if (isM3u) "m3u" else "xtream",
                epgUrl = epg.text.toString().trim().ifBlank { null }?.let(ProviderInputSanitizer::cleanFullUrl),
            )
        }
        // When adding, the connection is saved first; applyEditedPlaylist then runs for both
        // adding and editing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val updated = edited() ?: return@setOnClickListener
            launchJob {
                if (existing == null) saveConnectionForDisplay(updated)
                applyEditedPlaylist(existing, updated, dialog)
            }
        }
        // The neutral button exists only when adding, so getButton returns null for an edit and
        // the safe call skips it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            val updated = edited() ?: return@setOnClickListener
            launchJob {
                saveConnectionForDisplay(updated)
                dialog.dismiss()
                showPlaylistManagerDialog()
            }
        }
    }

    private fun showImportBackupDialog() {
        val input = EditText(requireContext()).apply { hint = "Paste the playlist backup JSON"; minLines = 4 }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Import backup")
            .setView(input)
            .setPositiveButton("Import", null)
            .setNegativeButton("Cancel", null)
            .show()
        // Set after show() so a failed import keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The dialog is passed to the job, so closing it after the import is left to
            // ImportBackupJob.
            launchJob { ImportBackupJob(input.text.toString(), this@HomeFragment, dialog).run() }
        }
    }

    /**
     * The account is always checked first, and only a Result.Error aborts the refresh, as an
     * IllegalStateException carrying the friendly message that callers have to catch. A list that
     * fails stores a null count but shows as 0 in the status; for example, 1200 live with a failed
     * VOD call gives "1200 live, 0 movies" and vodCount null.
     */
    internal suspend fun refreshXtreamPlaylistMetadata(
        connection: SavedConnection, epgOnly: Boolean, accountOnly: Boolean,
    ): SavedConnection {
        val repo = XtreamRepository(connection.serverUrl, connection.username, connection.password)
        val account = repo.getAccountInfo()
        if (account is Result.Error) throw IllegalStateException(ProviderInputSanitizer.friendlyError(account.message))
        val now = System.currentTimeMillis()
        if (accountOnly) {
            // A missing or blank account status shows as "OK", so the text reads "Account OK".
            val status = (account as? Result.Success)?.data?.userInfo?.status?.ifBlank { null } ?: "OK"
            return connection.copy(lastRefreshStatus = "Account $status")
        }
        if (epgOnly) {
            // The EPG-only path makes no request beyond the account check and only records the
            // time and a status.
            return connection.copy(lastEpgRefreshAt = now, lastRefreshStatus = "Xtream EPG is provider-driven; guide refreshes when opened")
        }
        val live = (repo.getLiveStreams() as? Result.Success)?.data?.size
        val vod = (repo.getVodStreams() as? Result.Success)?.data?.size
        val series = (repo.getSeries() as? Result.Success)?.data?.size
        return connection.copy(
            lastPlaylistRefreshAt = now,
            lastRefreshStatus = "Playlist OK: ${live ?: 0} live, ${vod ?: 0} movies, ${series ?: 0} series",
            liveCount = live, vodCount = vod, seriesCount = series,
        )
    }

    /**
     * Like the Xtream version, an account error throws and other results continue. Here the EPG is
     * checked before the lists, so both the EPG-only and the full refresh carry the EPG status.
     */
    internal suspend fun refreshM3uPlaylistMetadata(
        connection: SavedConnection, epgOnly: Boolean, accountOnly: Boolean,
    ): SavedConnection {
        val repo = M3uRepository(connection.serverUrl, connection.epgUrl.orEmpty())
        val account = repo.getAccountInfo()
        if (account is Result.Error) throw IllegalStateException(ProviderInputSanitizer.friendlyError(account.message))
        if (accountOnly) return connection.copy(lastRefreshStatus = "Playlist reachable")
        val now = System.currentTimeMillis()
        // A stored EPG URL wins; otherwise the URL the repository resolved is used.
        val epgUrl = connection.epgUrl.orEmpty().ifBlank { repo.getResolvedEpgUrl() }
        // A broken guide never fails the playlist refresh; it only changes the status.
        val epgStatus = if (epgUrl.isBlank()) "no XMLTV URL" else
            runCatching { repo.getEpgStats() }.getOrNull()?.let { "EPG OK: ${it.first} channels" } ?: "EPG unavailable"
        // A blank resolved URL leaves the stored EPG URL and the last EPG refresh time unchanged.
        val withEpg = connection.copy(
            epgUrl = epgUrl.ifBlank { connection.epgUrl },
            lastEpgRefreshAt = if (epgUrl.isBlank()) connection.lastEpgRefreshAt else now,
            lastRefreshStatus = epgStatus,
        )
        if (epgOnly) return withEpg
        val live = (repo.getLiveStreams() as? Result.Success)?.data?.size
        val vod = (repo.getVodStreams() as? Result.Success)?.data?.size
        val series = (repo.getSeries() as? Result.Success)?.data?.size
        // The full refresh appends the EPG status, so a broken guide still yields "Playlist OK"
        // with "EPG unavailable" at the end.
        return withEpg.copy(
            lastPlaylistRefreshAt = now,
            lastRefreshStatus = "Playlist OK: ${live ?: 0} live, ${vod ?: 0} movies, ${series ?: 0} series; $epgStatus",
            liveCount = live, vodCount = vod, seriesCount = series,
        )
    }

    // ── Phone setup ────────────────────────────────────────────────────

    private fun startPhoneSetupServer() {
        // The same TextView shows the pairing instructions and is handed to PhoneSetupSaveJob for
        // each received connection.
        val status = TextView(requireContext()).apply { setPadding(48, 24, 48, 0) }
        // The server calls back on its client thread; the job runs on the main thread.
        val scope = viewLifecycleOwner.lifecycleScope
        val server = LocalPhoneSetupServer { connection ->
            scope.launch { PhoneSetupSaveJob(connection, status, this@HomeFragment).run() }
        }
        // start() returns the URL to show. On IOException a toast appears and nothing is stored,
        // so no server or dialog is left to stop.
        val url = try {
            server.start()
        } catch (e: IOException) {
            Toast.makeText(requireContext(), "Phone setup failed: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }
        phoneSetupServer = server
        status.text = "On your phone, open:\n$url\n\nPairing code: ${server.pairingCode}"
        // Any dismissal, whether the Stop button, back or destroy, stops the server through the
        // dismiss listener.
        phoneSetupDialog = AlertDialog.Builder(requireContext())
            .setTitle("Set up from phone")
            .setView(status)
            .setNegativeButton("Stop", null)
            .setOnDismissListener { stopPhoneSetupServer() }
            .show()
    }

    /**
     * Can be called repeatedly. The dialog field is cleared before dismiss(), so the dismiss
     * listener's nested call finds both fields null and returns without looping.
     */
    internal fun stopPhoneSetupServer() {
        phoneSetupServer?.stop()
        phoneSetupServer = null
        phoneSetupDialog?.let {
            phoneSetupDialog = null
            it.dismiss()
        }
    }
}
