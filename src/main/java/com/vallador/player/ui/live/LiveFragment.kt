/*
 * Drives the Live TV screen: observeData's collectors feed categories, stream state, channels and
 * EPG into the adapters through this package's updater classes, and a category click passes the
 * parental gate, records the category and filters the view model's channels. A channel click
 * starts a preview with the shared ExoPlayer or LibVLC, chosen by a preference read in a
 * coroutine; previewEngine, previewUrl and previewZapId remember that session so stopPreview,
 * onResume and the player listener address the same engine. Members that the package's action and
 * updater classes use are internal; work posted to the view rechecks _binding, since it can run
 * after onDestroyView.
 */
package com.vallador.player.ui.live

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.binding.PlayerBinding

import com.vallador.player.R
import com.vallador.player.XStreamApp
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.catchup.CatchupEpgFragment
import com.vallador.player.ui.parental.ParentalGate
import com.vallador.player.ui.player.LibVLCPlayerHolder
import com.vallador.player.ui.player.PlayerActivity
import com.vallador.player.ui.player.SharedPlayerHolder
import com.vallador.player.utils.setupLongPressTouch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Live TV: categories (Recently Watched, Favourites, then the provider's, minus hidden ones, in the
 * saved order), the channels of the chosen category with their current programme, and a preview
 * pane that plays the clicked channel. Clicking the previewed channel again hands the running
 * session to PlayerActivity. The collectors and callbacks are the other classes of this package.
 */
class LiveFragment : Fragment() {

    /**
     * Set in onCreateView and cleared last in onDestroyView; code that may run late reads this
     * nullable field instead of binding, which would throw.
     */
    internal var _binding: PlayerBinding? = null
    /** Valid only between onCreateView and onDestroyView; callbacks check _binding first. */
    internal val binding get() = _binding!!
    /**
     * Activity-scoped, so the last category, the saved channel rows per category and the EPG data
     * outlive this view and are found again when Live is recreated.
     */
    internal val viewModel: HomeViewModel by activityViewModels()
    private val prefs get() = XStreamApp.instance.preferencesRepository

    /**
     * Created in setupAdapters during onViewCreated; epgProgressRunnable and the updaters read
     * them, and a lateinit read before that throws.
     */
    internal lateinit var categoryAdapter: CategoryAdapter
    internal lateinit var channelAdapter: ChannelAdapter

    /**
     * Main-looper handler for both the EPG tick and the overlay auto-hide, so onDestroyView
     * removes both runnables from it.
     */
    internal val epgProgressHandler = Handler(Looper.getMainLooper())
    /** Advances the rows' current programme and progress, every 30 s while EPG is shown. */
    internal val epgProgressRunnable: Runnable = object : Runnable {
        override fun run() {
            channelAdapter.refreshEpgProgress()
            // Reposts itself, so once started it repeats until onDestroyView removes it.
            epgProgressHandler.postDelayed(this, 30_000L)
        }
    }
    /**
     * Posted by showLiveFullscreenOverlay with autoHide; the ?. call leaves the view alone if it
     * is already gone.
     */
    private val hideOverlayRunnable = Runnable {
        fullscreenOverlayVisible = false
        _binding?.frameLayout2?.isVisible = false
    }

    /** Channel shown in the info pane, -1 for none. */
    internal var previewInfoStreamId = -1
    /** Channel playing in the preview pane, -1 for none. */
    internal var previewingStreamId = -1
    /**
     * Set in startPreview and cleared in stopPreview along with previewingStreamId.
     */
    internal var currentPreviewChannel: LiveStream? = null
    /** True while PlayerActivity holds the preview session. */
    internal var isPreviewFullscreen = false
    /**
     * True from showLiveFullscreenOverlay until hideOverlayRunnable runs.
     */
    internal var fullscreenOverlayVisible = false
    /**
     * Saved channel row for the last category when the view was created, or -1 when none was
     * saved.
     */
    internal var pendingChannelRestorePos = -1
    internal var pendingFocusChannelsForCategoryId: String? = null
    /**
     * Both are reset in onViewCreated, so a recreated view starts as not loaded.
     */
    internal var channelsLoaded = false
    internal var categoriesLoaded = false

    /**
     * Empty while nothing is previewing; onChannelClick uses it with previewingStreamId to spot a
     * click on the playing channel.
     */
    private var previewUrl = ""
    /**
     * Engine of the current preview, set inside startPreview's coroutine: "exo" means ExoPlayer
     * and any other value LibVLC.
     */
    private var previewEngine = ""
    /**
     * Zap id returned by SharedPlayerHolder.play for this fragment's latest ExoPlayer preview.
     */
    private var previewZapId = -1

    /**
     * Formats epoch seconds times 1000 as 24-hour HH:mm in the EPG display zone, not the device
     * zone; a start of 3600 shows 01:00 when that zone is UTC.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }

    // The shared ExoPlayer reports for whichever zap is current; older zaps are ignored.
    private val previewListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // READY only hides the spinner and placeholder; the _binding check covers events
            // reaching the listener after the view is gone.
            if (playbackState == Player.STATE_READY && SharedPlayerHolder.isCurrentZap(previewZapId) && _binding != null) {
                binding.progressBar3.isVisible = false
                binding.linearLayout5.isVisible = false
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (SharedPlayerHolder.isCurrentZap(previewZapId)) PreviewFailureAction(previewUrl, this@LiveFragment)()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = PlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoriesLoaded = false
        channelsLoaded = false
        // Back on Live: the channel row saved for the last category is restored once it arrives.
        pendingChannelRestorePos = viewModel.liveLastCategoryId?.let { viewModel.liveChannelPositionMap[it] } ?: -1
        // Adapters come first because observeData's collectors write into them; the category load
        // is requested last, once the collectors are launched.
        setupAdapters()
        setupSideNav()
        observeData()
        viewModel.loadLiveCategories()
    }

    override fun onResume() {
        super.onResume()
        // openFullscreen set the flag; clearing it here makes only the first resume after
        // fullscreen reattach the player.
        if (isPreviewFullscreen && _binding != null) {
            isPreviewFullscreen = false
            // PlayerActivity leaves a shared live session playing, detached: it comes back to the pane.
            if (previewEngine == "exo") SharedPlayerHolder.attach(binding.playerView)
            else LibVLCPlayerHolder.attach(binding.surfaceView)
            // The category row is captured now; the focus is posted to run after the pending
            // layout and is skipped if the view is destroyed meanwhile.
            val restoreFocus = FocusRestoreAction(this, categoryAdapter.getSelectedPosition())
            binding.root.post { if (_binding != null) restoreFocus() }
        }
    }

    override fun onDestroyView() {
        // Both runnables and the preview are stopped before the view goes, so no timer or player
        // keeps working for it; _binding is cleared after super.
        epgProgressHandler.removeCallbacks(epgProgressRunnable)
        epgProgressHandler.removeCallbacks(hideOverlayRunnable)
        stopPreview()
        super.onDestroyView()
        _binding = null
    }

    // ── Lists ────────────────────────────────────────────────────────────

    private fun setupAdapters() {
        categoryAdapter = CategoryAdapter(::openCategoryWithParentalGate, ::showCategoryReorder)
        // Focus only updates the saved row and info pane, while playback waits for a click;
        // onEpgLoad passes the channel's name from the current list, or null once that id is no
        // longer listed.
        channelAdapter = ChannelAdapter(
            onChannelClick = ::onChannelClick,
            onEpgLoad = { streamId ->
                viewModel.loadEpgForChannel(streamId, channelAdapter.currentList.firstOrNull { it.streamId == streamId }?.name)
            },
            onChannelFocus = { channel ->
                saveChannelPosition(channel)
                showPreviewInfo(channel)
            },
            onChannelLongClick = ::showChannelActions,
            onFavouriteClick = ::toggleFavourite
        )
        binding.recyclerView1.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = categoryAdapter
        }
        binding.recyclerView2.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = channelAdapter
        }
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel.loadLiveCategories(true)
            viewModel.loadAllLiveStreams(true)
        }
    }

    private fun observeData() {
        // View-lifecycle scope: the collectors below end with this view, and observeData launches
        // new ones for the next view.
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch {
            // Any change to categories, history, favourites, lock keys or saved order rebuilds the
            // category list; collectLatest cancels an unfinished update when a newer value comes.
            combine(
                viewModel.liveCategories,
                viewModel.recentHistory,
                viewModel.allFavourites,
                viewModel.parentalLockKeys,
                prefs.liveCategoryOrder,
                LiveCategoryCombiner()
            ).collectLatest(LiveCategoryUpdater(this@LiveFragment))
        }
        scope.launch { viewModel.liveStreams.collectLatest(LiveStreamsStateUpdater(this@LiveFragment)) }
        scope.launch { viewModel.filteredLiveStreams.collectLatest(LiveChannelUpdater(this@LiveFragment)) }
        scope.launch { viewModel.epgData.collectLatest(LiveEpgUpdater(this@LiveFragment)) }
        scope.launch { viewModel.favouriteIds.collectLatest { updateFavouriteIds(it) } }
    }

    /** Saved order first (by rank), categories it does not name after them, ties in list order. */
    internal fun applyLiveCategoryOrder(categories: List<Category>, order: List<String>): List<Category> {
        // Maps each id to its place in the saved order; associate keeps the last pair, so [a, b,
        // a] gives a to 2 and b to 1.
        val rank = order.withIndex().associate { it.value to it.index }
        // withIndex keeps each category's input index for IndexTieBreakComparator to fall back on.
        return categories.withIndex()
            .sortedWith(IndexTieBreakComparator(CategoryRankComparator(rank)))
            .map { it.value }
    }

    private fun openCategoryWithParentalGate(category: Category) {
        // Gating is decided with the view model's current lock keys for the "live" section.
        if (ParentalControlRepository.shouldGateCategory("live", category, viewModel.parentalLockKeys.value)) {
            with(ParentalGate) {
                // Here the category is opened only through the action handed to requireUnlocked.
                requireUnlocked(
                    "Parental PIN",
                    "Enter PIN to open ${category.categoryName}",
                    LiveCategoryUnlockedAction { selectCategory(category) }
                )
            }
        } else {
            selectCategory(category)
        }
    }

    private fun selectCategory(category: Category) {
        viewModel.liveLastCategoryId = category.categoryId
        // A category missing from the adapter list gives -1 from indexOfFirst, stored as 0.
        viewModel.liveLastCategoryPosition =
            categoryAdapter.currentList.indexOfFirst { it.categoryId == category.categoryId }.coerceAtLeast(0)
        categoryAdapter.setSelected(category.categoryId)
        // LiveChannelUpdater moves focus to this category's saved channel row once its list arrives.
        pendingFocusChannelsForCategoryId = category.categoryId
        viewModel.filterLiveByCategory(category.categoryId)
        viewModel.loadAllLiveStreams()
    }

    private fun saveChannelPosition(channel: LiveStream) {
        // Nothing is saved before a category has been chosen.
        val categoryId = viewModel.liveLastCategoryId ?: return
        val position = channelAdapter.currentList.indexOfFirst { it.streamId == channel.streamId }
        // A channel no longer in the current list gives -1 and keeps the old entry.
        if (position >= 0) viewModel.liveChannelPositionMap[categoryId] = position
    }

    internal fun updateLiveEmptyState(channels: List<LiveStream>) {
        // Before the channels are loaded an empty list says nothing.
        binding.textView3.text = "No live channels found"
        binding.textView3.isVisible = channels.isEmpty() && viewModel.liveStreams.value.data != null
    }

    internal fun focusChannel(position: Int) = focusRow(binding.recyclerView2, position)

    internal fun focusCategory(position: Int) = focusRow(binding.recyclerView1, position)

    private fun focusRow(list: RecyclerView, position: Int) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (_binding == null || position < 0) return
        list.scrollToPosition(position)
        // The row has a view only after the scroll is laid out.
        list.post {
            // A row still without a view holder after the scroll gets no focus.
            if (_binding != null) list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
        }
    }

    // ── Preview ──────────────────────────────────────────────────────────

    private fun onChannelClick(channel: LiveStream) {
        saveChannelPosition(channel)
        // previewUrl is set at the start of startPreview, so a second click on the same channel
        // goes fullscreen even while it is still buffering.
        if (channel.streamId == previewingStreamId && previewUrl.isNotEmpty()) openFullscreen(channel)
        else startPreview(channel)
    }

    /** Plays [channel] in the pane with the live engine setting: "exo" ExoPlayer, else LibVLC. */
    internal fun startPreview(channel: LiveStream) {
        // Without a view model URL or a non-blank direct source the click does nothing, and the
        // running preview keeps playing.
        val url = viewModel.getLiveStreamUrl(channel.streamId)
            ?: channel.directSource.takeIf { it.isNotBlank() } ?: return
        // Stops the old session with the old previewEngine before the fields are overwritten.
        stopPreview()
        previewingStreamId = channel.streamId
        currentPreviewChannel = channel
        previewUrl = url
        showPreviewInfo(channel)
        updateLiveFullscreenOverlay(channel)
        viewModel.addToHistory(channel.streamId, channel.name, channel.streamIcon, "live", channel.categoryId)
        binding.progressBar3.isVisible = true
        binding.linearLayout5.isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            // A failing preference read falls back to "auto", which is not "exo" and so plays in
            // LibVLC.
            val engine = runCatching { prefs.getLivePlayerEngine() }.getOrDefault("auto")
            // The suspension may outlast the view or a newer click; either way this start is
            // dropped.
            if (_binding == null || previewingStreamId != channel.streamId) return@launch
            previewEngine = engine
            // A URL that failed in the last minutes is not tried again.
            if (SharedPlayerHolder.isRecentlyFailed(url)) {
                PreviewFailureAction(url, this@LiveFragment)()
                return@launch
            }
            if (engine == "exo") {
                binding.surfaceView.visibility = View.INVISIBLE
                binding.playerView.isVisible = true
                SharedPlayerHolder.attach(binding.playerView)
                // The listener is added before play, and play's zap id is what previewListener
                // checks.
                SharedPlayerHolder.addListener(previewListener)
                previewZapId = SharedPlayerHolder.play(requireContext(), url, channel.name, isLive = true).zapId
            } else {
                // The surface must be visible to be created; it shows once video is out.
                binding.playerView.isVisible = false
                binding.surfaceView.visibility = View.VISIBLE
                LibVLCPlayerHolder.play(
                    requireContext(), url, binding.surfaceView,
                    onVideoReady = PreviewVisibleAction(this@LiveFragment, channel),
                    onError = PreviewFailureAction(url, this@LiveFragment)
                )
            }
        }
    }

    private fun stopPreview() {
        // The listener is removed even when nothing is previewing, so stopPreview can run more
        // than once.
        SharedPlayerHolder.removeListener(previewListener)
        // Only an active preview releases an engine, chosen by the current previewEngine.
        if (previewingStreamId != -1) {
            if (previewEngine == "exo") {
                SharedPlayerHolder.pauseAndStop()
                SharedPlayerHolder.detach()
            } else {
                LibVLCPlayerHolder.stop()
            }
        }
        previewingStreamId = -1
        currentPreviewChannel = null
        previewUrl = ""
    }

    /** Hands the running preview to PlayerActivity, which attaches it without reloading. */
    private fun openFullscreen(channel: LiveStream) {
        // onResume checks this flag to reattach the session to the pane on return.
        isPreviewFullscreen = true
        PlayerActivity.startShared(requireContext(), channel.name, previewUrl, channel.streamId, "live", channel.streamIcon)
    }

    private fun showPreviewInfo(channel: LiveStream) {
        if (_binding == null) return
        // Recorded so the clear-cache action knows whether the pane shows that channel.
        previewInfoStreamId = channel.streamId
        binding.textView10.text = channel.name
        // Cached EPG fills the pane at once; otherwise the old rows are blanked and a priority
        // load is requested for this channel.
        if (viewModel.epgData.value.containsKey(channel.streamId)) {
            updatePreviewEpg(channel.streamId)
        } else {
            clearPreviewEpgRows()
            viewModel.loadEpgForChannel(channel.streamId, channel.name, priority = true)
        }
    }

    /**
     * Five (time, title) pairs; listings past the fifth are not shown.
     */
    private fun previewRows() = listOf(
        binding.textView14 to binding.textView15, binding.textView16 to binding.textView17,
        binding.textView18 to binding.textView19, binding.textView20 to binding.textView21,
        binding.textView22 to binding.textView23
    )

    /** Info pane: the current programme with its description, then what follows, by start time. */
    internal fun updatePreviewEpg(streamId: Int) {
        if (_binding == null) return
        // Seconds, to match the EPG timestamps; programmes that have ended are dropped.
        val now = System.currentTimeMillis() / 1000L
        val listings = viewModel.epgData.value[streamId]?.epgListings.orEmpty()
            .filter { it.stopTimestamp > now }
            .sortedWith(PreviewEpgComparator())
        // With now 1000, an entry 900–1100 is current and 1100–1200 is not; when none has started
        // the current fields are blank.
        val current = listings.firstOrNull { it.startTimestamp <= now }
        binding.textView11.text = current?.decodedTitle().orEmpty()
        binding.textView12.text = current?.let { timeRange(it) }.orEmpty()
        binding.textView13.text = current?.decodedDescription().orEmpty()
        // Rows follow the sorted listings from index 0, so with two listings rows three to five
        // are blanked.
        previewRows().forEachIndexed { index, (time, title) ->
            val entry = listings.getOrNull(index)
            time.text = entry?.let { timeFormat.format(Date(it.startTimestamp * 1000L)) }.orEmpty()
            title.text = entry?.decodedTitle().orEmpty()
        }
    }

    internal fun clearPreviewEpgRows() {
        if (_binding == null) return
        listOf(binding.textView11, binding.textView12, binding.textView13).forEach { it.text = "" }
        previewRows().forEach { (time, title) -> time.text = ""; title.text = "" }
    }

    /** Overlay on the preview: channel, now and next. */
    internal fun updateLiveFullscreenOverlay(channel: LiveStream) {
        if (_binding == null) return
        val now = System.currentTimeMillis() / 1000L
        val upcoming = viewModel.epgData.value[channel.streamId]?.epgListings.orEmpty()
            .filter { it.stopTimestamp > now }
            .sortedWith(FullscreenOverlayEpgComparator())
        // With now 1000 and entries 900–1100 and 1100–1200, Now is the first and Next the second;
        // a missing one leaves its line blank.
        val current = upcoming.firstOrNull { it.startTimestamp <= now }
        val next = upcoming.firstOrNull { it.startTimestamp > now }
        binding.textView6.text = channel.name
        binding.textView7.text = current?.let { "Now: ${it.decodedTitle()}" }.orEmpty()
        binding.textView8.text = current?.let { timeRange(it) }.orEmpty()
        binding.textView9.text = next?.let { "Next: ${timeFormat.format(Date(it.startTimestamp * 1000L))} ${it.decodedTitle()}" }.orEmpty()
    }

    internal fun showLiveFullscreenOverlay(autoHide: Boolean) {
        if (_binding == null) return
        // Cancels an earlier auto-hide so its 5 s timer cannot hide this showing early.
        epgProgressHandler.removeCallbacks(hideOverlayRunnable)
        binding.frameLayout2.isVisible = true
        fullscreenOverlayVisible = true
        // Without autoHide, nothing here schedules a hide.
        if (autoHide) epgProgressHandler.postDelayed(hideOverlayRunnable, 5_000L)
    }

    /**
     * Start 3600 and stop 7200 give "01:00 – 02:00" when the display zone is UTC.
     */
    private fun timeRange(entry: EpgEntry) =
        "${timeFormat.format(Date(entry.startTimestamp * 1000L))} – ${timeFormat.format(Date(entry.stopTimestamp * 1000L))}"

    // ── Actions ──────────────────────────────────────────────────────────

    private fun toggleFavourite(channel: LiveStream) {
        viewModel.toggleFavourite(channel.streamId, channel.name, channel.streamIcon, "live", channel.categoryId)
    }

    private fun showChannelActions(channel: LiveStream) {
        // Number of cached listings for the dialogs; 0 when none are cached.
        val cachedRows = viewModel.epgData.value[channel.streamId]?.epgListings?.size ?: 0
        // One refresh action serves both the actions dialog and the info dialog.
        val refreshEpg = ChannelActionsRefreshEpgAction(this, channel)
        LiveChannelDialogs.showChannelActions(
            requireContext(), channel,
            isFavourite = channel.streamId in viewModel.favouriteIds.value,
            cachedEpgRows = cachedRows,
            onPlayPreview = { startPreview(channel) },
            onToggleFavourite = { toggleFavourite(channel) },
            onOpenCatchup = { openCatchup(channel) },
            onRefreshEpg = refreshEpg,
            onClearEpgCache = {
                viewModel.clearEpgForChannel(channel.streamId)
                if (previewInfoStreamId == channel.streamId) clearPreviewEpgRows()
            },
            onShowInfo = { LiveChannelDialogs.showChannelInfo(requireContext(), channel, cachedRows, refreshEpg) }
        )
    }

    private fun openCatchup(channel: LiveStream) {
        // Replaces the content container and adds a back-stack entry, so Back returns to Live.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.contentContainer,
                CatchupEpgFragment.newInstance(channel.streamId, channel.name, channel.streamIcon, channel.tvArchiveDuration)
            )
            .addToBackStack("catchup_epg")
            .commit()
    }

    /** Moves [category] within the list as shown; the order is saved and the list re-sorts. */
    private fun showCategoryReorder(category: Category) {
        // Ids in the order the adapter shows, which moveTo edits and saves as the full new order.
        val ids = categoryAdapter.currentList.map { it.categoryId }
        val index = ids.indexOf(category.categoryId)
        // A category not in the list opens no dialog.
        if (index < 0) return
        fun moveTo(target: Int) {
            // With ids [a, b, c, d] and b at index 1, moveTo(2) removes b and inserts it at 2,
            // giving [a, c, b, d]; moveTo(3) gives [a, c, d, b].
            val order = ids.toMutableList().apply { removeAt(index); add(target, category.categoryId) }
            // Only the preference is written; the list re-sorts when liveCategoryOrder emits into
            // observeData's combine.
            viewLifecycleOwner.lifecycleScope.launch { prefs.setLiveCategoryOrder(order) }
        }
        LiveChannelDialogs.showCategoryReorderActions(
            requireContext(), category, index, ids.size,
            onMoveToTop = { moveTo(0) },
            onMoveUp = { moveTo(index - 1) },
            onMoveDown = { moveTo(index + 1) },
            onMoveToBottom = { moveTo(ids.lastIndex) },
            onResetOrder = { viewLifecycleOwner.lifecycleScope.launch { prefs.clearLiveCategoryOrder() } }
        )
    }

    // ── Side navigation ──────────────────────────────────────────────────

    private fun setupSideNav() {
        // Outside a HomeFragment the items do nothing.
        val home = parentFragment as? HomeFragment
        val root = binding.root
        // Items missing from the layout are skipped, since findViewById returns null for them.
        mapOf(
            R.id.navLive to "live", R.id.navVod to "vod", R.id.navSeries to "series",
            R.id.navEpg to "epg", R.id.navCatchup to "catchup", R.id.navFavourites to "favs"
        ).forEach { (id, key) -> root.findViewById<View>(id)?.setOnClickListener { home?.openContent(key) } }
        root.findViewById<View>(R.id.navDashboard)?.setOnClickListener { home?.showDashboard() }
        listOf(R.id.navDashboard, R.id.navLive, R.id.navVod, R.id.navSeries, R.id.navEpg, R.id.navCatchup, R.id.navFavourites)
            .forEach { root.findViewById<View>(it)?.setupLongPressTouch() }
        // Tints the Live item to mark the current section; the as? casts skip children of another
        // type.
        root.findViewById<LinearLayout>(R.id.navLive)?.let { nav ->
            (nav.getChildAt(0) as? ImageView)?.setColorFilter(requireContext().getColor(R.color.colorAccent))
            (nav.getChildAt(1) as? TextView)?.setTextColor(requireContext().getColor(R.color.colorAccent))
        }
    }
}
