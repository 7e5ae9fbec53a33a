/*
 * Builds a two-pane programme guide. Picking a category fetches its live channels, sizes a row of
 * day tabs from their archive lengths and renders channel rows from the ViewModel's in-memory EPG
 * map. It then reads the local cache and queues paced per-channel guide requests for rows that
 * still lack the selected day. A search query switches the rows to cached programmes that match
 * every word, over a set of categories kept in shared preferences. All guide changes end in
 * updateEpgRows, which also re-runs on every EPG map emission, so background loads appear on their
 * own; CACHE and STOP start and cancel the two long-running load jobs.
 */
package com.vallador.player.ui.epg

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.EpgReminder
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.repository.EpgReminderRepository
import com.vallador.player.data.repository.Result
import com.vallador.player.ui.FullXmltvCacheReport
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.live.CategoryAdapter
import com.vallador.player.utils.CrashLogger
import app.ui.binding.FragmentEpgBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * EPG Tab — two-pane Live TV-style guide.
 *
 *  • Left  pane: category list
 *  • Right pane: channel + programme rows
 */
class EpgFragment : Fragment() {

    companion object {
        /**
         * Shared-preferences file and key for the search scope; the value is a comma-joined list
         * of category ids, written by saveSelectedSearchCategoryIds and parsed by
         * getSelectedSearchCategoryIds.
         */
        private const val EPG_SEARCH_PREFS = "epg_search_scope"
        private const val KEY_SEARCH_CATEGORY_IDS = "selected_category_ids"

        // Automatic EPG requests for the rows on screen while a category is browsed.
        private const val CATEGORY_VISIBLE_PRIORITY_COUNT = 24
        internal const val CATEGORY_TOP_PRIORITY_COUNT = 8
        /**
         * When the layout manager cannot report a last visible row, the visible window is assumed
         * to span this many rows starting at the first visible position.
         */
        private const val CATEGORY_AUTO_EPG_WINDOW = 18
        /**
         * Rows below the last visible one that are still considered for automatic requests, so
         * channels just off screen get their guide before the user scrolls to them.
         */
        private const val CATEGORY_AUTO_EPG_BUFFER = 12
        /**
         * Upper bound on channels requested in one visible-row pass; the loop breaks once this
         * many have been sent.
         */
        private const val CATEGORY_AUTO_EPG_BATCH = 3
        /**
         * Non-forced visible-row passes closer together than this are ignored, so a fling that
         * fires many scroll callbacks produces about one pass per 900 ms.
         */
        private const val CATEGORY_VISIBLE_REQUEST_DEBOUNCE_MS = 900L

        // Pacing for the per-channel load of a whole category.
        internal const val CATEGORY_PER_CHANNEL_ITEM_DELAY_MS = 120L
        /**
         * With a burst of 4, channels 1 to 3 are each followed by a 120 ms pause and channel 4 by
         * 550 ms, so queuing 8 channels takes 2 × (3 × 120 + 550) = 1820 ms.
         */
        internal const val CATEGORY_PER_CHANNEL_BURST = 4
        internal const val CATEGORY_PER_CHANNEL_BURST_DELAY_MS = 550L
        /**
         * The status line is re-rendered after every fourth queued channel rather than after each
         * one.
         */
        internal const val CATEGORY_PER_CHANNEL_STATUS_EVERY = 4

        /**
         * Length of one day tab; each tab starts this many seconds after the previous one.
         */
        private const val DAY_SECONDS = 86_400L

        /**
         * Returns local midnight of the current day in the EPG display time zone, as epoch
         * seconds; the default selected day and every date tab are anchored to it.
         */
        private fun startOfTodaySec(): Long {
            val cal = Calendar.getInstance(EpgEntry.displayTimeZone())
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis / 1000L
        }
    }

    /**
     * One day tab: a label plus the half-open range [startSec, endSec) that guideProgramsFor tests
     * programmes against.
     */
    private data class EpgDateTab(
        val label: String,
        val startSec: Long,
        val endSec: Long
    )

    /**
     * Scoped to the host activity, so the EPG map, live streams and favourites are shared with
     * other screens and outlive this fragment's view.
     */
    internal val viewModel: HomeViewModel by activityViewModels()
    /**
     * Created in setupAdapters, which onViewCreated runs before anything that can reach
     * updateEpgRows and submit rows to it.
     */
    private lateinit var epgAdapter: EpgAdapter
    internal lateinit var categoryAdapter: CategoryAdapter

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks and coroutines that can
     * finish after the view is gone read this field and return instead of using binding.
     */
    internal var _binding: FragmentEpgBinding? = null

    /**
     * Category whose channels are shown; every asynchronous load compares its own category id
     * against this and drops its result when the user has moved on.
     */
    internal var selectedCategoryId: String? = null
    /**
     * Channels of the selected category in provider order; also the fallback list for search and
     * CACHE when the ViewModel's full channel list is still empty.
     */
    internal var currentStreams: List<LiveStream> = emptyList()
    internal var currentCategories: List<Category> = emptyList()
    /**
     * Lazy, so requireContext is called only when the first reminder is saved, while the fragment
     * is attached.
     */
    private val reminderRepository by lazy {
        EpgReminderRepository(requireContext().applicationContext)
    }

    /**
     * Each job field is cancelled before it is replaced, so at most one job of each kind runs, and
     * all of them are cancelled in onDestroyView.
     */
    private var cacheRefreshJob: Job? = null
    private var categoryCacheLoadJob: Job? = null
    private var quickCategoryLoadJob: Job? = null
    /**
     * Stream ids already sent for a full-guide load in this category. Non-forced visible-row
     * passes skip ids found here, so each channel is asked for once; the set is cleared on every
     * category load.
     */
    internal val quickCategoryEpgRequested = mutableSetOf<Int>()
    private var categoryPerChannelLoadJob: Job? = null
    /**
     * Wall-clock millis of the last accepted visible-row pass, used by the debounce in
     * requestVisibleCategoryEpg.
     */
    private var lastVisibleEpgRequestAtMs = 0L
    /**
     * This flag and the queued, total and name fields below are set by the per-channel job and
     * read by updateEpgRows for its status line.
     */
    internal var categoryPerChannelInProgress = false
    internal var categoryPerChannelQueued = 0
    internal var categoryPerChannelTotal = 0
    internal var categoryPerChannelName: String = "selected category"
    /**
     * True from the start of a CACHE download until it ends or STOP is pressed; while set,
     * visible-row auto requests are skipped and a category change leaves the STOP button visible.
     */
    private var cacheRefreshInProgress = false
    /**
     * Throws when read after onDestroyView, so only code that runs while the view exists uses it.
     */
    internal val binding get() = _binding!!
    /**
     * Progress counters written by setCacheRefreshProgressStatus and shown in status lines,
     * including the one written after STOP.
     */
    private var cacheRefreshDone = 0
    private var cacheRefreshTotal = 0
    private var cacheRefreshTargetLabel: String = "selected scope"

    private var dateTabs: List<EpgDateTab> = emptyList()

    /**
     * Defaults to today; setupDateTabs keeps it only while a rebuilt tab still starts at the same
     * second.
     */
    private var selectedDayStartSec: Long = startOfTodaySec()
    private var selectedDayEndSec: Long = selectedDayStartSec + DAY_SECONDS

    /**
     * Trimmed search text; blank means the guide is in category-browsing mode.
     */
    internal var currentSearchQuery: String = ""
    /**
     * Channels the search runs over; when empty, updateEpgRows falls back to currentStreams.
     */
    internal var fullSearchStreams: List<LiveStream> = emptyList()
    /**
     * Guards prepareCacheOnlySearch so repeated search presses do not re-issue cache reads. It is
     * reset when the query is cleared, when a category is browsed, or when the scope changes.
     */
    private var fullSearchRequested = false

    // ── Lifecycle ────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept until onDestroyView clears it.
        _binding = FragmentEpgBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: adapters must exist before the date tabs render and before the flow
        // collectors start calling updateEpgRows, which submits to epgAdapter.
        setupAdapters()
        setupSearchControls()
        // Seven tabs are shown until a loaded category reports its archive length.
        setupDateTabs(days = 7)
        loadCategories()
        observeEpgData()
        observeLiveStreamsForSearch()
    }

    // ── Setup ────────────────────────────────────────────────────────────

    private fun setupAdapters() {
        // On a category click, search state is cleared first so updateEpgRows returns to browse
        // mode. The selection is then recorded before loading, so the asynchronous result passes
        // the selectedCategoryId check.
        categoryAdapter = CategoryAdapter(
            onCategoryClick = { category ->
                clearEventSearchForCategoryBrowsing()
                selectedCategoryId = category.categoryId
                epgAdapter.resetProgramPages()
                categoryAdapter.setSelected(category.categoryId)
                loadChannelsForCategory(category.categoryId)
            }
        )

        // A channel tap plays it at once; a programme tap opens the action dialog built in
        // showProgramDetails.
        epgAdapter = EpgAdapter(
            onChannelClick = { stream -> viewModel.playLive(stream) },
            onProgramClick = { stream, programme -> showProgramDetails(stream, programme) }
        )

        binding.primaryList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = categoryAdapter
        }

        binding.secondaryList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = epgAdapter
            // Rows are rebound often as EPG arrives, so a fixed size and no item animator keep
            // updates to plain rebinds without change animations.
            setHasFixedSize(true)
            itemAnimator = null
            // Every scroll callback asks for visible-row EPG; the debounce in
            // requestVisibleCategoryEpg limits how many passes actually run.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    requestVisibleCategoryEpg("scroll")
                }
            })
        }
    }

    /**
     * Rebuilds the day tabs starting today. days is clamped to 1..14, so an archive of 30 days
     * yields 14 tabs and 0 yields 1; with days = 3 the labels are Today, Tomorrow and a formatted
     * date.
     */
    private fun setupDateTabs(days: Int) {
        val safeDays = days.coerceIn(1, 14)
        val datePattern = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        val todayStart = startOfTodaySec()

        // Offsets 0 and 1 get word labels; later offsets use the date formatted in the display
        // time zone, matching startOfTodaySec.
        dateTabs = (0 until safeDays).map { offset ->
            val start = todayStart + offset * DAY_SECONDS
            val end = start + DAY_SECONDS
            val label = when (offset) {
                0 -> "Today"
                1 -> "Tomorrow"
                else -> datePattern.format(Date(start * 1000L))
            }
            EpgDateTab(label, start, end)
        }

        // Keeps the user's chosen day when tabs are rebuilt for a new category, as long as the new
        // range still contains it; otherwise the first tab, today, is selected.
        val stillAvailable = dateTabs.any { it.startSec == selectedDayStartSec }
        if (!stillAvailable) {
            val first = dateTabs.first()
            selectedDayStartSec = first.startSec
            selectedDayEndSec = first.endSec
        }
        renderDateTabs()
    }

    /**
     * Drops and recreates every tab view on each call, so only the tab whose start equals
     * selectedDayStartSec is marked selected.
     */
    private fun renderDateTabs() {
        val row = binding.controlsLayout
        row.removeAllViews()
        val textColor = ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.textPrimary)

        dateTabs.forEach { tab ->
            val view = TextView(requireContext()).apply {
                text = tab.label
                setTextColor(textColor)
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                minimumWidth = dp(128)
                minimumHeight = dp(44)
                isFocusable = true
                isClickable = true
                background = ContextCompat.getDrawable(requireContext(), ResourceIds.DrawableIds.dateTabBackground)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                isSelected = tab.startSec == selectedDayStartSec
                // Selecting a tab stores its range, resets the adapter's programme paging, redraws
                // the tabs and re-filters rows from memory; no new EPG is requested here.
                setOnClickListener {
                    selectedDayStartSec = tab.startSec
                    selectedDayEndSec = tab.endSec
                    epgAdapter.resetProgramPages()
                    renderDateTabs()
                    updateEpgRows()
                }
            }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(6)
            }
            row.addView(view, lp)
        }
    }

    private fun setupSearchControls() {
        // The fourth button searches, the second clears, the third opens the scope dialog, the
        // first runs CACHE and the fifth runs STOP.
        binding.fourthButton.setOnClickListener {
            applySearch(binding.inputField.text?.toString().orEmpty())
        }

        binding.secondButton.setOnClickListener {
            binding.inputField.setText("")
            applySearch("")
        }

        binding.thirdButton.setOnClickListener { showSearchScopeDialog() }

        binding.firstButton.setOnClickListener { refreshScopedEpgCache() }

        binding.fifthButton.setOnClickListener { stopEpgCacheRefresh() }

        // The keyboard search action behaves like the search button; any other action returns
        // false so the default handling still runs.
        binding.inputField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                applySearch(binding.inputField.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
    }

    /**
     * A blank query drops all search state and returns to category rows; a non-blank one prepares
     * the cache-only search once, then both paths re-render.
     */
    private fun applySearch(query: String) {
        currentSearchQuery = query.trim()
        if (currentSearchQuery.isBlank()) {
            fullSearchRequested = false
            fullSearchStreams = emptyList()
            binding.progressBar.isVisible = false
        } else {
            // Searching reads the local EPG cache only.
            prepareCacheOnlySearch()
        }
        updateEpgRows()
    }

    /**
     * Does nothing when the guide is already in browse mode; otherwise it clears the search text,
     * the searched channels and the flag, and hides the search messages.
     */
    private fun clearEventSearchForCategoryBrowsing() {
        if (currentSearchQuery.isBlank() && fullSearchStreams.isEmpty() && !fullSearchRequested) return
        currentSearchQuery = ""
        fullSearchStreams = emptyList()
        fullSearchRequested = false
        binding.inputField.setText("")
        binding.progressBar.isVisible = false
        binding.titleText.isVisible = false
    }

    private fun prepareCacheOnlySearch() {
        // Runs only once per query; the flag is reset by clearing the query, browsing a category
        // or changing the scope.
        if (fullSearchRequested) return
        fullSearchRequested = true
        binding.progressBar.isVisible = false
        binding.titleText.isVisible = false
        binding.subtitleText.text = "Searching local EPG cache only… press CACHE to refresh selected categories"

        // Prefer the whole-provider cached channel list when available. If the
        // user has only loaded one category so far, fall back to that category.
        viewModel.loadAllLiveStreams()

        // Reads the list's current value right away. If the full list arrives later,
        // observeLiveStreamsForSearch runs the search again with it.
        val allStreams = viewModel.liveStreams.value.data
            .orEmpty()
            .ifEmpty { currentStreams }
        // The scope filter is applied before cache reads, so only channels in the selected
        // categories are searched.
        loadCachedSearchEpg(applySearchScope(allStreams))
    }

    /**
     * Reads cached EPG for the category's channels through the ViewModel while updating a progress
     * line, then reports coverage and starts the per-channel load for the rows that still lack
     * guide data.
     */
    private fun loadCachedEpgForSelectedCategory(streams: List<LiveStream>, categoryId: String) {
        // Cancelling before the empty check means that even an empty category stops a previous
        // category's read.
        categoryCacheLoadJob?.cancel()
        if (streams.isEmpty()) return

        categoryCacheLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            // The category name falls back to its id when the category is missing or its name is
            // blank.
            val categoryName = currentCategories
                .firstOrNull { it.categoryId == categoryId }
                ?.categoryName
                ?.takeIf { it.isNotBlank() }
                ?: categoryId

            binding.subtitleText.text =
                "Loading cached EPG for $categoryName: 0/${streams.size} channels · no provider requests"

            try {
                // The progress callback is posted to the UI thread and skipped when the view has
                // already gone.
                val cacheReport = viewModel.loadCachedEpgForChannels(streams) { done, total ->
                    requireActivity().runOnUiThread {
                        val safeBinding = _binding ?: return@runOnUiThread
                        safeBinding.subtitleText.text =
                            "Loading cached EPG for $categoryName: $done/$total channels · no provider requests"
                    }
                }

                // The result is used only while the same category is selected and the view exists;
                // otherwise the read finishes silently.
                if (selectedCategoryId == categoryId && _binding != null) {
                    updateEpgRows() // one final pass after the background cache read completes

                    val epgMap = viewModel.epgData.value
                    val nowSec = System.currentTimeMillis() / 1000L
                    // cachedWithEpg counts channels with any listing, and visibleOnSelectedDay
                    // counts those with programmes inside the selected tab. For example, 6 and 0
                    // add the hint that cached listings do not match the tab, while 6 and 2 add no
                    // hint.
                    val cachedWithEpg = streams.count { stream ->
                        val listings = epgMap[stream.streamId]?.epgListings
                        !listings.isNullOrEmpty()
                    }
                    val visibleOnSelectedDay = streams.count { stream ->
                        guideProgramsFor(stream, epgMap[stream.streamId]?.epgListings.orEmpty()).isNotEmpty()
                    }
                    binding.subtitleText.text = buildString {
                        append("Category $categoryName: cached EPG ${cachedWithEpg}/${cacheReport.total} channels")
                        append(" · visible on selected day $visibleOnSelectedDay")
                        append(" · programmes ${cacheReport.programmeCount}")
                        append(" · no provider requests during cache check")
                        if (cachedWithEpg == 0) append(" · loading visible channels automatically")
                        else if (visibleOnSelectedDay == 0) append(" · cached listings exist, but none match Today/selected future tab")
                    }

                    // Rows that still lack a guide for the selected day are requested per channel.
                    startPerChannelCategoryEpgLoad(
                        categoryId = categoryId,
                        categoryName = categoryName,
                        streams = streams,
                        force = false
                    )
                }
            } catch (ce: CancellationException) {
                // Replaced by a newer category load or the view went away.
            } catch (t: Throwable) {
                // Any other failure is logged and reported in the status line; the coroutine ends
                // without starting the per-channel load.
                CrashLogger.logException(requireContext().applicationContext, "Category cached EPG load failed", t)
                _binding?.subtitleText?.text = "Category EPG cache load failed safely; crash log saved"
            }
        }
    }

    /**
     * Sets the channels to search and asks the ViewModel for a cache-only read of each one. The
     * rows re-render now and again whenever the EPG map emits the loaded data.
     */
    internal fun loadCachedSearchEpg(streams: List<LiveStream>) {
        // An empty scope clears the searched channels, so updateEpgRows falls back to
        // currentStreams for the search.
        if (streams.isEmpty()) {
            fullSearchStreams = emptyList()
            updateEpgRows()
            return
        }

        fullSearchStreams = streams

        // Only read the local EPG cache while searching.
        streams.forEach { stream ->
            viewModel.loadCachedEpgForChannel(stream.streamId, stream.name)
        }

        updateEpgRows()
    }

    /**
     * Cancels every job and clears the per-channel flag so a recreated view starts from a clean
     * state; the binding is cleared last, after the cancellations.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cacheRefreshJob?.cancel()
        cacheRefreshJob = null
        categoryCacheLoadJob?.cancel()
        categoryCacheLoadJob = null
        quickCategoryLoadJob?.cancel()
        quickCategoryLoadJob = null
        categoryPerChannelLoadJob?.cancel()
        categoryPerChannelLoadJob = null
        categoryPerChannelInProgress = false
        _binding = null
    }

    private fun loadCategories() {
        // collectLatest cancels the handling of the previous category emission when a new one
        // arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            // ApplyLoadedCategories.kt: an existing selection is kept on re-emission, the first
            // category is loaded only when nothing was selected yet, and with no categories and no
            // load running the guide asks for the live categories itself.
            viewModel.liveCategories.collectLatest { state -> applyLoadedCategories(state) }
        }
    }

    /**
     * Cancels earlier quick and per-channel loads and forgets which ids were requested, then
     * fetches the category's channels. STOP stays visible only while a full CACHE refresh is
     * running.
     */
    internal fun loadChannelsForCategory(categoryId: String) {
        quickCategoryLoadJob?.cancel()
        categoryPerChannelLoadJob?.cancel()
        categoryPerChannelInProgress = false
        if (!cacheRefreshInProgress) binding.fifthButton.isVisible = false
        quickCategoryEpgRequested.clear()
        binding.progressBar.isVisible = true
        binding.titleText.isVisible = false

        // This fetch is not stored in a job field; instead, the selectedCategoryId check below
        // drops a result that arrives late.
        viewLifecycleOwner.lifecycleScope.launch {
            // An M3U provider answers the same call (with only repo asked, its guide stayed empty).
            val result = viewModel.m3uRepo?.getLiveStreams(categoryId)
                ?: viewModel.repo?.getLiveStreams(categoryId) ?: return@launch
            // A list that arrives after another category was picked is dropped.
            if (selectedCategoryId != categoryId) return@launch
            // Loading produces no change; the spinner stays visible until a later call ends it.
            when (result) {
                is Result.Success -> {
                    currentStreams = result.data
                    binding.progressBar.isVisible = false

                    // The tab count is the longest archive among archive-enabled channels, each
                    // counted as at least 1 day, and 7 when none have archive. For example,
                    // durations 3 and 0 become 3 and 1, giving 3 tabs.
                    val maxArchiveDays = result.data
                        .filter { it.tvArchive == 1 }
                        .maxOfOrNull { it.tvArchiveDuration.coerceAtLeast(1) }
                        ?: 7
                    setupDateTabs(maxArchiveDays)

                    // An empty category clears the rows and shows a message; no cache read is
                    // started.
                    if (result.data.isEmpty()) {
                        binding.titleText.text = "No channels in this category"
                        binding.titleText.isVisible = true
                        epgAdapter.submitList(emptyList())
                    } else {
                        binding.titleText.isVisible = false

                        // Render what is in memory first, then read the local cache.
                        updateEpgRows()
                        // The cache read that follows ends by queueing per-channel loads for any
                        // gaps.
                        loadCachedEpgForSelectedCategory(result.data, categoryId)
                    }
                }
                is Result.Error -> {
                    // On error the provider's message is shown in place of the rows; the previous
                    // rows are not cleared.
                    binding.progressBar.isVisible = false
                    binding.titleText.text = result.message
                    binding.titleText.isVisible = true
                }
                Result.Loading -> Unit
            }
        }
    }

    private fun observeEpgData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Every change to the EPG map re-renders the rows, which is how background and cache
            // loads reach the screen.
            viewModel.epgData.collectLatest {
                if (_binding == null) return@collectLatest
                updateEpgRows()
            }
        }
    }

    private fun observeLiveStreamsForSearch() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs the cached search again whenever the channel list emits while a query is
            // active; with no query, emissions are ignored.
            viewModel.liveStreams.collectLatest { state ->
                val streams = state.data
                if (streams != null && currentSearchQuery.isNotBlank()) {
                    loadCachedSearchEpg(applySearchScope(streams))
                }
            }
        }
    }

    /**
     * An empty saved scope means all categories, so the list is returned unchanged.
     */
    internal fun applySearchScope(streams: List<LiveStream>): List<LiveStream> {
        val selectedIds = getSelectedSearchCategoryIds()
        if (selectedIds.isEmpty()) return streams
        return streams.filter { selectedIds.contains(it.categoryId) }
    }

    /**
     * Splits the stored text on commas, trims each part and drops blanks; for example "12, 5,,7"
     * becomes {"12", "5", "7"}.
     */
    private fun getSelectedSearchCategoryIds(): Set<String> {
        val raw = requireContext().getSharedPreferences(EPG_SEARCH_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEARCH_CATEGORY_IDS, "")
            .orEmpty()
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * Handles CACHE. While browsing a category it forces a per-channel reload of that category;
     * while searching it runs one full XMLTV download for the scoped channels on non-M3U
     * providers.
     */
    private fun refreshScopedEpgCache() {
        // Browsing mode needs a blank query, a selected category and a loaded channel list;
        // otherwise the search scope is used.
        val browsingCategory = currentSearchQuery.isBlank()
            && selectedCategoryId != null
            && currentStreams.isNotEmpty()

        val baseStreams = if (browsingCategory) {
            currentStreams
        } else {
            applySearchScope(viewModel.liveStreams.value.data.orEmpty().ifEmpty { currentStreams })
        }

        // Duplicate channels are removed by stream id, so progress totals count each channel once.
        val streams = baseStreams
            .distinctBy { it.streamId }

        // With nothing to refresh, search mode asks for the full channel list and the user is told
        // to press CACHE again.
        if (streams.isEmpty()) {
            if (currentSearchQuery.isNotBlank()) viewModel.loadAllLiveStreams()
            Toast.makeText(requireContext(), "Loading channel list. Try CACHE again in a moment.", Toast.LENGTH_LONG).show()
            binding.subtitleText.text = if (browsingCategory) {
                "Loading channels for this EPG category…"
            } else {
                "Loading channels for scoped EPG cache…"
            }
            return
        }

        // The scope name falls back to the category id when the name is blank, and to a generic
        // label when the category is not found.
        val scopeName = currentCategories.firstOrNull { it.categoryId == selectedCategoryId }
            ?.categoryName
            ?.let { if (it.isBlank()) selectedCategoryId.orEmpty() else it }
            ?: "selected category"

        // In browsing mode every current channel is reloaded with force = true, which also gives
        // the requests priority; the method returns without touching the full-refresh state.
        if (browsingCategory && currentSearchQuery.isBlank()) {
            // In a category, CACHE reloads that category channel by channel.
            startPerChannelCategoryEpgLoad(
                categoryId = selectedCategoryId.orEmpty(),
                categoryName = scopeName,
                streams = currentStreams,
                force = true
            )
            Toast.makeText(
                requireContext(),
                "Refreshing this category per-channel, few-by-few. No full XMLTV download.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val cacheTargetLabel = if (browsingCategory) {
            "category $scopeName"
        } else {
            searchScopeLabel()
        }

        // Refresh state is set before the job starts, so updateEpgRows and the status line already
        // show the queued refresh and the STOP button.
        cacheRefreshJob?.cancel()
        cacheRefreshInProgress = true
        cacheRefreshDone = 0
        cacheRefreshTotal = streams.size
        cacheRefreshTargetLabel = cacheTargetLabel
        // STOP keeps all matches found so far.
        fullSearchStreams = streams
        binding.firstButton.isEnabled = false
        binding.fifthButton.isVisible = true
        updateEpgRows()
        binding.subtitleText.text = "EPG load queued for $cacheTargetLabel: 0/${streams.size} channels · Press STOP to keep already found channels"
        Toast.makeText(
            requireContext(),
            "Refreshing EPG cache for ${streams.size} channel${if (streams.size == 1) "" else "s"} in $cacheTargetLabel",
            Toast.LENGTH_LONG
        ).show()

        // The job runs on the view lifecycle scope, so destroying the view cancels it and lands in
        // the cancellation branch below.
        cacheRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Xtream providers get one full XMLTV download. If it fails, no
                // per-channel scan is started.
                if (!viewModel.isM3uProvider()) {
                    // Gives up silently if the view has gone before the download starts.
                    val safeBinding = _binding ?: return@launch
                    safeBinding.subtitleText.text = "Downloading full XMLTV file for $cacheTargetLabel… first attempt uses PC-compatible type=m3u_plus&output=mpegts"
                    // The progress and debug callbacks each post their own status update to the
                    // main thread; progress also records the counters that STOP reports.
                    when (val full = viewModel.refreshFullXmltvEpgCacheForStreams(
                        streams,
                        { done, total, matched -> setCacheRefreshProgressStatus(done, total, matched) },
                        { message -> setCacheRefreshDebugStatus(message) }
                    )) {
                        is Result.Success -> {
                            // On success the diagnostics dialog shows the match statistics, and
                            // the rows re-render from the cache just written.
                            cacheRefreshInProgress = false
                            _binding?.firstButton?.isEnabled = true
                            _binding?.fifthButton?.isVisible = false
                            val report = full.data
                            _binding?.subtitleText?.text = "Full XMLTV cached for $cacheTargetLabel: matched ${report.matched}/${report.total} · ${report.successSummary()} · EPG rows are local cache only"
                            val details = "Full XMLTV cached: ${report.matched}/${report.total} matched · ${report.variant} · HTTP ${report.httpCode} · ${report.sizeLabel()}"
                            Toast.makeText(requireContext(), details, Toast.LENGTH_LONG).show()
                            showFullXmltvCacheDiagnostics(report)
                            updateEpgRows()
                            return@launch
                        }
                        is Result.Error -> {
                            // On failure the refresh ends without any per-channel fallback, and
                            // the status line says so.
                            cacheRefreshInProgress = false
                            _binding?.firstButton?.isEnabled = true
                            _binding?.fifthButton?.isVisible = false
                            _binding?.subtitleText?.text = "Full XMLTV failed: ${full.message}. No per-channel scan was started, to avoid provider blocking."
                            Toast.makeText(requireContext(), "Full XMLTV failed. Per-channel scan was not started.", Toast.LENGTH_LONG).show()
                            updateEpgRows()
                            return@launch
                        }
                        Result.Loading -> Unit
                    }
                }

                // M3U providers skip the download entirely and end the refresh here.
                if (viewModel.isM3uProvider()) {
                    cacheRefreshInProgress = false
                    _binding?.firstButton?.isEnabled = true
                    _binding?.fifthButton?.isVisible = false
                    _binding?.subtitleText?.text = "M3U/XMLTV cache refresh complete. Search uses local cache only."
                    updateEpgRows()
                    return@launch
                }
                // Reached only when a non-M3U download returns Loading.
                cacheRefreshInProgress = false
                _binding?.firstButton?.isEnabled = true
                _binding?.fifthButton?.isVisible = false
                _binding?.subtitleText?.text = "No EPG cache refresh performed. Full XMLTV is required for safe fast search."
                updateEpgRows()
            } catch (ce: CancellationException) {
                // STOP or view destruction lands here; the status keeps the last recorded progress
                // counters.
                cacheRefreshInProgress = false
                _binding?.firstButton?.isEnabled = true
                _binding?.fifthButton?.isVisible = false
                _binding?.subtitleText?.text = "EPG load stopped by user: kept matched/cached channels so far · progress $cacheRefreshDone/$cacheRefreshTotal · $cacheRefreshTargetLabel"
                updateEpgRows()
            } catch (t: Throwable) {
                cacheRefreshInProgress = false
                _binding?.firstButton?.isEnabled = true
                _binding?.fifthButton?.isVisible = false
                // Unexpected failures reset the refresh state, log the exception and show a toast.
                CrashLogger.logException(requireContext().applicationContext, "EPG CACHE action failed", t)
                _binding?.subtitleText?.text = "EPG CACHE crashed safely; crash log was saved. Please copy/share it from the crash dialog."
                Toast.makeText(requireContext(), "EPG CACHE error saved to crash log", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun stopEpgCacheRefresh() {
        // The per-channel category load takes precedence; the full refresh is stopped only when no
        // per-channel job is active.
        if (categoryPerChannelLoadJob?.isActive == true) {
            // Also drop the EPG requests still queued in the ViewModel for this category.
            categoryPerChannelLoadJob?.cancel()
            categoryPerChannelLoadJob = null
            // Drops the queued requests for every channel in the current category, not only those
            // this job queued.
            viewModel.cancelQueuedEpgForChannels(currentStreams.map { it.streamId })
            categoryPerChannelInProgress = false
            _binding?.fifthButton?.isVisible = false
            _binding?.progressBar?.isVisible = false
            _binding?.subtitleText?.text = "EPG category loading stopped. Pending provider requests were cancelled; already found channels stay visible."
            Toast.makeText(requireContext(), "EPG category loading stopped", Toast.LENGTH_LONG).show()
            updateEpgRows()
            return
        }

        // Without a running refresh, STOP does nothing further.
        if (!cacheRefreshInProgress) return
        cacheRefreshJob?.cancel()
        // Completed EPG rows stay on screen.
        cacheRefreshInProgress = false
        // Counts the channels with entries in the in-memory map for the stopped-status line.
        val loadedInMemory = viewModel.epgData.value.keys.size
        _binding?.firstButton?.isEnabled = true
        _binding?.fifthButton?.isVisible = false
        _binding?.progressBar?.isVisible = false
        _binding?.subtitleText?.text = "EPG load stopped by user: kept matched/cached channels so far · progress $cacheRefreshDone/$cacheRefreshTotal · loaded in memory $loadedInMemory · $cacheRefreshTargetLabel"
        Toast.makeText(requireContext(), "EPG cache stopped. Found channels were kept.", Toast.LENGTH_LONG).show()
        updateEpgRows()
    }

    private fun saveSelectedSearchCategoryIds(ids: Set<String>) {
        // An empty set is stored as an empty string, which reads back as an empty scope, meaning
        // all categories.
        requireContext().getSharedPreferences(EPG_SEARCH_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SEARCH_CATEGORY_IDS, ids.joinToString(","))
            .apply()

        val label = if (ids.isEmpty()) {
            "EPG search scope: all categories"
        } else {
            "EPG search scope: ${ids.size} selected categor${if (ids.size == 1) "y" else "ies"}"
        }
        Toast.makeText(requireContext(), label, Toast.LENGTH_LONG).show()
    }

    private fun restartFullSearchIfNeeded() {
        // A scope change discards the old search list and runs the search again with the new
        // scope; without a query the rows simply re-render.
        if (currentSearchQuery.isNotBlank()) {
            fullSearchRequested = false
            fullSearchStreams = emptyList()
            prepareCacheOnlySearch()
        } else {
            updateEpgRows()
        }
    }

    // ── EPG rows ─────────────────────────────────────────────────────────

    private fun visiblePriorityStreamIds(orderedStreams: List<LiveStream>): Set<Int> {
        // Stream ids of the rows on screen plus the buffer below them.
        val lm = binding.secondaryList.layoutManager as? LinearLayoutManager
        // First visible row, or 0 when there is no layout manager or no visible row.
        val first = (lm?.findFirstVisibleItemPosition() ?: 0).let { if (it == RecyclerView.NO_POSITION) 0 else it }
        // Without a reported last row, the window is first + 17; the buffer then extends it, so
        // first 5 and last 12 cover rows 5 to 24, clipped to the last index.
        val last = (lm?.findLastVisibleItemPosition() ?: (first + CATEGORY_AUTO_EPG_WINDOW - 1))
            .let { if (it == RecyclerView.NO_POSITION) first + CATEGORY_AUTO_EPG_WINDOW - 1 else it }
        val safeFirst = first.coerceAtLeast(0)
        val safeLast = (last + CATEGORY_AUTO_EPG_BUFFER).coerceAtMost(orderedStreams.lastIndex)
        // An empty channel list gives lastIndex -1, so safeFirst exceeds safeLast and the result
        // is empty.
        return if (safeFirst > safeLast) emptySet() else orderedStreams.subList(safeFirst, safeLast + 1).map { it.streamId }.toSet()
    }

    private fun orderedCategoryStreamsForEpg(streams: List<LiveStream>): List<LiveStream> {
        // Keeps the provider's channel order.
        return streams
    }

    /**
     * Keeps valid programmes that overlap the selected day, drops ended ones when today is
     * selected, then sorts by start and caps at 96. With today selected and the time at 14:00,
     * 13:00–15:00 and 23:30–01:00 are kept, while 12:00–13:30 is dropped.
     */
    internal fun guideProgramsFor(stream: LiveStream, programs: List<EpgEntry>): List<EpgEntry> {
        val nowSec = System.currentTimeMillis() / 1000L
        // todaySelected is true only when the current second falls inside the selected tab's
        // range.
        val todaySelected = nowSec in selectedDayStartSec until selectedDayEndSec
        return programs
            .asSequence()
            .filter { it.startTimestamp > 0 && it.stopTimestamp > it.startTimestamp }
            .filter { it.stopTimestamp > selectedDayStartSec && it.startTimestamp < selectedDayEndSec }
            .filter { !todaySelected || it.stopTimestamp > nowSec }
            .sortedBy { it.startTimestamp }
            .take(96)
            .toList()
    }

    /**
     * Reports that a channel needs more guide when the selected day has no programmes, fewer than
     * 6, or coverage ending over 30 minutes before the day ends. For example, a last stop at 23:00
     * on a day ending at 24:00 counts, since 23:00 < 23:30. guideProgramsFor reads only the
     * listings, so a placeholder stream is passed.
     */
    private fun needsMoreGuideForSelectedWindow(programs: List<EpgEntry>): Boolean {
        val visible = guideProgramsFor(LiveStream(name = "", streamId = 0), programs)
        if (visible.isEmpty()) return true
        if (visible.size < 6) return true
        val coveredUntil = visible.maxOfOrNull { it.stopTimestamp } ?: 0L
        return coveredUntil < selectedDayEndSec - 30 * 60
    }

    /**
     * Matches not-yet-ended programmes on any day against every query word, case-insensitively, in
     * the channel name, the normalized name, the title and the description, and keeps the first 30
     * by start. For example, "late news" matches a programme titled "Late Evening News".
     */
    private fun searchProgramsFor(stream: LiveStream, programs: List<EpgEntry>, rawQuery: String): List<EpgEntry> {
        fun normalized(value: String): String = value.lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

        // Query words are split on whitespace, so word order does not matter.
        val cleanQuery = rawQuery.lowercase(Locale.getDefault()).split(Regex("\\s+")).filter { it.isNotBlank() }
        // A query of only spaces matches nothing.
        if (cleanQuery.isEmpty()) return emptyList()
        val streamName = normalized(stream.name)
        val nowSec = System.currentTimeMillis() / 1000L
        return programs
            .asSequence()
            .filter { it.startTimestamp > 0 && it.stopTimestamp > it.startTimestamp }
            .filter { it.stopTimestamp > nowSec }
            .filter { programme ->
                val text = "${stream.name} $streamName ${programme.decodedTitle()} ${programme.decodedDescription()}"
                    .lowercase(Locale.getDefault())
                // Each word only has to appear as a substring somewhere in the combined text; the
                // words do not have to be adjacent.
                cleanQuery.all { text.contains(it) }
            }
            .sortedBy { it.startTimestamp }
            .take(30)
            .toList()
    }

    /**
     * Clamps negatives to zero and shows hours only when there is at least one: 3725 s gives "1h
     * 2m", 59 s gives "0m".
     */
    private fun formatStartsIn(deltaSeconds: Long): String {
        val seconds = deltaSeconds.coerceAtLeast(0L)
        val hours = seconds / 3600L
        val minutes = ((seconds % 3600L) / 60L)
        return if (hours > 0L) "${hours}h ${minutes}m" else "${minutes}m"
    }

    /**
     * Builds a dialog with the programme's times, state and description followed by action rows;
     * disabled actions stay visible with the reason they are unavailable.
     */
    private fun showProgramDetails(stream: LiveStream, programme: EpgEntry) {
        val formatter = SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        val start = formatter.format(Date(programme.startTimestamp * 1000L))
        val end = formatter.format(Date(programme.stopTimestamp * 1000L))
        val nowSec = System.currentTimeMillis() / 1000L
        // A programme that has ended reads "Recorded", a running one reads "On now", and any other
        // shows the time until it starts.
        val state = when {
            programme.stopTimestamp <= nowSec -> "Recorded"
            programme.startTimestamp <= nowSec && programme.stopTimestamp > nowSec -> "On now"
            else -> "Starts in ${formatStartsIn(programme.startTimestamp - nowSec)}"
        }
        val description = programme.decodedDescription().ifBlank { "No description available" }
        val isFavourite = viewModel.favouriteIds.value.contains(stream.streamId)
        val favouriteText = if (isFavourite) {
            "Remove channel from Favourites"
        } else {
            "Add channel to Favourites"
        }
        // Reminder actions need a programme that has not started; catch-up needs an ended
        // programme with archive on either the channel or the programme.
        val isFuture = programme.startTimestamp > nowSec
        val isCatchup = programme.stopTimestamp <= nowSec && (stream.tvArchive == 1 || programme.hasArchive == 1)

        val density = resources.displayMetrics.density
        fun dpScaled(value: Int) = (value * density).toInt()
        val panel = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpScaled(18), dpScaled(14), dpScaled(18), dpScaled(10))
            setBackgroundColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.dialogBackground))
        }
        panel.addView(TextView(requireContext()).apply {
            text = "${stream.name}\n$start – $end\n$state\n\n$description"
            setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.textSecondary))
            textSize = 14f
            setPadding(dpScaled(6), dpScaled(0), dpScaled(6), dpScaled(14))
            maxLines = 7
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Assigned after create, so actions can dismiss the dialog; it is only used by click
        // handlers, which run after this assignment.
        var actionDialog: AlertDialog? = null
        // A disabled action is dimmed, shows its reason and is neither focusable nor clickable, so
        // D-pad focus skips it.
        fun addProgrammeAction(text: String, enabled: Boolean = true, reason: String? = null, action: () -> Unit) {
            panel.addView(TextView(requireContext()).apply {
                this.text = if (enabled) text else "$text  ·  ${reason ?: "Not available"}"
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(ContextCompat.getColor(requireContext(), if (enabled) ResourceIds.ColorIds.textPrimary else ResourceIds.ColorIds.textDisabled))
                setPadding(dpScaled(18), dpScaled(14), dpScaled(18), dpScaled(14))
                setBackgroundResource(ResourceIds.DrawableIds.actionItemBackground)
                alpha = if (enabled) 1f else 0.58f
                isFocusable = enabled
                isFocusableInTouchMode = enabled
                isClickable = enabled
                if (enabled) {
                    setOnClickListener {
                        actionDialog?.dismiss()
                        action()
                    }
                    // D-pad centre or Enter on key down triggers the same action as a click; other
                    // keys fall through to default navigation.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                                actionDialog?.dismiss()
                                action()
                                true
                            }
                            else -> false
                        }
                    }
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpScaled(8) })
        }

        // The zap action is always enabled, so it is the first focusable child and receives the
        // initial focus.
        addProgrammeAction("Zap / Watch channel now") { viewModel.playLive(stream) }
        addProgrammeAction("Set reminder", enabled = isFuture, reason = "future event only") { showReminderOptions(stream, programme) }
        addProgrammeAction("Remind at start", enabled = isFuture, reason = "future event only") {
            maybeRequestNotificationPermission()
            saveReminder(stream, programme, 0, autoZap = false)
        }
        addProgrammeAction("Auto-zap at start", enabled = isFuture, reason = "future event only") {
            maybeRequestNotificationPermission()
            saveReminder(stream, programme, 0, autoZap = true)
        }
        addProgrammeAction("Play catch-up", enabled = isCatchup, reason = "archive unavailable") {
            viewModel.playCatchup(stream, programme)
        }
        addProgrammeAction(favouriteText) {
            viewModel.toggleFavourite(
                streamId = stream.streamId,
                name = stream.name,
                streamIcon = stream.streamIcon,
                streamType = "live",
                categoryId = stream.categoryId
            )
            Toast.makeText(
                requireContext(),
                if (isFavourite) "Removed from Favourites" else "Added to Favourites",
                Toast.LENGTH_LONG
            ).show()
        }

        // The panel sits in a ScrollView so long descriptions and the action list stay reachable
        // on small screens.
        val scrollView = ScrollView(requireContext()).apply {
            isFillViewport = false
            addView(panel)
        }
        val dialog = AlertDialog.Builder(requireContext(), ResourceIds.StyleIds.dialogTheme)
            .setTitle(programme.decodedTitle().ifBlank { "Programme actions" })
            .setView(scrollView)
            .setNegativeButton("Close", null)
            .create()
        actionDialog = dialog

        // After the dialog shows, focus is posted to the first focusable row, which lets a D-pad
        // user start on an action instead of the Close button.
        dialog.setOnShowListener {
            styleEpgActionDialog(dialog)
            panel.post {
                for (index in 0 until panel.childCount) {
                    val child = panel.getChildAt(index)
                    if (child.isFocusable) {
                        child.requestFocus()
                        break
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Offers fixed lead times; the label list and the leads array are read by the same index, so
     * they must keep the same order and length.
     */
    private fun showReminderOptions(stream: LiveStream, programme: EpgEntry) {
        maybeRequestNotificationPermission()
        val labels = listOf(
            "At start time",
            "5 minutes before",
            "10 minutes before",
            "15 minutes before",
            "30 minutes before"
        )
        val leads = intArrayOf(0, 5, 10, 15, 30)

        val dialog = AlertDialog.Builder(
            requireContext(),
            ResourceIds.StyleIds.dialogTheme
        )
            .setTitle("Set reminder")
            .setAdapter(epgActionAdapter(labels)) { _, which ->
                saveReminder(stream, programme, leads[which], autoZap = false)
            }
            .setNegativeButton("Cancel",
                null
            )
            .create()

        dialog.setOnShowListener {
            styleEpgActionDialog(dialog)
        }
        dialog.show()
    }

    /**
     * Stores a reminder set for the programme start minus the lead time. For example, a 20:00
     * start with a 15-minute lead notifies at 19:45, and the reminder is refused when that moment
     * has already passed.
     */
    private fun saveReminder(
        stream: LiveStream,
        programme: EpgEntry,
        leadMinutes: Int,
        autoZap: Boolean = false
    ) {
        val notifyAtSec = programme.startTimestamp - leadMinutes * 60L
        val nowSec = System.currentTimeMillis() / 1000L
        if (notifyAtSec <= nowSec) {
            Toast.makeText(requireContext(), "That reminder time has already passed", Toast.LENGTH_LONG).show()
            return
        }

        val reminder = EpgReminder(
            id = "${stream.streamId}_${programme.startTimestamp}_${leadMinutes}_${if (autoZap) "zap" else "reminder"}",
            streamId = stream.streamId,
            channelName = stream.name,
            programTitle = programme.decodedTitle().ifBlank { "Programme" },
            programDescription = programme.decodedDescription(),
            programStartTimestamp = programme.startTimestamp,
            programStopTimestamp = programme.stopTimestamp,
            remindAtTimestamp = notifyAtSec,
            minutesBefore = leadMinutes,
            autoZap = autoZap,
            channelIcon = stream.streamIcon,
            categoryId = stream.categoryId,
            directSource = stream.directSource
        )

        // Saving runs on the view lifecycle scope, and the confirmation toast appears once the
        // save returns.
        viewLifecycleOwner.lifecycleScope.launch {
            reminderRepository.saveReminder(reminder)
            val whenText = if (leadMinutes == 0) "at start time" else "$leadMinutes minutes before"
            val modeText = if (autoZap) "Auto-zap set" else "Reminder set"
            Toast.makeText(
                requireContext(),
                "$modeText $whenText",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // List adapter for the reminder picker, styled like the programme actions.
    private fun epgActionAdapter(items: List<String>): ArrayAdapter<String> {
        val context = requireContext()
        // Uses the platform's one-line list item, recoloured and padded on each getView call so
        // reused views keep the same style.
        return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.apply {
                    setTextColor(ContextCompat.getColor(context, ResourceIds.ColorIds.textPrimary))
                    setPadding(dp(18), dp(14), dp(18), dp(14))
                }
                return view
            }
        }
    }

    // Dialog background, list styling and D-pad focus for the action dialogs.
    private fun styleEpgActionDialog(dialog: AlertDialog) {
        // The list view exists only for list dialogs such as the reminder picker, so the list
        // styling is skipped for dialogs built with setView.
        dialog.window?.setBackgroundDrawableResource(ResourceIds.DrawableIds.dialogWindowBackground)

        dialog.listView?.apply {
            setBackgroundColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.dialogBackground))
            setDivider(null)
            choiceMode = ListView.CHOICE_MODE_NONE
            isFocusable = true
            isFocusableInTouchMode = true
            post { requestFocus() }
        }

        // Every button that exists gets the accent colour and is made focusable, so D-pad users
        // can reach Close or Cancel.
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
        ).forEach { which ->
            dialog.getButton(which)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.accent))
                isFocusable = true
                isFocusableInTouchMode = true
            }
        }
    }

    private fun showSearchScopeDialog() {
        // Without loaded categories there is nothing to choose, and a toast explains this.
        val categories = currentCategories
        if (categories.isEmpty()) {
            Toast.makeText(requireContext(), "Load categories first, then choose search scope", Toast.LENGTH_LONG).show()
            return
        }

        val selected = getSelectedSearchCategoryIds().toMutableSet()
        val labels = categories.map { it.categoryName.ifBlank { "Category ${it.categoryId}" } }.toTypedArray()
        // The checked array is shared with the checkbox listeners, and Apply reads it, so ticks
        // made in the dialog reach the saved scope.
        val checked = categories.map { selected.contains(it.categoryId) }.toBooleanArray()
        val (scrollView, checkBoxes) = createFocusableScopeCheckList(labels, checked)

        val dialog = AlertDialog.Builder(requireContext(), ResourceIds.StyleIds.dialogTheme)
            .setTitle("EPG search categories")
            .setView(scrollView)
            .setPositiveButton("Apply") { _, _ ->
                selected.clear()
                // Apply rebuilds the selection from scratch, so unticked categories are removed
                // from the scope.
                categories.forEachIndexed { index, category ->
                    if (checked.getOrNull(index) == true) selected.add(category.categoryId)
                }
                saveSelectedSearchCategoryIds(selected)
                restartFullSearchIfNeeded()
            }
            .setNegativeButton("Cancel", null)
            .setNeutralButton("All categories") { _, _ ->
                saveSelectedSearchCategoryIds(emptySet())
                // "All categories" saves an empty scope and restarts any active search.
                restartFullSearchIfNeeded()
            }
            .create()

        dialog.setOnShowListener {
            styleSearchScopeDialogButtons(dialog)
            installSearchScopeDialogNavigation(dialog, checkBoxes)
            // Focus goes to the first ticked category, or to the first row when none are ticked;
            // requesting it from a post waits until the views are laid out.
            checkBoxes
                .getOrNull(checked.indexOfFirst { it }.takeIf { it >= 0 } ?: 0)
                ?.post {
                    checkBoxes
                        .getOrNull(checked.indexOfFirst { it }.takeIf { it >= 0 } ?: 0)
                        ?.requestFocus()
                }
        }
        dialog.show()
    }

    /**
     * Wires D-pad moves in the scope dialog. Right from any row goes to Apply; Apply goes left to
     * Cancel and right to All; Cancel goes left to the first row and right to Apply; All goes left
     * to Cancel and right to Apply, with fallbacks when a button is missing.
     */
    private fun installSearchScopeDialogNavigation(
        dialog: AlertDialog,
        rows: List<View>
    ) {
        val apply = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val all = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        val firstRow = rows.firstOrNull()

        rows.forEach { row ->
            row.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return@setOnKeyListener false
                (apply ?: cancel)?.requestFocus()
                true
            }
        }

        apply?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    (cancel ?: all ?: firstRow)?.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    (all ?: cancel)?.requestFocus()
                    true
                }
                else -> false
            }
        }

        cancel?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    firstRow?.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    (apply ?: all)?.requestFocus()
                    true
                }
                else -> false
            }
        }

        all?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    (cancel ?: firstRow)?.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    (apply ?: cancel)?.requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Each button gets its own mutated copy of the background drawable, so a focus or press state
     * on one button does not change the others.
     */
    private fun styleSearchScopeDialogButtons(dialog: AlertDialog) {
        val seedBackground = ContextCompat.getDrawable(
            requireContext(),
            ResourceIds.DrawableIds.scopeButtonBackground
        )
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
        ).forEach { which ->
            dialog.getButton(which)?.apply {
                isFocusable = true
                isFocusableInTouchMode = false
                background = seedBackground?.constantState?.newDrawable()?.mutate() ?: seedBackground
                setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.dialogButtonText))
            }
        }
    }

    /**
     * Returns the scrolling list together with its checkboxes in label order, so callers can focus
     * a row by the same index as labels and checked.
     */
    private fun createFocusableScopeCheckList(
        labels: Array<String>,
        checked: BooleanArray
    ): Pair<ScrollView, List<CheckBox>> {
        val checkBoxes = mutableListOf<CheckBox>()
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }

        labels.forEachIndexed { index, label ->
            val box = CheckBox(requireContext()).apply {
                text = label
                textSize = 18f
                isChecked = checked[index]
                setTextColor(ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.textPrimary))
                setPadding(dp(20), dp(12), dp(20), dp(12))
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
                background = ContextCompat.getDrawable(
                    requireContext(),
                    ResourceIds.DrawableIds.scopeCheckBackground
                )
                buttonTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.accent)
                )
                // Writes each toggle straight into the caller's checked array at the same index.
                setOnCheckedChangeListener { _, isCurrentlyChecked ->
                    checked[index] = isCurrentlyChecked
                }
            }
            checkBoxes += box
            root.addView(
                box,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(6) }
            )
        }

        val scrollView = ScrollView(requireContext()).apply { addView(root) }
        return scrollView to checkBoxes
    }

    /**
     * Queues a full-guide load for the category's channels one at a time. It does nothing while
     * searching, after a category change, or for an empty list, and with force = false it skips
     * channels whose cache already covers the selected day.
     */
    private fun startPerChannelCategoryEpgLoad(
        categoryId: String,
        categoryName: String,
        streams: List<LiveStream>,
        force: Boolean
    ) {
        if (_binding == null || !isAdded) return
        if (currentSearchQuery.isNotBlank()) return
        if (selectedCategoryId != categoryId) return
        if (streams.isEmpty()) return

        // A newer run replaces an older one, so two loops never queue the same category at once.
        categoryPerChannelLoadJob?.cancel()
        categoryPerChannelInProgress = false

        binding.progressBar.isVisible = false
        binding.fifthButton.isVisible = true

        val orderedStreams = orderedCategoryStreamsForEpg(streams)
        // The map is read once here, so the targets are fixed when the run starts; guide data
        // arriving later does not shorten the list.
        val epgMap = viewModel.epgData.value

        // Channels without cached EPG, or whose cache does not cover the selected day.
        val fullGuideTargets = orderedStreams.filter { stream ->
            stream.streamId > 0 && (
                force ||
                    !epgMap.containsKey(stream.streamId) ||
                    needsMoreGuideForSelectedWindow(epgMap[stream.streamId]?.epgListings.orEmpty())
                )
        }

        // When every channel is already covered, the run ends at once with a status message.
        if (fullGuideTargets.isEmpty()) {
            categoryPerChannelInProgress = false
            binding.fifthButton.isVisible = false
            binding.subtitleText.text = "Category $categoryName: EPG already loaded from cache for this category · no full XMLTV download"
            updateEpgRows()
            return
        }

        // The progress fields are set inside the job, after the previous job was cancelled, so its
        // status does not overwrite them.
        categoryPerChannelLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            categoryPerChannelInProgress = true
            categoryPerChannelName = categoryName
            categoryPerChannelQueued = 0
            categoryPerChannelTotal = fullGuideTargets.size
            updateEpgRows()

            // One channel at a time, with a longer pause after each burst.
            for ((index, stream) in fullGuideTargets.withIndex()) {
                // Ends quietly if the view is gone or another category has been selected.
                if (_binding == null || selectedCategoryId != categoryId) return@launch
                // Marks the channel as requested so visible-row passes do not ask for it again.
                quickCategoryEpgRequested.add(stream.streamId)
                viewModel.loadFullGuideEpgForChannel(
                    streamId = stream.streamId,
                    streamName = stream.name,
                    priority = force,
                    terminalLogging = false
                )
                // Every fourth queued channel re-renders the status; with 10 targets this happens
                // after channels 4 and 8.
                categoryPerChannelQueued = index + 1
                if (categoryPerChannelQueued % CATEGORY_PER_CHANNEL_STATUS_EVERY == 0) {
                    updateEpgRows()
                }
                // Pauses 550 ms after each burst of four channels and 120 ms after the others.
                delay(
                    if (categoryPerChannelQueued % CATEGORY_PER_CHANNEL_BURST == 0) CATEGORY_PER_CHANNEL_BURST_DELAY_MS
                    else CATEGORY_PER_CHANNEL_ITEM_DELAY_MS
                )
            }

            // A view destroyed mid-loop leaves the final status unchanged.
            if (_binding == null) return@launch
            categoryPerChannelInProgress = false
            binding.fifthButton.isVisible = false
            updateEpgRows()
        }
    }

    /**
     * Requests full-guide EPG for up to three channels around the visible rows, debounced by time
     * and skipped while searching or during a full CACHE refresh. force bypasses the debounce, the
     * coverage test and the already-requested check.
     */
    private fun requestVisibleCategoryEpg(reason: String, force: Boolean = false) {
        val binding = _binding ?: return
        if (currentSearchQuery.isNotBlank() || currentStreams.isEmpty()) return
        if (cacheRefreshInProgress) return

        val now = System.currentTimeMillis()
        if (!force && now - lastVisibleEpgRequestAtMs < CATEGORY_VISIBLE_REQUEST_DEBOUNCE_MS) return
        lastVisibleEpgRequestAtMs = now

        // Rows that have EPG but do not cover the selected window are still
        // eligible for an automatic full-guide fill.
        val lm = binding.secondaryList.layoutManager as? LinearLayoutManager
        // Same window as in visiblePriorityStreamIds: the first visible row, falling back to 0.
        val firstVisible = (lm?.findFirstVisibleItemPosition() ?: 0).let { if (it == RecyclerView.NO_POSITION) 0 else it }
        val lastVisible = (lm?.findLastVisibleItemPosition() ?: (firstVisible + CATEGORY_AUTO_EPG_WINDOW - 1))
            .let { if (it == RecyclerView.NO_POSITION) firstVisible + CATEGORY_AUTO_EPG_WINDOW - 1 else it }
        val start = firstVisible.coerceAtLeast(0)
        // For example, visible rows 10 to 19 give the range 10 to 31, clipped to the last channel
        // index.
        val end = (lastVisible + CATEGORY_AUTO_EPG_BUFFER).coerceAtMost(currentStreams.lastIndex)
        if (start > end) return

        var requested = 0
        val epgMap = viewModel.epgData.value
        for (index in start..end) {
            val stream = currentStreams.getOrNull(index) ?: continue
            if (stream.streamId <= 0) continue
            // Channels whose cache already covers the selected day are skipped unless forced.
            if (!force && !needsMoreGuideForSelectedWindow(epgMap[stream.streamId]?.epgListings.orEmpty())) continue

            // Set.add returns false for an id already present, so a non-forced pass never asks
            // twice for a channel in this category.
            if (!force && !quickCategoryEpgRequested.add(stream.streamId)) continue
            // Forced passes request the channel again but still record it, keeping the requested
            // count accurate.
            if (force) quickCategoryEpgRequested.add(stream.streamId)
            viewModel.loadFullGuideEpgForChannel(
                streamId = stream.streamId,
                streamName = stream.name,
                priority = force,
                terminalLogging = true
            )
            requested++
            // A few rows per pass; the next scroll asks for more.
            if (requested >= CATEGORY_AUTO_EPG_BATCH) break
        }
        // The status line is rewritten only when at least one request was sent.
        if (requested > 0) {
            val categoryName = currentCategories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: "selected category"
            val modeText = if (force) "refreshing" else "prioritizing"
            binding.subtitleText.text = "Category $categoryName: $modeText $requested visible EPG row(s) · background still loading from first channel downward · requested ${quickCategoryEpgRequested.size}/${currentStreams.size} so far"
        }
    }

    /**
     * Rebuilds all rows from the in-memory EPG map. Browsing shows every channel with its
     * selected-day programmes; searching keeps only channels with matching programmes. It then
     * updates the title message and the status line.
     */
    internal fun updateEpgRows() {
        val allEpg = viewModel.epgData.value
        val query = currentSearchQuery.trim()
        // Search uses the scoped channels when they exist and the current category otherwise.
        val streamsForSearch = fullSearchStreams.ifEmpty { currentStreams }
        val searchMode = query.isNotBlank()

        val rows = if (!searchMode) {
            currentStreams.map { stream -> EpgRowItem(stream, guideProgramsFor(stream, allEpg[stream.streamId]?.epgListings.orEmpty())) }
        } else {
            streamsForSearch.mapNotNull { stream ->
                val programs = searchProgramsFor(stream, allEpg[stream.streamId]?.epgListings.orEmpty(), query)
                if (programs.isEmpty()) null else EpgRowItem(stream, programs)
            }
        }
        epgAdapter.submitList(rows)

        // A channel counts as cached when the map has an entry for it, even when that entry has no
        // listings.
        val cachedChannels = streamsForSearch.count { stream ->
            allEpg.containsKey(stream.streamId)
        }
        val scopeChannels = streamsForSearch.size
        val cacheIncomplete = searchMode && scopeChannels > 0 && cachedChannels < scopeChannels
        val scopeLabel = searchScopeLabel()

        // While the spinner is showing, the title message is left as it is.
        if (!binding.progressBar.isShown) {
            // The title appears when browsing with no channels, or when a search returns no rows.
            binding.titleText.isVisible = (!searchMode && currentStreams.isEmpty()) || (searchMode && rows.isEmpty() && scopeChannels > 0) || (searchMode && rows.isEmpty() && scopeChannels == 0)
            // Messages are chosen in order: browsing, an empty selected scope, nothing cached,
            // then no matches.
            binding.titleText.text = when {
                !searchMode -> "No channels in this category"
                scopeChannels == 0 && hasSelectedSearchScope() -> "No channels match the selected EPG search scope. Press SCOPE to change categories."
                cachedChannels == 0 -> "No cached EPG yet. Choose SCOPE, press CACHE, then search again."
                else -> "No cached EPG results for \"$query\". Try another word or refresh scoped cache."
            }
        }

        binding.subtitleText.text = if (searchMode) {
            val totalPrograms = rows.sumOf { it.programs.size }
            val cachedText = if (scopeChannels > 0) "$cachedChannels/$scopeChannels" else "0/0"
            val cacheStatus = when {
                cacheRefreshInProgress -> "refreshing cache $cacheRefreshDone/$cacheRefreshTotal"
                scopeChannels == 0 -> "loading channel list"
                cacheIncomplete -> "cache has $cachedText channels"
                else -> "cache ready"
            }
            "Cache search for \"$query\": $totalPrograms result(s) · $cachedText cached channels · $cacheStatus · $scopeLabel"
        } else {
            val totalWithEpg = rows.count { it.programs.isNotEmpty() }
            // A full CACHE refresh takes precedence in the status, then the per-channel category
            // load, then the plain guide hint.
            if (cacheRefreshInProgress) {
                "EPG loading for $cacheRefreshTargetLabel: matching $cacheRefreshDone/$cacheRefreshTotal · loaded $totalWithEpg/${currentStreams.size} visible channels · Press STOP to keep found channels"
            } else if (categoryPerChannelInProgress) {
                "Category $categoryPerChannelName: queued EPG $categoryPerChannelQueued/$categoryPerChannelTotal channels · showing $totalWithEpg/${currentStreams.size} · no full XMLTV download · STOP to stop"
            } else {
                "Guide: RIGHT on Later shows more programmes · OK opens actions · EPG loaded for $totalWithEpg/${currentStreams.size} channels"
            }
        }
    }

    private fun searchScopeLabel(): String {
        val selectedIds = getSelectedSearchCategoryIds()
        // Examples: no ids gives "all categories", one id gives "1 selected category", three ids
        // give "3 selected categories".
        return if (selectedIds.isEmpty()) "all categories" else "${selectedIds.size} selected categor${if (selectedIds.size == 1) "y" else "ies"}"
    }

    private fun hasSelectedSearchScope(): Boolean = getSelectedSearchCategoryIds().isNotEmpty()

    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(12) is 24 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun maybeRequestNotificationPermission() {
        // Applies only on API 33 and later; the reminder is saved whether or not the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2201)
            }
        }
    }

    internal fun setCacheRefreshDebugStatus(message: String) {
        // Posts to the main thread and does nothing once the refresh has ended, so a late message
        // cannot overwrite the final status.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            runCatching {
                val safeBinding = _binding ?: return@launch
                if (!cacheRefreshInProgress) return@launch
                safeBinding.subtitleText.text = "EPG loading for $cacheRefreshTargetLabel: $message · Press STOP to keep found channels"
            }.onFailure { t ->
                CrashLogger.logException(requireContext().applicationContext, "EPG debug status update failed", t)
            }
        }
    }

    internal fun setCacheRefreshProgressStatus(done: Int, total: Int, matchedChannels: Int) {
        // The counters are stored at once on the caller's thread, so a STOP or cancellation status
        // shows the latest numbers even when the UI update never runs.
        cacheRefreshDone = done
        cacheRefreshTotal = total
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            runCatching {
                val safeBinding = _binding ?: return@launch
                if (!cacheRefreshInProgress) return@launch
                safeBinding.subtitleText.text = "EPG loading for $cacheRefreshTargetLabel: matching $done/$total channels · matched $matchedChannels · Press STOP to keep found channels"
            }.onFailure { t ->
                CrashLogger.logException(requireContext().applicationContext, "EPG progress status update failed", t)
            }
        }
    }

    /**
     * Shows download statistics after a successful full XMLTV refresh, with missing channels
     * clamped at zero and at most 12 unmatched names listed.
     */
    private fun showFullXmltvCacheDiagnostics(report: FullXmltvCacheReport) {
        if (!isAdded) return
        val missing = (report.total - report.matched).coerceAtLeast(0)
        val message = buildString {
            appendLine("Downloaded OK: HTTP ${report.httpCode}")
            appendLine("Variant: ${report.variant}")
            appendLine("Size: ${report.sizeLabel()}")
            appendLine("XMLTV channels: ${report.channels}")
            appendLine("Programmes parsed: ${report.programmes}")
            appendLine("Matched/cache saved: ${report.cacheSaved}/${report.total}")
            appendLine("Unmatched in this scope: $missing")
            if (report.unmatchedSamples.isNotEmpty()) {
                appendLine()
                appendLine("Unmatched sample:")
                report.unmatchedSamples.take(12).forEach { name ->
                    appendLine("• $name")
                }
            }
            appendLine()
            append("This means the full XMLTV download worked. Any missing rows are now a channel-ID/name matching issue or channels with no programmes in the XMLTV file.")
        }
        // Building the dialog is wrapped in runCatching, so a failure to show it is logged instead
        // of being thrown.
        runCatching {
            AlertDialog.Builder(requireContext(), ResourceIds.StyleIds.dialogTheme)
                .setTitle("EPG cache diagnostics")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }.onFailure { t ->
            CrashLogger.logException(requireContext().applicationContext, "EPG diagnostics dialog failed", t)
        }
    }
}
