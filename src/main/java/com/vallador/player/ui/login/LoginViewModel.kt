/*
 * Drives sign-in and saved-playlist upkeep for two provider kinds, Xtream API accounts and M3U
 * playlists, and reports progress through two separate state flows. Each login cleans the user's
 * input and builds a repository for the chosen kind. It asks that repository for account info and,
 * on success, saves the session through the preferences repository before publishing Success.
 * Refresh calls re-check a saved connection, write an updated copy back to preferences and report
 * through refreshState. resetState and resetRefreshState return each flow to Idle.
 */
package com.vallador.player.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallador.player.XStreamApp
import com.vallador.player.data.api.ProviderInputSanitizer
import com.vallador.player.data.api.XtreamM3uDetector
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.PreferencesRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.data.repository.XtreamRepository
import com.vallador.player.utils.AnalyticsTracker
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginViewModel : ViewModel() {

    /**
     * The preferences repository comes from the application singleton and is shared by session
     * saving, connection updates and the savedConnections flow.
     */
    private val prefs = XStreamApp.instance.preferencesRepository

    /**
     * Moves Idle to Loading to Success or Error. Input validation failures jump straight to Error
     * without passing through Loading.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    /**
     * Kept apart from loginState so that refreshing a saved entry never changes what the login
     * screen shows.
     */
    private val _refreshState = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val refreshState: StateFlow<RefreshState> = _refreshState.asStateFlow()

    val savedConnections: Flow<List<SavedConnection>> = prefs.savedConnections

    /**
     * If the detector recovers a server, username and password from the URL, the login runs
     * through the Xtream API and is saved as an Xtream session. Otherwise the playlist itself is
     * loaded, with a two-minute limit.
     */
    fun loginM3u(m3uUrl: String, epgUrl: String = "") {
        if (m3uUrl.isBlank()) {
            _loginState.value = LoginState.Error("Please enter an M3U playlist URL")
            return
        }

        val cleanM3uUrl = ProviderInputSanitizer.cleanFullUrl(m3uUrl)
        // A blank EPG URL stays empty instead of being sanitized, so that after a successful load
        // the repository's own resolved EPG URL can be stored in its place.
        val cleanEpgUrl = if (epgUrl.isBlank()) "" else ProviderInputSanitizer.cleanFullUrl(epgUrl)

        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            val detectedXtream = XtreamM3uDetector.detect(cleanM3uUrl)
            // Detection takes priority over plain M3U handling, so a recognised link never reaches
            // M3uRepository.
            if (detectedXtream != null) {
                val xtreamRepo = XtreamRepository(
                    detectedXtream.serverUrl,
                    detectedXtream.username,
                    detectedXtream.password
                )
                when (val result = xtreamRepo.getAccountInfo()) {
                    is Result.Success -> {
                        prefs.saveSession(
                            detectedXtream.serverUrl,
                            detectedXtream.username,
                            detectedXtream.password,
                            "xtream"
                        )
                        AnalyticsTracker.trackLogin(detectedXtream.serverUrl)
                        _loginState.value = LoginState.Success(result.data)
                    }
                    is Result.Error -> _loginState.value = LoginState.Error(
                        "Detected Xtream M3U link, but API login failed: ${ProviderInputSanitizer.friendlyError(result.message)}"
                    )
                    // A Loading result changes nothing, so the state stays at Loading.
                    Result.Loading -> Unit
                }
                // Ends the coroutine so the M3U branch below does not also run for a detected
                // Xtream link.
                return@launch
            }
            val repo = M3uRepository(cleanM3uUrl, cleanEpgUrl)
            // A slow playlist gets up to two minutes before the load is treated as failed.
            val result = withTimeoutOrNull(120_000L) { repo.getAccountInfo() }
                ?: Result.Error("M3U playlist took too long to load. Check the URL or try Refresh from Playlists.")
            // withTimeoutOrNull yields null on timeout, and the elvis operator turns that into an
            // Error. This when therefore only sees repository results. For example, a load still
            // running at 120 s ends with the "took too long" message.
            when (result) {
                is Result.Success -> {
                    val resolvedEpg = if (cleanEpgUrl.isBlank()) repo.getResolvedEpgUrl() else cleanEpgUrl
                    // An M3U session is stored with the playlist URL as the server, "m3u" as the
                    // username, an empty password and the resolved EPG URL.
                    prefs.saveSession(cleanM3uUrl, "m3u", "", "m3u", resolvedEpg)
                    _loginState.value = LoginState.Success(result.data)
                }
                is Result.Error -> _loginState.value =
                    LoginState.Error(ProviderInputSanitizer.friendlyError(result.message))
                Result.Loading -> Unit
            }
        }
    }

    /**
     * A blank server gets its own message first. After cleanXtreamLogin normalises the three
     * fields, all three must be non-blank, or the combined message is shown and no network call is
     * made.
     */
    fun login(server: String, username: String, password: String) {
        if (server.isBlank()) {
            _loginState.value = LoginState.Error("Please enter the server URL")
            return
        }

        val normalized = ProviderInputSanitizer.cleanXtreamLogin(server, username, password)
        if (normalized.serverUrl.isBlank() || normalized.username.isBlank() || normalized.password.isBlank()) {
            _loginState.value = LoginState.Error(
                "Please enter server, username and password. You can also paste a full Xtream get.php URL and the app will recover them."
            )
            return
        }
        viewModelScope.launch {
            _loginState.value = LoginState.Loading

            val repo = XtreamRepository(normalized.serverUrl, normalized.username, normalized.password)
            when (val result = repo.getAccountInfo()) {
                is Result.Success -> {
                    prefs.saveSession(normalized.serverUrl, normalized.username, normalized.password, "xtream")
                    AnalyticsTracker.trackLogin(normalized.serverUrl)
                    _loginState.value = LoginState.Success(result.data)
                }
                is Result.Error -> {
                    _loginState.value = LoginState.Error(ProviderInputSanitizer.friendlyError(result.message))
                }
                Result.Loading -> Unit
            }
        }
    }

    /**
     * Stops on an account error before anything is saved. Even when epgOnly is set, the live and
     * VOD lists are still fetched, but their counts are discarded.
     */
    private suspend fun refreshM3uConnection(connection: SavedConnection, epgOnly: Boolean) {
        val repo = M3uRepository(connection.serverUrl, connection.epgUrl.orEmpty())
        val account = repo.getAccountInfo()
        if (account is Result.Error) {
            _refreshState.value = RefreshState.Error(ProviderInputSanitizer.friendlyError(account.message))
            return
        }

        val now = System.currentTimeMillis()
        val live = repo.getLiveStreams()
        val vod = repo.getVodStreams()
        // A failed list gives a null count, which the success message prints as 0.
        val liveCount = (live as? Result.Success)?.data?.size
        val vodCount = (vod as? Result.Success)?.data?.size
        // A stored EPG URL wins. Only a blank one falls back to the URL the repository resolved
        // from the playlist.
        val resolvedEpg = connection.epgUrl.orEmpty().ifBlank { repo.getResolvedEpgUrl() }
        // Any exception from getEpgStats becomes "EPG unavailable", so a guide problem never fails
        // the playlist refresh. The first element of the stats pair is reported as the channel
        // count.
        val epgStatus = when {
            resolvedEpg.isBlank() -> "Playlist OK; no XMLTV URL"
            else -> {
                try {
                    val stats = repo.getEpgStats()
                    if (stats != null) "EPG OK: ${stats.first} channels" else "Playlist OK; EPG unavailable"
                } catch (e: Exception) {
                    "Playlist OK; EPG unavailable"
                }
            }
        }

        // Example: with epgOnly true and an EPG URL present, the old counts and playlist time are
        // kept but the EPG time becomes now. A full M3U refresh always sets seriesCount to 0.
        val updated = connection.copy(
            epgUrl = resolvedEpg.ifBlank { connection.epgUrl },
            lastPlaylistRefreshAt = if (epgOnly) connection.lastPlaylistRefreshAt else now,
            lastEpgRefreshAt = if (resolvedEpg.isBlank()) connection.lastEpgRefreshAt else now,
            lastRefreshStatus = epgStatus,
            liveCount = if (epgOnly) connection.liveCount else liveCount,
            vodCount = if (epgOnly) connection.vodCount else vodCount,
            seriesCount = if (epgOnly) connection.seriesCount else 0
        )
        // Passes the original connection along with the new copy so preferences can replace that
        // entry.
        prefs.updateConnection(connection, updated)
        _refreshState.value = RefreshState.Success(
            if (epgOnly) "EPG refresh checked" else "Playlist refreshed: ${liveCount ?: 0} live, ${vodCount ?: 0} movies"
        )
    }

    /**
     * On the epgOnly path, this only confirms the account and stamps the EPG time. No stream lists
     * are requested.
     */
    private suspend fun refreshXtreamConnection(connection: SavedConnection, epgOnly: Boolean) {
        val repo = XtreamRepository(connection.serverUrl, connection.username, connection.password)
        val account = repo.getAccountInfo()
        if (account is Result.Error) {
            _refreshState.value = RefreshState.Error(ProviderInputSanitizer.friendlyError(account.message))
            return
        }

        val now = System.currentTimeMillis()
        if (epgOnly) {
            val updated = connection.copy(lastEpgRefreshAt = now, lastRefreshStatus = "Xtream EPG is provider-driven; guide refreshes when opened")
            prefs.updateConnection(connection, updated)
            _refreshState.value = RefreshState.Success("EPG status checked")
            return
        }

        val live = repo.getLiveStreams()
        val vod = repo.getVodStreams()
        val series = repo.getSeries()
        // A failed list yields a null count that is stored as null, while the message shows 0.
        val liveCount = (live as? Result.Success)?.data?.size
        val vodCount = (vod as? Result.Success)?.data?.size
        val seriesCount = (series as? Result.Success)?.data?.size
        val updated = connection.copy(
            lastPlaylistRefreshAt = now,
            lastRefreshStatus = "Playlist OK",
            liveCount = liveCount,
            vodCount = vodCount,
            seriesCount = seriesCount
        )
        prefs.updateConnection(connection, updated)
        _refreshState.value = RefreshState.Success("Playlist refreshed: ${liveCount ?: 0} live, ${vodCount ?: 0} movies, ${seriesCount ?: 0} series")
    }

    /**
     * Launched in viewModelScope, so the write is cancelled if the ViewModel is cleared first.
     */
    fun updateConnection(old: SavedConnection, updated: SavedConnection) {
        viewModelScope.launch { prefs.updateConnection(old, updated) }
    }

    /**
     * The helpers report account failures themselves. This catch turns any thrown exception,
     * including one from updateConnection, into a refresh Error.
     */
    fun refreshConnection(connection: SavedConnection, epgOnly: Boolean) {
        viewModelScope.launch {
            _refreshState.value = RefreshState.Loading("${if (epgOnly) "Refreshing EPG for " else "Refreshing "}${connection.playlistTitle()}...")
            try {
                // The isM3u flag alone chooses which helper runs.
                if (connection.isM3u) refreshM3uConnection(connection, epgOnly) else refreshXtreamConnection(connection, epgOnly)
            } catch (e: Exception) {
                _refreshState.value = RefreshState.Error("Refresh failed: ${ProviderInputSanitizer.friendlyError(e.message)}")
            }
        }
    }

    /**
     * Removal runs asynchronously. The savedConnections flow is the place to observe the result.
     */
    fun removeConnection(connection: SavedConnection) {
        viewModelScope.launch { prefs.removeConnection(connection) }
    }

    /**
     * Returns refresh reporting to Idle so a finished result is not shown again.
     */
    fun resetRefreshState() {
        _refreshState.value = RefreshState.Idle
    }

    /**
     * Returns login reporting to Idle. It does not cancel a login that is still running, which can
     * later overwrite Idle.
     */
    fun resetState() {
        _loginState.value = LoginState.Idle
    }
}
