/*
 * Holds one active provider at a time, either an Xtream or an M3U repository, and turns its
 * categories and stream lists into StateFlows for the home screens. init or switchPlaylist leads
 * to startProvider, which clears every per-provider field, builds the repository and then loads
 * the Live, Movies and Series sections one after another while loadingState reports progress.
 * Filtered flows combine the loaded lists with the selected category, search text, sort mode,
 * watch history and favourites. Play calls resolve a URL from whichever repository is set and
 * publish a PlaybackItem or a ResumePrompt, which MainActivity collects. EPG requests pass
 * straight to an EpgCoordinator that reads the current repositories through lambdas.
 */
package com.vallador.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallador.player.XStreamApp
import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.HiddenCategoryEntity
import com.vallador.player.data.db.WatchHistoryDao
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgResponse
import com.vallador.player.data.models.Episode
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.PlaybackItem
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.data.models.SeriesInfo
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.StreamType
import com.vallador.player.data.models.VodStream
import com.vallador.player.data.repository.CacheRepository
import com.vallador.player.data.repository.M3uRepository
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.data.repository.XtreamRepository
import com.vallador.player.utils.StreamLog
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** Sort chips of the VOD and series grids. PROVIDER_DEFAULT keeps the provider's order. */
enum class MediaSortMode { PROVIDER_DEFAULT, PROVIDER_ADDED_DESC, NAME_ASC, NAME_DESC, RATING_DESC }

/**
 * Shared by MainActivity and its fragments: the active provider (Xtream or M3U), its categories
 * and streams, favourites, history, EPG (through [EpgCoordinator]) and playback requests.
 */
class HomeViewModel : ViewModel() {

    /** Progress of the initial / playlist-switch load, shown by HomeFragment as a dialog. */
    sealed class LoadingState {
        /**
         * label goes into the Failed message, for example "Movies: timeout"; plural goes into the
         * fallback download error, for example "Failed to load movies".
         */
        enum class Section(val label: String, val plural: String) {
            LIVE("Live TV", "channels"), VOD("Movies", "movies"), SERIES("Series", "series")
        }
        /**
         * CONNECTING is set before a section's categories and streams are requested, and
         * DOWNLOADING is set from the item-count callback while items are parsed.
         */
        enum class Phase { CONNECTING, DOWNLOADING }
        /**
         * Set by startInitialLoad only when no section's stream state ended with an error.
         */
        object Done : LoadingState()
        /**
         * message holds every failed section joined by "; ", for example "Loading failed. Live TV:
         * x; Series: y".
         */
        data class Failed(val message: String) : LoadingState()
        /**
         * count is 0 in the CONNECTING phase; in DOWNLOADING it is the number of items parsed so
         * far, and then the final list size.
         */
        data class Loading(val section: Section, val phase: Phase, val count: Int) : LoadingState()
    }

    /** A VOD or episode with a saved position: MainActivity asks Resume or Start Over. */
    data class ResumePrompt(val item: PlaybackItem, val savedPosition: Long)

    /**
     * The constants are shared by the resume logic, the Continue Watching builders and the
     * mark-watched calls.
     */
    companion object {
        // Saved positions count as progress above 5 s; from 90 min on a title counts as finished.
        const val RESUME_MIN_MS = 5_000L
        /**
         * offerResume and resumeFrom treat it as an exclusive upper bound. buildContinueVodStreams
         * bounds by WATCHED_MS instead, so a VOD saved between 90 and 95 min still shows in
         * Continue Watching, but playFromHistory starts it at 0.
         */
        const val FINISHED_MS = 5_400_000L
        // Position written by "mark watched": past the 95 min progress markers of the grids.
        const val WATCHED_MS = 5_700_000L
        /**
         * Cap on the Latest Added rows, applied after sorting so only the newest 100 remain.
         */
        private const val LATEST_LIMIT = 100

        /** Label of a category row: the virtual rows get their titles, locked ones a lock mark. */
        fun displayNameForCategory(category: Category, lockKeys: Set<String>): String {
            // Virtual rows use ids that start with "__xstream_". For example
            // "__xstream_vod_latest" has the suffix "latest" after its last '_', which maps to
            // "Latest Added".
            val id = category.categoryId
            // Ordinary categories with a blank name fall back to their raw id, so a row never has
            // an empty label.
            val name = if (id.startsWith("__xstream_")) {
                // An unknown suffix after the last underscore keeps the provider's categoryName.
                when (id.substringAfterLast('_')) {
                    "continue" -> "Continue Watching"
                    "favourites" -> "Favourites"
                    "latest" -> "Latest Added"
                    "recent" -> "Recently Watched"
                    else -> category.categoryName
                }
            } else category.categoryName.ifBlank { id }
            // No section is passed in, so every section's key is tried. A lock stored for ("vod",
            // "12") therefore also marks a live or series category whose id is "12".
            val locked = listOf("live", "vod", "series").any { ParentalControlRepository.categoryKey(it, id) in lockKeys }
            // The lock mark and a space go in front of the name. The name itself is left
            // unchanged.
            return if (locked) "\uD83D\uDD12 $name" else name
        }
    }

    /**
     * Supplies the session, provider type, stream format, EPG time offset and the connection id
     * used as playlistId.
     */
    private val prefs = XStreamApp.instance.preferencesRepository
    /**
     * internal, so other code in this module can write history through the same DAO that
     * recentHistory observes.
     */
    internal val historyDao: WatchHistoryDao = XStreamApp.instance.watchHistoryDao
    private val favouriteDao = XStreamApp.instance.favouriteDao
    private val hiddenCategoryDao = XStreamApp.instance.hiddenCategoryDao
    /**
     * Both parentalLockKeys and getParentalLockKeys read from this one instance.
     */
    private val parentalRepository = ParentalControlRepository()
    /**
     * The same instance keys the stream-list caches in loadStreams and is handed to the
     * EpgCoordinator through cacheProvider.
     */
    private val cacheRepository = CacheRepository(XStreamApp.instance.streamCacheDao)

    // ── Provider ─────────────────────────────────────────────────────────────

    var repo: XtreamRepository? = null
        /**
         * Only startProvider and resetProviderState assign it. reset nulls both repositories
         * before startProvider sets exactly one, so after startProvider at most one of repo and
         * m3uRepo is non-null.
         */
        private set
    var m3uRepo: M3uRepository? = null
        /**
         * Every URL builder and fetch asks m3uRepo first and falls back to repo, so a set m3uRepo
         * decides the provider.
         */
        private set
    // connectionId of the active provider; keys its cached stream lists.
    private var playlistId = ""
    /**
     * Passed only to the Xtream live URL. It stays "ts" until startProvider or
     * refreshLiveStreamFormat reads the preference.
     */
    private var liveStreamFormat = "ts"
    /**
     * Lets init ignore repeat calls while one is running. switchPlaylist and signOut cancel it, so
     * a late init cannot start the old session's provider.
     */
    private var initJob: Job? = null
    /**
     * The job of startInitialLoad. Cancelling it in resetProviderState stops the old provider's
     * load from writing into the flows.
     */
    private var loadJob: Job? = null
    /**
     * At most one live stream-download job per section. launchStreams reuses it or replaces it.
     */
    private val streamJobs = HashMap<LoadingState.Section, Job>()

    /**
     * Passed as lambdas rather than values because repo and m3uRepo are still null here and change
     * on every switch. The coordinator reads them at call time.
     */
    private val epg = EpgCoordinator(
        scope = viewModelScope,
        repoProvider = { repo },
        m3uRepoProvider = { m3uRepo },
        cacheProvider = { cacheRepository }
    )

    /**
     * null means no dialog is shown. clearLoadingState and resetProviderState set it back to null.
     */
    private val _loadingState = MutableStateFlow<LoadingState?>(null)
    val loadingState: StateFlow<LoadingState?> = _loadingState.asStateFlow()

    // ── Categories ───────────────────────────────────────────────────────────

    internal val _liveCategories = MutableStateFlow(UiState<List<Category>>())
    /**
     * UiState carries data, isLoading and error. data stays null until the first successful fetch
     * for the current provider.
     */
    val liveCategories: StateFlow<UiState<List<Category>>> = _liveCategories.asStateFlow()
    internal val _vodCategories = MutableStateFlow(UiState<List<Category>>())
    val vodCategories: StateFlow<UiState<List<Category>>> = _vodCategories.asStateFlow()
    internal val _seriesCategories = MutableStateFlow(UiState<List<Category>>())
    val seriesCategories: StateFlow<UiState<List<Category>>> = _seriesCategories.asStateFlow()
    /**
     * The last successful category list of each section. fetchCategories serves it without a
     * network call unless forced, and the adult filters of the Recent and Continue rows read it.
     * All three are cleared on a provider switch.
     */
    internal var liveCatsCache: List<Category>? = null
    internal var vodCatsCache: List<Category>? = null
    internal var seriesCatsCache: List<Category>? = null

    // ── Streams ──────────────────────────────────────────────────────────────

    private val _liveStreams = MutableStateFlow(UiState<List<LiveStream>>())
    /**
     * Filled by loadStreams from the 12 h cache or the provider. The filtered flows, zapping, the
     * catch-up list and the category counts all read from it.
     */
    val liveStreams: StateFlow<UiState<List<LiveStream>>> = _liveStreams.asStateFlow()
    private val _vodStreams = MutableStateFlow(UiState<List<VodStream>>())
    val vodStreams: StateFlow<UiState<List<VodStream>>> = _vodStreams.asStateFlow()
    private val _seriesList = MutableStateFlow(UiState<List<SeriesStream>>())
    val seriesList: StateFlow<UiState<List<SeriesStream>>> = _seriesList.asStateFlow()
    private val _catchupChannels = MutableStateFlow(UiState<List<LiveStream>>())
    /**
     * Derived from liveStreams by loadAllCatchupChannels. It keeps only channels whose tvArchive
     * is 1.
     */
    val catchupChannels: StateFlow<UiState<List<LiveStream>>> = _catchupChannels.asStateFlow()
    private val _seriesInfo = MutableStateFlow(UiState<SeriesInfo>())
    /**
     * Holds one series at a time. loadSeriesInfo replaces it and startEpisode reads it to build
     * the episode queue.
     */
    val seriesInfo: StateFlow<UiState<SeriesInfo>> = _seriesInfo.asStateFlow()

    // ── Favourites, history, hidden categories, parental keys ────────────────

    val allFavourites: StateFlow<List<FavouriteEntity>> =
        favouriteDao.getAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * The set holds stream ids only, with no type. A VOD and a live channel sharing an id would
     * both read as favourites, and toggleFavourite matches by id in the same way.
     */
    val favouriteIds: StateFlow<Set<Int>> = allFavourites
        .map { list -> list.mapTo(HashSet()) { it.streamId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * null shows every type. Any other value is handed to the filteredFavourites function together
     * with the full list.
     */
    private val favouriteFilter = MutableStateFlow<String?>(null)
    /**
     * A plain combine without stateIn, so each collector runs its own copy and nothing is computed
     * while no one collects.
     */
    val filteredFavourites: Flow<List<FavouriteEntity>> =
        combine(allFavourites, favouriteFilter) { list, type -> com.vallador.player.ui.filteredFavourites(list, type) }

    /**
     * Eagerly started so that .value is current for findRecentHistoryEntry, playFavourite and the
     * filtered flows, even before any screen collects.
     */
    val recentHistory: StateFlow<List<WatchHistoryEntity>> =
        historyDao.getRecentHistory().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * null keeps every row. Otherwise only rows whose type equals the filter are kept, for example
     * "vod".
     */
    private val historyFilter = MutableStateFlow<String?>(null)
    val filteredHistory: Flow<List<WatchHistoryEntity>> =
        combine(recentHistory, historyFilter) { list, type -> if (type == null) list else list.filter { it.type == type } }

    /**
     * Kept hot so its .value can be passed at once to displayNameForCategory for the lock marks.
     */
    val parentalLockKeys: StateFlow<Set<String>> =
        parentalRepository.allLockKeys.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // Started at once for the three sections, so the first .value read by a screen is loaded.
    private val hiddenIds = HashMap<String, StateFlow<List<String>>>()
    /**
     * Property initialisers and init blocks run in the order they are written. hiddenIds above
     * must already exist when this block calls getHiddenIds.
     */
    init {
        listOf("live", "vod", "series").forEach { getHiddenIds(it) }
    }

    // ── Live filter and zapping ──────────────────────────────────────────────

    private val selectedLiveCategoryId = MutableStateFlow<String?>(null)
    /**
     * Remembers the live screen's last category and scroll position across fragment recreation.
     * resetProviderState clears them on a provider switch.
     */
    var liveLastCategoryId: String? = null
    var liveLastCategoryPosition: Int = 0
    /**
     * Cleared together with the two fields above in resetProviderState.
     */
    val liveChannelPositionMap: MutableMap<String, Int> = HashMap()

    /** Channels of the chosen live category, including the Recently Watched and Favourites rows. */
    val filteredLiveStreams: StateFlow<List<LiveStream>> =
        combine(liveStreams, selectedLiveCategoryId, recentHistory, allFavourites) { state, catId, history, favs ->
            val all = state.data.orEmpty()
            // null shows every channel. The two virtual ids build their rows from history or
            // favourites, and any other id filters by exact categoryId.
            when (catId) {
                null -> all
                "__xstream_live_recent" -> buildRecentLiveStreams(all, history)
                "__xstream_live_favourites" -> buildFavouriteLiveStreams(all, favs)
                else -> all.filter { it.categoryId == catId }
            }
        }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── VOD and series filters ───────────────────────────────────────────────

    private val selectedVodCategoryId = MutableStateFlow<String?>(null)
    private val _vodSearchQuery = MutableStateFlow("")
    val vodSearchQuery: StateFlow<String> = _vodSearchQuery.asStateFlow()
    private val vodSortMode = MutableStateFlow(MediaSortMode.PROVIDER_DEFAULT)
    /**
     * Built from six sources: the VOD list, selected category, search query, history, favourites
     * and sort mode, with this view model passed alongside them.
     */
    val filteredVodStreams: Flow<List<VodStream>> = VodCombinedFlow(
        arrayOf<Flow<Any?>>(vodStreams, selectedVodCategoryId, vodSearchQuery, recentHistory, allFavourites, vodSortMode),
        this
    )

    private val selectedSeriesCategoryId = MutableStateFlow<String?>(null)
    private val _seriesSearchQuery = MutableStateFlow("")
    val seriesSearchQuery: StateFlow<String> = _seriesSearchQuery.asStateFlow()
    private val seriesSortMode = MutableStateFlow(MediaSortMode.PROVIDER_DEFAULT)
    /**
     * The series counterpart of filteredVodStreams, with the same six kinds of source.
     */
    val filteredSeries: Flow<List<SeriesStream>> = SeriesCombinedFlow(
        arrayOf<Flow<Any?>>(seriesList, selectedSeriesCategoryId, seriesSearchQuery, recentHistory, allFavourites, seriesSortMode),
        this
    )

    // Last category result per grid, reused while list, category and sort stay the same. Filled
    // from Dispatchers.Default, so key and result are swapped together.
    @Volatile private var vodCategoryCache: Pair<Triple<List<VodStream>, String?, MediaSortMode>, List<VodStream>>? = null
    /**
     * Same scheme as vodCategoryCache. The key compares the list by identity, so each newly loaded
     * list misses the cache once.
     */
    @Volatile private var seriesCategoryCache: Pair<Triple<List<SeriesStream>, String?, MediaSortMode>, List<SeriesStream>>? = null
    /**
     * For each section, the list instance that was last counted and its counts per category.
     */
    private val countCache = HashMap<LoadingState.Section, Pair<List<*>, Map<String, Int>>>()

    // ── Playback requests ────────────────────────────────────────────────────

    private val _playbackItem = MutableStateFlow<PlaybackItem?>(null)
    /**
     * A non-null value is a pending request for MainActivity. It is consumed through
     * clearPlayback.
     */
    val playbackItem: StateFlow<PlaybackItem?> = _playbackItem.asStateFlow()
    private val _resumePrompt = MutableStateFlow<ResumePrompt?>(null)
    /**
     * Set instead of playbackItem when a saved position lies inside the resume window.
     * confirmResume turns it into a playback request.
     */
    val resumePrompt: StateFlow<ResumePrompt?> = _resumePrompt.asStateFlow()

    // ── EPG (EpgCoordinator) ─────────────────────────────────────────────────

    val epgData: StateFlow<Map<Int, EpgResponse>> = epg.epgData
    val fullEpg: StateFlow<UiState<EpgResponse>> = epg.fullEpg
    val catchupEpg: StateFlow<UiState<List<EpgEntry>>> = epg.catchupEpg

    // =========================================================================
    // Login / provider
    // =========================================================================

    /** Starts the provider of the saved session (Xtream or M3U) and loads it, unless it already runs. */
    fun init() {
        // A second call while the first is still running returns at once, without starting another
        // load.
        if (initJob?.isActive == true) return
        initJob = viewModelScope.launch {
            val (server, username, password) = prefs.getSession()
            // A blank server means there is no saved session. Nothing is started and the flows
            // keep their empty state.
            if (server.isBlank()) return@launch
            val connection = SavedConnection(server, username, password,
                providerType = prefs.getProviderType(), epgUrl = prefs.getEpgUrl())
            // If the saved connection is already active with a repository set, for example when
            // the activity calls init again, the loaded lists are kept and not reloaded.
            if (prefs.connectionId(connection) == playlistId && (repo != null || m3uRepo != null)) return@launch
            // Returns once the load job is launched. Progress after that shows only in
            // loadingState.
            startProvider(connection)
        }
    }

    /**
     * True only while an M3U playlist is active. With Xtream or no provider it is false.
     */
    fun isM3uProvider(): Boolean = m3uRepo != null

    /** Runs after the connection was made active in the preferences. */
    suspend fun switchPlaylist(connection: SavedConnection) {
        // Cancels a pending init so it cannot start the previous session after this switch.
        initJob?.cancel()
        startProvider(connection)
    }

    /** Ends the session; saved playlists stay. */
    suspend fun signOut() {
        // Cancels init first so a pending start cannot rebuild the provider after the session is
        // cleared.
        initJob?.cancel()
        prefs.clearSession()
        resetProviderState()
    }

    /**
     * Hides the dialog once Done or Failed has been shown.
     */
    fun clearLoadingState() {
        _loadingState.value = null
    }

    private suspend fun startProvider(connection: SavedConnection) {
        // Runs first, so no job, list or selection of the previous provider survives into the new
        // one.
        resetProviderState()
        liveStreamFormat = prefs.getStreamFormat()
        // A shared static value on EpgEntry. It is set before any load so that timestamps parsed
        // later use the new connection's offset.
        EpgEntry.epgTimeOffsetMinutes = prefs.getEpgTimeOffsetMinutes()
        // Must be set before startInitialLoad, because the cache keys and the ids captured in
        // loadStreams are read from it.
        playlistId = prefs.connectionId(connection)
        if (connection.isM3u) {
            // A null EPG URL becomes an empty string.
            m3uRepo = M3uRepository(connection.serverUrl, connection.epgUrl.orEmpty())
        } else {
            repo = XtreamRepository(connection.serverUrl, connection.username, connection.password)
        }
        StreamLog.info("HomeViewModel", "provider started type=${if (connection.isM3u) "m3u" else "xtream"}")
        startInitialLoad()
    }

    private fun resetProviderState() {
        // Cancelled jobs are stopped here, and the CancellationException is rethrown in
        // loadStreams, so old results never land in the cleared flows.
        loadJob?.cancel()
        streamJobs.values.forEach { it.cancel() }
        streamJobs.clear()
        epg.clear()
        repo = null
        m3uRepo = null
        playlistId = ""
        liveCatsCache = null
        vodCatsCache = null
        seriesCatsCache = null
        // An empty UiState has no data, so the next fetch shows a loading state instead of the old
        // provider's rows.
        listOf(_liveCategories, _vodCategories, _seriesCategories).forEach { it.value = UiState() }
        _liveStreams.value = UiState()
        _vodStreams.value = UiState()
        _seriesList.value = UiState()
        _catchupChannels.value = UiState()
        _seriesInfo.value = UiState()
        // Selections, search queries and remembered positions go back to their defaults. The sort
        // modes and the favourite and history filters are kept across a switch.
        selectedLiveCategoryId.value = null
        selectedVodCategoryId.value = null
        selectedSeriesCategoryId.value = null
        _vodSearchQuery.value = ""
        _seriesSearchQuery.value = ""
        liveLastCategoryId = null
        liveLastCategoryPosition = 0
        liveChannelPositionMap.clear()
        // Cleared last, so the dialog disappears until startInitialLoad posts its first Loading
        // state.
        _loadingState.value = null
    }

    /** Loads categories and streams of every section in turn, reporting progress in [loadingState]. */
    private fun startInitialLoad() {
        loadJob = viewModelScope.launch {
            // Collects one "<label>: <error>" entry for each section whose stream state ends with
            // an error.
            val failures = mutableListOf<String>()
            val m3u = m3uRepo
            // An M3U playlist is loaded in one pass by loadM3uData before the loop. This is why
            // the loop skips fetchCategories for M3U.
            if (m3u != null) {
                _loadingState.value = LoadingState.Loading(LoadingState.Section.LIVE, LoadingState.Phase.CONNECTING, 0)
                loadM3uData(this@HomeViewModel, m3u)
            }
            // Sections run strictly in the order LIVE, VOD, SERIES. join waits for each section
            // before the next one starts.
            for (section in LoadingState.Section.values()) {
                _loadingState.value = LoadingState.Loading(section, LoadingState.Phase.CONNECTING, 0)
                if (m3u == null) fetchCategories(section, force = false)
                // track = true makes the download update the dialog count. If a job for this
                // section is already running and not forced, that job is joined instead.
                launchStreams(section, force = false, track = true).join()
                // Read after join, so the error belongs to this load. A cache hit or a success
                // leaves it null.
                val error = when (section) {
                    LoadingState.Section.LIVE -> _liveStreams.value.error
                    LoadingState.Section.VOD -> _vodStreams.value.error
                    LoadingState.Section.SERIES -> _seriesList.value.error
                }
                if (error != null) failures += "${section.label}: $error"
            }
            // For example, if only Series failed, the result is Failed("Loading failed. Series:
            // <message>").
            _loadingState.value = if (failures.isEmpty()) LoadingState.Done
            else LoadingState.Failed("Loading failed. ${failures.joinToString("; ")}")
        }
    }

    // =========================================================================
    // Categories
    // =========================================================================

    fun loadLiveCategories(force: Boolean = false) {
        // Each call starts its own coroutine. A hit in the in-memory cache answers without a
        // network request.
        viewModelScope.launch { fetchCategories(LoadingState.Section.LIVE, force) }
    }

    fun loadVodCategories(force: Boolean = false) {
        viewModelScope.launch { fetchCategories(LoadingState.Section.VOD, force) }
    }

    fun loadSeriesCategories(force: Boolean = false) {
        viewModelScope.launch { fetchCategories(LoadingState.Section.SERIES, force) }
    }

    /** Categories of one section from the in-memory cache, else from the provider. */
    private suspend fun fetchCategories(section: LoadingState.Section, force: Boolean) {
        // Selects the flow and the in-memory cache of the requested section.
        val target = when (section) {
            LoadingState.Section.LIVE -> _liveCategories
            LoadingState.Section.VOD -> _vodCategories
            LoadingState.Section.SERIES -> _seriesCategories
        }
        val cached = when (section) {
            LoadingState.Section.LIVE -> liveCatsCache
            LoadingState.Section.VOD -> vodCatsCache
            LoadingState.Section.SERIES -> seriesCatsCache
        }
        // A cache hit replaces any error or loading flag with the cached data and makes no
        // request.
        if (!force && cached != null) {
            target.value = UiState(data = cached)
            return
        }
        val m3u = m3uRepo
        val xtream = repo
        // With no provider set, the call does nothing and leaves the state as it was.
        if (m3u == null && xtream == null) return
        // The loading flag appears only on a forced refresh or when nothing is shown yet. The
        // current data stays visible while it refreshes.
        if (force || target.value.data == null) target.value = UiState(isLoading = true, data = target.value.data)
        // Collectors see the loading state before a quick answer replaces it with an equal one.
        yield()
        // The M3U repository is asked first. Xtream is used only when the M3U side gives no
        // result.
        val result = when (section) {
            LoadingState.Section.LIVE -> m3u?.getLiveCategories() ?: xtream!!.getLiveCategories()
            LoadingState.Section.VOD -> m3u?.getVodCategories() ?: xtream!!.getVodCategories()
            LoadingState.Section.SERIES -> m3u?.getSeriesCategories() ?: xtream!!.getSeriesCategories()
        }
        // On success the cache and the flow are both updated. On error the cached list, which may
        // be null, is kept and the message is attached. Any other Result leaves the state set
        // above.
        when (result) {
            is Result.Success -> {
                when (section) {
                    LoadingState.Section.LIVE -> liveCatsCache = result.data
                    LoadingState.Section.VOD -> vodCatsCache = result.data
                    LoadingState.Section.SERIES -> seriesCatsCache = result.data
                }
                target.value = UiState(data = result.data)
            }
            is Result.Error -> target.value = UiState(data = cached, error = result.message)
            else -> Unit
        }
    }

    /** Hidden category ids of a section ("live", "vod", "series"). */
    fun getHiddenIds(section: String): StateFlow<List<String>> =
        hiddenIds.getOrPut(section) {
            hiddenCategoryDao.getHiddenIds(section).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }

    /**
     * Hiding stores the category with a key built by categoryKey(section, id). Unhiding removes it
     * by section and id.
     */
    suspend fun setCategoryHidden(category: Category, section: String, hidden: Boolean) {
        if (hidden) {
            hiddenCategoryDao.hide(HiddenCategoryEntity(
                ParentalControlRepository.categoryKey(section, category.categoryId),
                category.categoryId, category.categoryName, section))
        } else {
            hiddenCategoryDao.unhide(section, category.categoryId)
        }
    }

    /**
     * A cold Flow from the repository. Unlike parentalLockKeys, it is not held as a StateFlow
     * here.
     */
    fun getParentalLockKeys(section: String): Flow<List<String>> = parentalRepository.lockKeysBySection(section)

    /**
     * Reads the current value only. The result is empty until streams are loaded.
     */
    fun liveCategoryCounts(): Map<String, Int> =
        countsByCategory(LoadingState.Section.LIVE, liveStreams.value.data) { it.categoryId }

    fun vodCategoryCounts(): Map<String, Int> =
        countsByCategory(LoadingState.Section.VOD, vodStreams.value.data) { it.categoryId }

    fun seriesCategoryCounts(): Map<String, Int> =
        countsByCategory(LoadingState.Section.SERIES, seriesList.value.data) { it.categoryId }

    // Counted once per loaded list: the adapters ask again on every commit.
    private fun <T> countsByCategory(section: LoadingState.Section, list: List<T>?, categoryOf: (T) -> String): Map<String, Int> {
        // With no list loaded yet the result is empty, and nothing is cached.
        if (list == null) return emptyMap()
        // Compares by identity. Each successful load publishes a new list instance, so the counts
        // are rebuilt once for it. For example, list A counted as {"1"=3, "2"=5} returns that same
        // map on every later call with A.
        countCache[section]?.let { (source, counts) -> if (source === list) return counts }
        return list.groupingBy(categoryOf).eachCount().also { countCache[section] = list to it }
    }

    // =========================================================================
    // Streams
    // =========================================================================

    fun loadAllLiveStreams(force: Boolean = false) {
        // track = false: the load never touches the loading dialog.
        launchStreams(LoadingState.Section.LIVE, force, track = false)
    }

    fun loadAllVodStreams(force: Boolean = false) {
        launchStreams(LoadingState.Section.VOD, force, track = false)
    }

    fun loadAllSeries(force: Boolean = false) {
        launchStreams(LoadingState.Section.SERIES, force, track = false)
    }

    fun loadAllCatchupChannels() {
        viewModelScope.launch {
            // The loading flag is set only when nothing has been shown yet, so a reload keeps the
            // old rows.
            if (_catchupChannels.value.data == null) _catchupChannels.value = UiState(isLoading = true)
            // Live streams are loaded first if they are missing. join waits for that download or
            // reuses the one already running.
            if (liveStreams.value.data == null) launchStreams(LoadingState.Section.LIVE, force = false, track = false).join()
            val state = liveStreams.value
            // Only channels with an archive (tvArchive == 1) are kept. With no live data, the live
            // error or a fixed message is shown.
            _catchupChannels.value = state.data?.let { all -> UiState(data = all.filter { it.tvArchive == 1 }) }
                ?: UiState(error = state.error ?: "No channels loaded")
        }
    }

    fun refreshLiveStreamFormat() {
        // Affects only the URLs built after this; a stream that is already playing keeps its URL.
        viewModelScope.launch { liveStreamFormat = prefs.getStreamFormat() }
    }

    /** One stream download per section at a time; force replaces a running one. */
    private fun launchStreams(section: LoadingState.Section, force: Boolean, track: Boolean): Job {
        // A running job is returned when the call is not forced, so callers can join it. A forced
        // call cancels it and starts a new one.
        val running = streamJobs[section]
        if (running != null && running.isActive) {
            if (!force) return running
            running.cancel()
        }
        // Each branch passes its own flow, cache reader and writer, cache key and download
        // function to loadStreams.
        val job = viewModelScope.launch {
            when (section) {
                LoadingState.Section.LIVE -> loadStreams(section, _liveStreams, force, track,
                    { cacheRepository.getLiveStreams(it) }, { id, list -> cacheRepository.putLiveStreams(id, list) },
                    CacheRepository.liveStreamsKey(playlistId)
                ) { onCount ->
                    val m3u = m3uRepo
                    // M3U reports counts itself. Untracked loads pass a no-op callback in place of
                    // onCount.
                    if (m3u != null) m3u.streamLiveStreamsList(if (track) onCount else IgnoreLiveCount)
                    else counting<LiveStream>(onCount) { repo?.streamLiveStreamsList(it) }
                }
                LoadingState.Section.VOD -> loadStreams(section, _vodStreams, force, track,
                    { cacheRepository.getVodStreams(it) }, { id, list -> cacheRepository.putVodStreams(id, list) },
                    CacheRepository.vodStreamsKey(playlistId)
                ) { onCount ->
                    val m3u = m3uRepo
                    // Same pattern as live: M3U reports counts directly, Xtream goes through
                    // counting.
                    if (m3u != null) m3u.streamVodStreamsList(if (track) onCount else IgnoreVodCount)
                    else counting<VodStream>(onCount) { repo?.streamVodStreamsList(it) }
                }
                LoadingState.Section.SERIES -> loadStreams(section, _seriesList, force, track,
                    { cacheRepository.getSeriesStreams(it) }, { id, list -> cacheRepository.putSeriesStreams(id, list) },
                    CacheRepository.seriesStreamsKey(playlistId)
                ) { onCount ->
                    val m3u = m3uRepo
                    // Same pattern for the series list.
                    if (m3u != null) m3u.streamSeriesList(if (track) onCount else IgnoreSeriesCount)
                    else counting<SeriesStream>(onCount) { repo?.streamSeriesList(it) }
                }
            }
        }
        // Stored so the next call for this section can reuse or cancel it. resetProviderState
        // cancels every stored job.
        streamJobs[section] = job
        return job
    }

    // Xtream reports each parsed item; the dialog count moves every 100 items.
    private suspend fun <T> counting(onCount: (Int) -> Unit, download: suspend ((T) -> Unit) -> List<T>?): List<T>? {
        // For example, 250 items call onCount(100) and onCount(200). loadStreams then reports the
        // final 250 from list.size.
        var count = 0
        return download { count++; if (count % 100 == 0) onCount(count) }
    }

    /**
     * Fresh cached list (12 h) unless forced, else the provider's list, which is then cached.
     * A failed download keeps the list already shown.
     */
    private suspend fun <T> loadStreams(
        section: LoadingState.Section,
        target: MutableStateFlow<UiState<List<T>>>,
        force: Boolean,
        track: Boolean,
        readCache: suspend (String) -> List<T>?,
        writeCache: suspend (String, List<T>) -> Unit,
        cacheKey: String,
        download: suspend (onCount: (Int) -> Unit) -> List<T>?,
    ) {
        // Without force, a section that already has data is not loaded again.
        if (!force && target.value.data != null) return
        if (repo == null && m3uRepo == null) return
        // Captured before any suspension, so the cache read and write use the playlist that was
        // active when the load began.
        val id = playlistId
        // Only a cache that is not stale is read. A null read falls through to the download.
        if (!force && !cacheRepository.isStale(cacheKey)) {
            readCache(id)?.let {
                target.value = UiState(data = it)
                return
            }
        }
        // A forced refresh of a loaded list keeps that list visible, without a loading flag.
        if (target.value.data == null) target.value = UiState(isLoading = true)
        // Only tracked loads write to loadingState. Untracked ones ignore the counts.
        val onCount: (Int) -> Unit = { count ->
            if (track) _loadingState.value = LoadingState.Loading(section, LoadingState.Phase.DOWNLOADING, count)
        }
        val list = try {
            download(onCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StreamLog.error("HomeViewModel", "${section.name} streams failed", e)
            target.value = UiState(data = target.value.data, error = e.message ?: "Failed to load ${section.plural}")
            return
        }
        // A null list counts as a failed download, for example when neither repository is set.
        if (list == null) {
            target.value = UiState(data = target.value.data, error = "Failed to load ${section.plural}")
            return
        }
        // Reports the exact total, since counting reports only every 100th item.
        if (track) onCount(list.size)
        // Published before the cache write, so the screen does not wait for storage.
        target.value = UiState(data = list)
        writeCache(id, list)
    }

    /**
     * The virtual ids "__xstream_live_recent" and "__xstream_live_favourites" select the built
     * rows in filteredLiveStreams.
     */
    fun filterLiveByCategory(categoryId: String) {
        selectedLiveCategoryId.value = categoryId
    }

    fun filterVodByCategory(categoryId: String) {
        selectedVodCategoryId.value = categoryId
    }

    fun filterSeriesByCategory(categoryId: String) {
        selectedSeriesCategoryId.value = categoryId
    }

    /**
     * Stored as typed. Any normalisation happens in the flow that consumes it.
     */
    fun searchVod(query: String) {
        _vodSearchQuery.value = query
    }

    fun searchSeries(query: String) {
        _seriesSearchQuery.value = query
    }

    /**
     * The sort mode is part of the category-cache key, so changing it rebuilds the sorted grid.
     */
    fun setVodSortMode(mode: MediaSortMode) {
        vodSortMode.value = mode
    }

    fun setSeriesSortMode(mode: MediaSortMode) {
        seriesSortMode.value = mode
    }

    /**
     * The value is compared with a favourite's type, for example "live", "vod" or "series".
     */
    fun setFavouriteFilter(type: String?) {
        favouriteFilter.value = type
    }

    fun setHistoryFilter(type: String?) {
        historyFilter.value = type
    }

    /**
     * The old info is dropped at once by the loading state. With no repository, the result is null
     * and the else branch reports no active provider.
     */
    fun loadSeriesInfo(seriesId: Int) {
        viewModelScope.launch {
            _seriesInfo.value = UiState(isLoading = true)
            val result = m3uRepo?.getSeriesInfo(seriesId) ?: repo?.getSeriesInfo(seriesId)
            _seriesInfo.value = when (result) {
                is Result.Success -> UiState(data = result.data)
                is Result.Error -> UiState(error = result.message)
                else -> UiState(error = "No provider is active")
            }
        }
    }

    fun clearSeriesInfo() {
        _seriesInfo.value = UiState()
    }

    // ── Zapping ──────────────────────────────────────────────────────────────

    // The channel list the user zaps through: the chosen category, else all channels.
    private fun zapList(streamId: Int): List<LiveStream> =
        filteredLiveStreams.value.takeIf { list -> list.any { it.streamId == streamId } }
            ?: liveStreams.value.data.orEmpty()

    /**
     * Zapping stops at the ends and does not wrap. In [A, B, C], the next of C is null, and a
     * channel that is not in the list also gives null.
     */
    fun getNextLiveChannel(streamId: Int): LiveStream? {
        val list = zapList(streamId)
        val index = list.indexOfFirst { it.streamId == streamId }
        return if (index < 0) null else list.getOrNull(index + 1)
    }

    fun getPrevLiveChannel(streamId: Int): LiveStream? {
        val list = zapList(streamId)
        val index = list.indexOfFirst { it.streamId == streamId }
        // index 0 (the first channel) and -1 (not found) both give null.
        return if (index <= 0) null else list[index - 1]
    }

    /**
     * A blank URL is treated like a missing one, so callers such as playLive fall back to the
     * stream's directSource.
     */
    fun getLiveStreamUrl(streamId: Int): String? =
        (m3uRepo?.getLiveStreamUrl(streamId) ?: repo?.getLiveStreamUrl(streamId, liveStreamFormat))
            ?.takeIf { it.isNotBlank() }

    // =========================================================================
    // Row builders and sorting
    // =========================================================================

    /** Lower case, accents dropped, punctuation turned into single spaces. */
    internal fun normaliseMediaSearch(text: String?): String =
        Normalizer.normalize(text.orEmpty(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /** Sort key of a title: leading symbols (e.g. the "|" of "|EN| ") and case ignored. */
    internal fun safeSortName(name: String?): String =
        name.orEmpty().trim().trimStart { !it.isLetterOrDigit() }.lowercase(Locale.ROOT)

    /**
     * Without this name, the extension and the function above would both compile to
     * safeSortName(String), and the JVM signatures would clash.
     */
    @JvmName("safeSortNameOf")
    internal fun String?.safeSortName(): String = safeSortName(this)

    /**
     * A non-numeric or empty added value counts as 0, so such titles come last in newest-first
     * orders.
     */
    private fun addedSeconds(vod: VodStream): Long = vod.added.toLongOrNull() ?: 0L

    /**
     * Series use lastModified as their added time.
     */
    private fun addedSeconds(series: SeriesStream): Long = series.lastModified.toLongOrNull() ?: 0L

    internal fun sortVodStreams(list: List<VodStream>, mode: MediaSortMode): List<VodStream> = when (mode) {
        // Returns the input list itself, unsorted, which keeps the provider's order.
        MediaSortMode.PROVIDER_DEFAULT -> list
        // Ordered by added time, newest first. The comparators wrapped around it decide between
        // equal times.
        MediaSortMode.PROVIDER_ADDED_DESC ->
            list.sortedWith(VodThenBySortName(VodThenByNumDescending(compareByDescending<VodStream> { addedSeconds(it) }), this))
        // safeSortName drops leading symbols first, so "|EN| Alpha" sorts as "en| alpha".
        MediaSortMode.NAME_ASC -> list.sortedBy { it.name.safeSortName() }
        MediaSortMode.NAME_DESC -> list.sortedByDescending { it.name.safeSortName() }
        // A rating that does not parse counts as 0.0, which puts those titles after every rated
        // title.
        MediaSortMode.RATING_DESC ->
            list.sortedWith(VodThenBySortName(compareByDescending<VodStream> { it.rating.toDoubleOrNull() ?: 0.0 }, this))
    }

    internal fun sortSeriesStreams(list: List<SeriesStream>, mode: MediaSortMode): List<SeriesStream> = when (mode) {
        MediaSortMode.PROVIDER_DEFAULT -> list
        MediaSortMode.PROVIDER_ADDED_DESC ->
            list.sortedWith(SeriesThenBySortName(SeriesThenByNumDescending(compareByDescending<SeriesStream> { addedSeconds(it) }), this))
        MediaSortMode.NAME_ASC -> list.sortedBy { it.name.safeSortName() }
        MediaSortMode.NAME_DESC -> list.sortedByDescending { it.name.safeSortName() }
        MediaSortMode.RATING_DESC ->
            list.sortedWith(SeriesThenBySortName(compareByDescending<SeriesStream> { it.rating.toDoubleOrNull() ?: 0.0 }, this))
    }

    /**
     * Sorts the whole list newest first and then keeps the first LATEST_LIMIT items.
     */
    internal fun buildLatestVodStreams(all: List<VodStream>): List<VodStream> =
        all.sortedWith(thenByVodSortName(thenByVodNumDescending(compareByDescending<VodStream> { addedSeconds(it) })))
            .take(LATEST_LIMIT)

    internal fun buildLatestSeriesStreams(all: List<SeriesStream>): List<SeriesStream> =
        all.sortedWith(thenBySeriesSortName(thenBySeriesNumDescending(compareByDescending<SeriesStream> { addedSeconds(it) })))
            .take(LATEST_LIMIT)

    /**
     * Keeps favourites of the VOD type, one per id in the order of the favourites list, and turns
     * each into a stream with the resolver built from all.
     */
    internal fun buildFavouriteVodStreams(all: List<VodStream>, favs: List<FavouriteEntity>): List<VodStream> =
        favs.filter(isVodFavourite).distinctBy(favouriteVodIdSelector).map(favouriteVodResolver(all))

    internal fun buildFavouriteSeriesStreams(all: List<SeriesStream>, favs: List<FavouriteEntity>): List<SeriesStream> =
        favs.filter(isSeriesFavourite).distinctBy(favouriteSeriesIdSelector).map(favouriteSeriesResolver(all))

    private fun buildFavouriteLiveStreams(all: List<LiveStream>, favs: List<FavouriteEntity>): List<LiveStream> =
        favs.filter(isLiveFavourite).distinctBy(favouriteLiveIdSelector).map(favouriteLiveResolver(all))

    /**
     * History rows become channels, one per id. Channels in categories named as adult are then
     * removed. Before live categories are loaded the adult set is empty, so nothing is removed.
     */
    private fun buildRecentLiveStreams(all: List<LiveStream>, history: List<WatchHistoryEntity>): List<LiveStream> =
        history.filter(isLiveHistory).distinctBy(recentLiveIdSelector).map(ResolveRecentStream(all))
            .filter(AdultCategoryFilter(adultCategoryIds(liveCatsCache)))

    /**
     * Only VOD rows strictly between 5 s and the watched mark appear. A title marked watched
     * (positionMs == WATCHED_MS) therefore drops out.
     */
    internal fun buildContinueVodStreams(all: List<VodStream>, history: List<WatchHistoryEntity>): List<VodStream> =
        history.filter { it.type == "vod" && it.positionMs > RESUME_MIN_MS && it.positionMs < WATCHED_MS }
            .distinctBy(continueVodIdSelector).map(continueVodResolver(all))
            .filter(continueVodAdultFilter(adultCategoryIds(vodCatsCache)))

    /**
     * Episodes are first resolved to their series, and distinctBy then keeps one entry per series,
     * the first in history order. Unresolved rows are dropped.
     */
    internal fun buildContinueSeriesStreams(all: List<SeriesStream>, history: List<WatchHistoryEntity>): List<SeriesStream> =
        history.filter { it.type == "series" }.mapNotNull(continueSeriesResolver(all))
            .distinctBy(continueSeriesIdSelector)
            .filter(continueSeriesAdultFilter(adultCategoryIds(seriesCatsCache)))

    /**
     * Matches category names through isAdultCategoryName. A null list gives an empty set.
     */
    private fun adultCategoryIds(categories: List<Category>?): Set<String> =
        categories.orEmpty().filter { ParentalControlRepository.isAdultCategoryName(it.categoryName) }
            .mapTo(HashSet()) { it.categoryId }

    /** Older history rows carry no series id: the series is found by the name part of the title. */
    internal fun findSeriesForLegacyHistory(all: List<SeriesStream>, entry: WatchHistoryEntity): SeriesStream? {
        // Cuts the title at the first " — " or " - ". For example, "Show Name — S01E02 Pilot"
        // becomes "show name", which is compared with each normalised series name.
        val title = normaliseMediaSearch(entry.name.substringBefore(" \u2014 ").substringBefore(" - "))
        // A title that is blank after normalising matches nothing, so the lookup returns null.
        if (title.isBlank()) return null
        return all.firstOrNull { normaliseMediaSearch(it.name) == title }
    }

    /**
     * A hit needs the same list instance, an equal category id and the same mode. For example,
     * (listA, "5", NAME_ASC) asked twice returns the first result.
     */
    internal fun cachedVodStreams(all: List<VodStream>, catId: String?, mode: MediaSortMode): List<VodStream> {
        vodCategoryCache?.let { (key, result) ->
            if (key.first === all && key.second == catId && key.third == mode) return result
        }
        val result = sortVodStreams(if (catId == null) all else all.filter { it.categoryId == catId }, mode)
        // Key and result are written together in one volatile assignment, so a reader never pairs
        // a new key with an old result.
        vodCategoryCache = Triple(all, catId, mode) to result
        return result
    }

    internal fun cachedSeriesStreams(all: List<SeriesStream>, catId: String?, mode: MediaSortMode): List<SeriesStream> {
        seriesCategoryCache?.let { (key, result) ->
            if (key.first === all && key.second == catId && key.third == mode) return result
        }
        val result = sortSeriesStreams(if (catId == null) all else all.filter { it.categoryId == catId }, mode)
        seriesCategoryCache = Triple(all, catId, mode) to result
        return result
    }

    // =========================================================================
    // Favourites and history
    // =========================================================================

    fun toggleFavourite(
        streamId: Int,
        name: String,
        streamIcon: String,
        streamType: String,
        categoryId: String,
        containerExtension: String = "",
        rating: String = "",
    ) {
        // Reads the current state in the DAO and flips it. Favourites are matched by streamId
        // alone.
        viewModelScope.launch {
            if (favouriteDao.isFavourite(streamId)) {
                favouriteDao.remove(streamId)
            } else {
                favouriteDao.add(FavouriteEntity(streamId = streamId, name = name, streamIcon = streamIcon,
                    type = streamType, categoryId = categoryId, containerExtension = containerExtension, rating = rating))
            }
        }
    }

    /**
     * Returns the first match in the order recentHistory holds.
     */
    fun findRecentHistoryEntry(type: String, streamId: Int): WatchHistoryEntity? =
        recentHistory.value.firstOrNull { it.type == type && it.streamId == streamId }

    /**
     * The row replaces any earlier row with the same id and type.
     */
    fun addToHistory(streamId: Int, name: String, streamIcon: String, type: String, categoryId: String = "") {
        viewModelScope.launch {
            saveHistory(WatchHistoryEntity(streamId = streamId, name = name, streamIcon = streamIcon, type = type, categoryId = categoryId))
        }
    }

    /**
     * Removes the row itself, so the title leaves history and Continue Watching.
     */
    fun clearWatchProgress(streamId: Int, type: String) {
        viewModelScope.launch { historyDao.removeFromHistory(streamId, type) }
    }

    /**
     * With WATCHED_MS, the title fails the Continue Watching bound and is past FINISHED_MS, so
     * playing it later starts without a resume prompt.
     */
    fun markVodWatched(vod: VodStream) {
        viewModelScope.launch {
            saveHistory(WatchHistoryEntity(streamId = vod.streamId, name = vod.name, streamIcon = vod.streamIcon, type = "vod",
                containerExtension = vod.containerExtension, categoryId = vod.categoryId, positionMs = WATCHED_MS))
        }
    }

    fun markEpisodeWatched(episode: Episode, seriesName: String, seriesId: Int, seriesCover: String) {
        // An episode id that is not numeric cannot be a history key, and the call does nothing.
        val episodeId = episode.id.toIntOrNull() ?: return
        viewModelScope.launch {
            saveHistory(episodeHistory(episodeId, episode, seriesName, seriesId, seriesCover, WATCHED_MS))
        }
    }

    // One row per id and type, holding the newest state.
    private suspend fun saveHistory(entry: WatchHistoryEntity) {
        // Deleting before inserting keeps one row per id and type. These are two separate DAO
        // calls.
        historyDao.removeFromHistory(entry.streamId, entry.type)
        historyDao.addToHistory(entry)
    }

    // Series rows: streamId is the episode id, categoryId the series id.
    private fun episodeHistory(episodeId: Int, episode: Episode, seriesName: String, seriesId: Int, cover: String, position: Long) =
        WatchHistoryEntity(streamId = episodeId, name = episodeTitle(seriesName, episode), streamIcon = cover, type = "series",
            containerExtension = episode.containerExtension, categoryId = seriesId.toString(), positionMs = position)

    // =========================================================================
    // Playback requests (collected by MainActivity.observePlaybackRequests)
    // =========================================================================

    fun clearPlayback() {
        // MainActivity calls this after consuming the request, so the same item is not started
        // again.
        _playbackItem.value = null
    }

    fun confirmResume(resume: Boolean) {
        // Does nothing when there is no pending prompt. The prompt is consumed before playback is
        // published.
        val prompt = _resumePrompt.value ?: return
        _resumePrompt.value = null
        // For example, a prompt saved at 120000 ms plays from 120000 when resume is true, and from
        // 0 otherwise.
        _playbackItem.value = prompt.item.copy(resumePosition = if (resume) prompt.savedPosition else 0L)
    }

    fun clearResumePrompt() {
        _resumePrompt.value = null
    }

    // A position worth resuming asks first; otherwise playback starts at once.
    private fun offerResume(item: PlaybackItem, saved: Long?) {
        // For example, saved 120000 ms shows a prompt, while saved 3000 ms, 6000000 ms or null
        // start playback at once.
        if (saved != null && saved > RESUME_MIN_MS && saved < FINISHED_MS) {
            _resumePrompt.value = ResumePrompt(item, saved)
        } else {
            _playbackItem.value = item
        }
    }

    /**
     * Same window as offerResume, without the prompt. A position outside the window starts at 0.
     */
    private fun resumeFrom(position: Long): Long = if (position > RESUME_MIN_MS && position < FINISHED_MS) position else 0L

    fun playLive(stream: LiveStream) {
        // Without a provider URL or a directSource the call does nothing, and no history row is
        // written.
        val url = getLiveStreamUrl(stream.streamId) ?: stream.directSource.takeIf { it.isNotBlank() } ?: return
        // History is written before playback is published, so the channel joins the Recently
        // Watched row.
        addToHistory(stream.streamId, stream.name, stream.streamIcon, "live", stream.categoryId)
        _playbackItem.value = PlaybackItem(title = stream.name, url = url, type = StreamType.LIVE,
            posterUrl = stream.streamIcon, streamId = stream.streamId)
    }

    private fun vodUrl(vod: VodStream): String? {
        // A blank container extension falls back to "mkv" when the provider URL is built.
        val extension = vod.containerExtension.ifBlank { "mkv" }
        return (m3uRepo?.getVodStreamUrl(vod.streamId, extension) ?: repo?.getVodStreamUrl(vod.streamId, extension))
            ?.takeIf { it.isNotBlank() } ?: vod.directSource.takeIf { it.isNotBlank() }
    }

    fun playVod(vod: VodStream) {
        val url = vodUrl(vod) ?: return
        val item = PlaybackItem(title = vod.name, url = url, type = StreamType.VOD, posterUrl = vod.streamIcon, streamId = vod.streamId)
        // The saved position is read inside a coroutine. The prompt or the playback follows from
        // offerResume.
        viewModelScope.launch { offerResume(item, savedVodPosition(vod)) }
    }

    private fun episodeUrl(episode: Episode, extension: String = episode.containerExtension): String? {
        // Same "mkv" fallback as vodUrl. A blank provider URL falls back to the episode's
        // directSource.
        val ext = extension.ifBlank { "mkv" }
        return (m3uRepo?.getSeriesStreamUrl(episode.id, ext) ?: repo?.getSeriesStreamUrl(episode.id, ext))
            ?.takeIf { it.isNotBlank() } ?: episode.directSource.takeIf { it.isNotBlank() }
    }

    private fun episodeTitle(seriesName: String, episode: Episode): String {
        // Locale.US keeps the digits ASCII. Season 1, episode 2 gives "S01E02".
        val code = String.format(Locale.US, "S%02dE%02d", episode.season, episode.episodeNum)
        // For example, "Show — S01E02" or "Show — S01E02 Pilot". findSeriesForLegacyHistory later
        // splits on this same dash.
        return if (episode.title.isBlank()) "$seriesName \u2014 $code" else "$seriesName \u2014 $code ${episode.title}"
    }

    // Every episode of the series in season / episode order, for the player's queue.
    private fun buildEpisodeQueue(info: SeriesInfo?, episode: Episode): List<Episode> {
        val episodes = info?.episodes.orEmpty()
        // Seasons are ordered first, then the episodes within each season, flattened into one
        // list.
        val queue = episodes.keys.sortedBySeason().flatMap { episodes[it].orEmpty().sortedByEpisodeNum() }
        // If the episode is not in the info, for example when it belongs to another series, the
        // queue is just that one episode.
        return if (queue.any { it.id == episode.id }) queue else listOf(episode)
    }

    fun playEpisode(episode: Episode, seriesName: String, seriesId: Int, seriesCover: String) {
        // Uses whatever series info is loaded at this moment. If it is null, the queue holds only
        // this episode.
        startEpisode(episode, seriesName, seriesId, seriesCover, seriesInfo.value.data)
    }

    private fun startEpisode(episode: Episode, seriesName: String, seriesId: Int, seriesCover: String, info: SeriesInfo?) {
        val url = episodeUrl(episode) ?: return
        // The queue always contains the episode, so index is at least 0. next is empty at the end
        // of the queue.
        val queue = buildEpisodeQueue(info, episode)
        val index = queue.indexOfFirst { it.id == episode.id }
        // Episodes without a URL keep an empty string, so the URL and title lists stay aligned by
        // index.
        val urls = ArrayList(queue.map { episodeUrl(it).orEmpty() })
        val titles = ArrayList(queue.map { episodeTitle(seriesName, it) })
        // A non-numeric episode id gives streamId 0 and skips the history and resume steps below.
        val episodeId = episode.id.toIntOrNull()
        val item = PlaybackItem(title = episodeTitle(seriesName, episode), url = url, type = StreamType.SERIES,
            posterUrl = seriesCover, streamId = episodeId ?: 0,
            nextTitle = titles.getOrNull(index + 1).orEmpty(), nextUrl = urls.getOrNull(index + 1).orEmpty(),
            queueUrls = urls, queueTitles = titles, queueIndex = index)
        viewModelScope.launch {
            // The saved position is read before the history row is rewritten. The rewrite keeps
            // it, so the episode moves to the front of history without losing its place.
            val saved = episodeId?.let { savedEpisodePosition(it) }
            if (episodeId != null) saveHistory(episodeHistory(episodeId, episode, seriesName, seriesId, seriesCover, saved ?: 0L))
            offerResume(item, saved)
        }
    }

    fun playFavourite(fav: FavouriteEntity) {
        when (fav.type) {
            "live" -> playLive(favouriteLiveResolver(liveStreams.value.data.orEmpty())(fav))
            "vod" -> playVod(favouriteVodResolver(vodStreams.value.data.orEmpty())(fav))
            "series" -> viewModelScope.launch {
                // A series plays from its last watched episode, else from the first one.
                val info = (m3uRepo?.getSeriesInfo(fav.streamId) ?: repo?.getSeriesInfo(fav.streamId)) as? Result.Success<SeriesInfo> ?: return@launch
                val episodes = info.data.episodes.orEmpty()
                val queue = episodes.keys.sortedBySeason().flatMap { episodes[it].orEmpty().sortedByEpisodeNum() }
                // Series history rows store the series id in categoryId and the episode id in
                // streamId (see episodeHistory).
                val lastId = recentHistory.value.firstOrNull { it.type == "series" && it.categoryId == fav.streamId.toString() }?.streamId
                // Falls back to the first episode when the last watched one is no longer listed. A
                // series with no episodes plays nothing.
                val episode = queue.firstOrNull { it.id == lastId?.toString() } ?: queue.firstOrNull() ?: return@launch
                startEpisode(episode, fav.name, fav.streamId, fav.streamIcon, info.data)
            }
        }
    }

    /** Continue Watching / history rows play at once from their saved position. */
    fun playFromHistory(entry: WatchHistoryEntity) {
        // Unlike playVod, none of these branches asks to resume. They start at once from
        // resumeFrom.
        when (entry.type) {
            "live" -> playLive(ResolveRecentStream(liveStreams.value.data.orEmpty())(entry))
            "vod" -> {
                // The resolver builds a playable stream from the history row and the current VOD
                // list.
                val vod = continueVodResolver(vodStreams.value.data.orEmpty())(entry)
                val url = vodUrl(vod) ?: return
                _playbackItem.value = PlaybackItem(title = vod.name, url = url, type = StreamType.VOD,
                    posterUrl = vod.streamIcon, streamId = vod.streamId, resumePosition = resumeFrom(entry.positionMs))
            }
            "series" -> {
                // An Episode with only the id is enough to build the URL, using the extension
                // stored in the history row.
                val url = episodeUrl(Episode(id = entry.streamId.toString()), entry.containerExtension) ?: return
                _playbackItem.value = PlaybackItem(title = entry.name, url = url, type = StreamType.SERIES,
                    posterUrl = entry.streamIcon, streamId = entry.streamId, resumePosition = resumeFrom(entry.positionMs))
            }
        }
    }

    // ── Catch-up ─────────────────────────────────────────────────────────────

    private fun catchupUrl(streamId: Int, start: Long, stop: Long): String? =
        (m3uRepo?.getCatchupUrl(streamId, start, stop) ?: repo?.getCatchupUrl(streamId, start, stop))
            ?.takeIf { it.isNotBlank() }

    // The channel's programmes: its EPG entry, else the list the catch-up screen holds for it.
    private fun catchupListings(streamId: Int, startTimestamp: Long): List<EpgEntry> =
        listOf(epgData.value[streamId]?.epgListings, fullEpg.value.data?.epgListings, catchupEpg.value.data)
            .firstOrNull { list -> list != null && list.any { it.startTimestamp == startTimestamp } }.orEmpty()

    // Title "<channel> — <programme>" (the player reads the channel back from it); next = the
    // following programme that has already started.
    private fun catchupItem(channelName: String, poster: String, streamId: Int, programme: EpgEntry, sorted: List<EpgEntry>): PlaybackItem? {
        // Without a catch-up URL there is nothing to play, and the caller keeps the current
        // request.
        val url = catchupUrl(streamId, programme.startTimestamp, programme.stopTimestamp) ?: return null
        // Seconds, to match the EPG timestamps.
        val now = System.currentTimeMillis() / 1000
        // Expects sorted to be ordered by start. The next programme is the first later one that
        // has already begun; a programme starting after now is skipped.
        val next = sorted.firstOrNull { it.startTimestamp > programme.startTimestamp && it.startTimestamp < now }
        return PlaybackItem(
            title = "$channelName \u2014 ${programme.decodedTitle()}", url = url, type = StreamType.LIVE,
            posterUrl = poster, streamId = streamId, description = "Catchup",
            nextTitle = next?.let { "$channelName \u2014 ${it.decodedTitle()}" }.orEmpty(),
            nextUrl = next?.let { catchupUrl(streamId, it.startTimestamp, it.stopTimestamp) }.orEmpty(),
            eventStartTimestamp = programme.startTimestamp, eventStopTimestamp = programme.stopTimestamp
        )
    }

    fun playCatchup(stream: LiveStream, programme: EpgEntry) {
        val sorted = catchupListings(stream.streamId, programme.startTimestamp).sortedWith(CatchupStartComparator())
        // A null item returns through the elvis without touching playbackItem.
        _playbackItem.value = catchupItem(stream.name, stream.streamIcon, stream.streamId, programme, sorted) ?: return
    }

    fun playCatchup(channelName: String, title: String, streamId: Int, startTimestamp: Long, stopTimestamp: Long) {
        val listings = catchupListings(streamId, startTimestamp)
        // When no listing has this start time, a programme is built from the given title and raw
        // timestamps, so catch-up still plays.
        val programme = listings.firstOrNull { it.startTimestamp == startTimestamp }
            ?: EpgEntry(title = title, startTimestampRaw = startTimestamp.toString(), stopTimestampRaw = stopTimestamp.toString())
        // The poster is taken from the loaded live list, or left empty.
        val poster = liveStreams.value.data?.firstOrNull { it.streamId == streamId }?.streamIcon.orEmpty()
        _playbackItem.value = catchupItem(channelName, poster, streamId, programme, listings.sortedWith(CatchupStartComparator())) ?: return
    }

    /** The programme before (direction < 0) or after the one playing, when it has started already. */
    fun getAdjacentCatchupPlayback(
        streamId: Int,
        currentStartTimestamp: Long,
        direction: Int,
        fallbackChannelName: String,
        fallbackPosterUrl: String?,
    ): PlaybackItem? {
        // Entries with no start, or a stop not after the start, are dropped before sorting, so
        // they can never be the target.
        val sorted = catchupListings(streamId, currentStartTimestamp)
            .filter { it.startTimestamp > 0 && it.stopTimestamp > it.startTimestamp }
            .sortedWith(CatchupStartComparator())
        // The current programme must be in the cleaned list, otherwise the result is null.
        val index = sorted.indexOfFirst { it.startTimestamp == currentStartTimestamp }
        if (index < 0) return null
        // Any positive direction moves one step forward, and zero or a negative direction moves
        // one step back. Stepping past either end gives null.
        val target = sorted.getOrNull(index + if (direction > 0) 1 else -1) ?: return null
        // A programme that has not started yet cannot be replayed as catch-up.
        if (target.startTimestamp >= System.currentTimeMillis() / 1000) return null
        val stream = liveStreams.value.data?.firstOrNull { it.streamId == streamId }
        // The loaded channel's name and icon are preferred. The fallbacks apply only when the
        // channel is not in the live list.
        return catchupItem(stream?.name ?: fallbackChannelName, stream?.streamIcon ?: fallbackPosterUrl.orEmpty(), streamId, target, sorted)
    }

    // =========================================================================
    // EPG (EpgCoordinator)
    // =========================================================================

    suspend fun loadCachedEpgForChannels(
        streams: List<LiveStream>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): CachedEpgCategoryLoadReport = epg.loadCachedEpgForChannels(streams) { checked, total, _ -> onProgress(checked, total) }

    /**
     * Only the cached EPG of one channel is asked for, with no network load of its own.
     */
    fun loadCachedEpgForChannel(streamId: Int, channelName: String? = null) =
        epg.loadCachedEpgForChannel(streamId, channelName)

    /**
     * force and priority are passed unchanged to the coordinator.
     */
    fun loadEpgForChannel(streamId: Int, channelName: String? = null, force: Boolean = false, priority: Boolean = false) =
        epg.loadEpgForChannel(streamId, channelName, force, priority)

    /**
     * archiveDays is passed unchanged, with 0 as its default.
     */
    fun loadFullEpg(streamId: Int, channelName: String? = null, archiveDays: Int = 0) =
        epg.loadFullEpg(streamId, channelName, archiveDays)

    fun loadFullEpgForChannel(streamId: Int, requireArchiveHistory: Boolean = false, channelName: String? = null, archiveDays: Int = 0) =
        epg.loadFullEpgForChannel(streamId, requireArchiveHistory, channelName, archiveDays)

    /** The EPG screen asks with (priority, terminalLogging) or with (forceRefresh, highPriority). */
    fun loadFullGuideEpgForChannel(
        streamId: Int,
        streamName: String? = null,
        forceRefresh: Boolean = false,
        priority: Boolean = false,
        highPriority: Boolean = false,
        terminalLogging: Boolean = false,
    ) {
        // terminalLogging only adds the debug line. priority and highPriority end up as one flag.
        if (terminalLogging) StreamLog.debug("EPG", "guide request stream=$streamId name=${streamName.orEmpty()} priority=${priority || highPriority}")
        epg.loadFullGuideEpgForChannel(streamId, streamName, forceRefresh, priority || highPriority)
    }

    /**
     * Hands the channel to the coordinator with its name.
     */
    fun refreshEpgForChannel(streamId: Int, channelName: String?) = epg.refreshEpgForChannel(streamId, channelName)

    /**
     * Removes the guide the coordinator holds for one channel.
     */
    fun clearEpgForChannel(streamId: Int) = epg.clearEpgForChannel(streamId)

    /**
     * Drops only queued requests of the given channels.
     */
    fun cancelQueuedEpgForChannels(streamIds: Collection<Int>) = epg.cancelQueuedEpgForChannels(streamIds)

    /**
     * Progress and log callbacks default to no-ops, and the coordinator's Result is returned
     * unchanged.
     */
    suspend fun refreshFullXmltvEpgCacheForStreams(
        streams: List<LiveStream>,
        onProgress: (done: Int, total: Int, matched: Int) -> Unit = IgnoreXmltvProgress,
        onLog: (String) -> Unit = IgnoreXmltvLog,
    ): Result<FullXmltvCacheReport> = epg.refreshFullXmltvCacheForStreams(streams, onProgress, onLog)
}
