/*
 * The fragment shows the movie browser: a category sidebar headed by three virtual categories
 * (Continue Watching, Favourites, Latest Added) and a poster grid, both fed by flows from the
 * activity-scoped HomeViewModel. Sort chips, the search dialog and category clicks send their
 * changes to the view model and set a flag so the next list it emits scrolls the grid to the top.
 * The fragment keeps the whole filtered list and hands it to the adapter in pages of 60, adding a
 * page as scrolling nears the end. Categories that need a parental PIN are checked before they
 * open. In virtual categories, each stream's own category is checked before it opens or resumes.
 * The last clicked poster is remembered by id and position, so D-pad focus can be put back on the
 * grid after resuming, paging or losing focus.
 */
package com.vallador.player.ui.vod

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.binding.RefreshListBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.vallador.player.R
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.VodStream
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.HomeViewModel.Companion.WATCHED_MS
import com.vallador.player.ui.MediaSortMode
import com.vallador.player.ui.live.CategoryAdapter
import com.vallador.player.ui.parental.ParentalGate
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch

import kotlin.math.min

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class VodFragment : Fragment() {

    private var _binding: RefreshListBinding? = null
    /**
     * Throws while _binding is null, so it is valid only between onCreateView and onDestroyView;
     * the posted and async callbacks below check _binding before using it.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so the category filter, sort and search set here stay in the view
     * model after this view is destroyed and are shown again when it is recreated.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var vodAdapter:      VodAdapter

    /**
     * Null until the first category list arrives and observeData picks a default; it is also
     * compared against the three virtual category ids to decide gating and resume behaviour.
     */
    private var selectedCategoryId: String? = null
    /**
     * Set when the sort, search or category changes, and cleared only inside the submitList
     * callback in submitVodPagedList after it scrolls to position 0.
     */
    private var resetVodGridToTopOnNextList = false

    /**
     * The full list from filteredVodStreams; only its first currentVodVisibleCount items are in
     * the adapter, which stays between 0 and this list's size.
     */
    private var currentVodFullList: List<VodStream> = emptyList()
    private var currentVodVisibleCount = 0
    /**
     * Mirrors viewModel.vodSearchQuery through updateSearchChips; a non-blank value makes
     * selectVodCategory clear the search.
     */
    private var currentSearchQuery = ""
    /**
     * Set on each poster click, and -1 means none; restoreVodGridFocus looks for this id first and
     * only falls back to the saved position if the id is not in the current page.
     */
    private var lastFocusedVodId = -1
 private var lastFocusedVodPosition = -1
    /**
     * True while focus still has to land on a grid item; the child-attach listener keeps retrying
     * the restore until one succeeds.
     */
    private var pendingGridFocusRestore = false
    /** Kept with the fragment, so a recreated view shows the sort mode the view model still uses. */
    private var selectedSortMode = MediaSortMode.PROVIDER_DEFAULT

override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = RefreshListBinding.inflate(inflater, container, false)
    return binding.root
}

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before the restore, so if the target item is not laid out yet, a later
        // child attach tries again.
        pendingGridFocusRestore = true
        restoreVodGridFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adapters must exist before observeData starts collecting, because its collectors call
        // submitList and setCountMap on them.
        setupAdapters()
        setupSortBar()
        setupSearchBar()
        observeData()
        setupSideNav()
        installTvFocusRecovery()
    }

    // ── Set up adapters & RecyclerViews ───────────────────────────────
    private fun setupAdapters() {
    val glide = Glide.with(this)
    categoryAdapter = CategoryAdapter({ category ->
        openVodCategoryWithParentalGate(category)
    })
    vodAdapter = VodAdapter(
        { stream ->
            lastFocusedVodId = stream.streamId
            // Looked up in the page currently in the adapter; -1 if the stream is not there.
            lastFocusedVodPosition = vodAdapter.currentList.indexOfFirst { it.streamId == stream.streamId }

            // Continue Watching entries resume playback directly
            var resumeHandled = false
            // In Continue Watching, a stream with a history entry resumes directly once its own
            // category passes the parental gate. Without one, it falls through to the detail
            // screen like any other category.
            if (selectedCategoryId == "__xstream_vod_continue") {
                val historyEntry = viewModel.findRecentHistoryEntry("vod", stream.streamId)
                if (historyEntry != null) {
                    // The PIN prompt uses the stream name, or "movie" when the name is null or
                    // blank.
                    requireVodCategoryUnlocked(stream.categoryId, stream.name?.takeIf { it.isNotBlank() } ?: "movie") {
                        viewModel.playFromHistory(historyEntry)
                    }
                    // Set even while the PIN dialog is still open, so cancelling the PIN does not
                    // fall through to the detail screen.
                    resumeHandled = true
                }
            }
            if (!resumeHandled) {
                openVodDetailWithParentalGate(stream)
            }
        },
        { stream ->
            viewModel.toggleFavourite(
                stream.streamId,
                stream.name ?: "",
                stream.streamIcon ?: "",
                "vod",
                stream.categoryId,
                stream.containerExtension,
                stream.rating ?: ""
            )
        }
    ).apply {
        // The adapter and the preloader below share this fragment-bound Glide request manager, so
        // image loads follow the fragment's lifecycle.
        glideRequestManager = glide
    }

        binding.rvCategories.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter       = categoryAdapter
        }

        val vodLayoutManager = GridLayoutManager(requireContext(), SPAN_COUNT).apply {
            initialPrefetchItemCount = PRELOAD_ITEMS
        }
        // Every preloaded poster is requested at the adapter's poster target width and height.
        val vodPosterSize = FixedPreloadSizeProvider<VodStream>(
            vodAdapter.posterTargetW,
            vodAdapter.posterTargetH
        )
        // Preloads posters for the PRELOAD_ITEMS items beyond the visible ones as the grid
        // scrolls.
        val vodPreloader = RecyclerViewPreloader(glide, vodAdapter, vodPosterSize, PRELOAD_ITEMS)

binding.rvVod.apply {
    layoutManager = vodLayoutManager
    adapter       = vodAdapter
    setHasFixedSize(true)
    isFocusable = true
    isFocusableInTouchMode = true
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    addOnScrollListener(vodPreloader)
    // Each scroll event checks whether another page should be appended to the adapter.
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            maybeLoadMoreVodItems()
        }
    })
    // When a restore could not find its view holder, each newly attached child retries it until
    // focus lands and the flag is cleared.
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            if (pendingGridFocusRestore) {
                restoreVodGridFocus()
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) = Unit
    })
}

        // A forced reload of categories and streams; the spinner is stopped by the category
        // collector when it next emits.
        binding.swipeRefresh.setOnRefreshListener {
            viewModel.loadVodCategories(true)
            viewModel.loadAllVodStreams(true)
        }
    }

    private fun setupSortBar() {
        val sortViews = listOf(
            binding.chipSortDefault to MediaSortMode.PROVIDER_DEFAULT,
            binding.chipSortAdded to MediaSortMode.PROVIDER_ADDED_DESC,
            binding.chipSortNameAsc to MediaSortMode.NAME_ASC,
            binding.chipSortNameDesc to MediaSortMode.NAME_DESC,
            binding.chipSortRating to MediaSortMode.RATING_DESC
        )
        sortViews.forEach { (view, value) ->
            setupFocusScale(view, 1.06f, 18f)
            setupLongPressTouch(view)
            view.setOnClickListener {
                // Only an actual change of sort mode scrolls the grid to the top; clicking the
                // chip that is already selected keeps the scroll position.
                if (selectedSortMode != value) {
                    resetVodGridToTopOnNextList = true
                }
                // Local state is updated before the view model is told, so the chip highlight
                // changes at once.
                selectedSortMode = value
                updateSortSelection(sortViews, selectedSortMode)
                viewModel.setVodSortMode(value)
                view.requestFocus()
            }
        }
        updateSortSelection(sortViews, selectedSortMode)
    }

    private fun updateSortSelection(
        sortViews: List<Pair<TextView, MediaSortMode>>,
        selected: MediaSortMode
    ) {
        sortViews.forEach { (view, value) ->
            view.isSelected = value == selected
        }
    }

    private fun setupSearchBar() {
        setupFocusScale(binding.chipSearch, 1.06f, 18f)
        setupFocusScale(binding.chipSearchClear, 1.06f, 18f)
        setupLongPressTouch(binding.chipSearch)
        setupLongPressTouch(binding.chipSearchClear)

        binding.chipSearch.setOnClickListener {
            showVodSearchDialog(currentSearchQuery)
        }

        binding.chipSearchClear.setOnClickListener {
            // The view model is only told to clear the search when a query exists, but the chips
            // are reset either way.
            if (currentSearchQuery.isNotBlank()) {
                resetVodGridToTopOnNextList = true
                viewModel.searchVod("")
            }
            updateSearchChips("")
            binding.chipSearch.requestFocus()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Any change to the query, including one from the search dialog, updates
            // currentSearchQuery and the chip labels.
            viewModel.vodSearchQuery.collectLatest(::updateSearchChips)
        }
    }

private fun observeData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Re-emits whenever categories, watch history, favourites or lock keys change; history
            // and favourites values are ignored, but their emissions still rebuild the sidebar and
            // its counts.
            combine(
                viewModel.vodCategories,
                viewModel.recentHistory,
                viewModel.allFavourites,
                viewModel.parentalLockKeys
            ) { state, _, _, lockKeys ->
                val virtualCategories = listOf(
                    Category("__xstream_vod_continue", "Continue Watching"),
                    Category("__xstream_vod_favourites", "Favourites"),
                    Category("__xstream_vod_latest", "Latest Added")
                )
                // The virtual categories have fixed ids that other methods in this fragment check
                // with string comparisons.
                Triple(state, virtualCategories, lockKeys)
            }.collectLatest { (state, virtualCategories, lockKeys) ->
                binding.swipeRefresh.isRefreshing = false
                when {
                    state.isLoading -> {
                        binding.progressCategories.visibility = View.VISIBLE
                    }
                    state.data != null -> {
                        binding.progressCategories.visibility = View.GONE
                        
                        // Hidden ids are read from the current value when this block runs; a
                        // change to them alone does not re-run it until one of the combined flows
                        // emits.
                        val hiddenIds   = viewModel.getHiddenIds("vod").value.toSet()
                        val visibleApiCategories = state.data.filter { it.categoryId !in hiddenIds }

                        // Combine Virtual Categories at the top of the sidebar
                        val finalCategories = virtualCategories + visibleApiCategories
                        categoryAdapter.submitList(finalCategories)
                        categoryAdapter.setCountMap(viewModel.vodCategoryCounts())

                        // A default is chosen only once, while nothing is selected: the first
                        // category that is not gated, or else the first one. Virtual categories
                        // lead the list, so they are tried first.
                        if (selectedCategoryId == null && finalCategories.isNotEmpty()) {
                            val defaultCategory = finalCategories.firstOrNull { !ParentalControlRepository.shouldGateCategory("vod", it, lockKeys) }
                                ?: finalCategories.first()
                            selectedCategoryId = defaultCategory.categoryId
                            categoryAdapter.setSelected(defaultCategory.categoryId)
                            // When even the chosen default is gated, it is highlighted but no
                            // filter is applied, so no PIN prompt appears on first load.
                            if (!ParentalControlRepository.shouldGateCategory("vod", defaultCategory, lockKeys)) {
                                viewModel.filterVodByCategory(defaultCategory.categoryId)
                            }
                            binding.rvCategories.scrollToPosition(0)
                            // The double post waits two main-thread passes, so the submitted list
                            // and the scroll have been laid out before row 0 is looked up; if its
                            // view still does not exist, no focus is requested.
                            binding.rvCategories.post {
                                binding.rvCategories.post {
                                    val manager = binding.rvCategories.layoutManager as? LinearLayoutManager
                                    manager?.findViewByPosition(0)?.requestFocus()
                                }
                            }
                        }
                    }
                    state.error != null -> {
                        binding.progressCategories.visibility = View.GONE
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.filteredVodStreams.collectLatest { streams ->
                submitVodPagedList(streams, resetToTop = resetVodGridToTopOnNextList)
                binding.emptyView.visibility = if (streams.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.vodStreams.collectLatest { state ->
                binding.progressStreams.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                if (state.data != null) {
                    // Category counts are recomputed whenever stream data is present, as well as
                    // on each category emission.
                    categoryAdapter.setCountMap(viewModel.vodCategoryCounts())
                }
            }
        }

        // Observe favourite IDs so the grid marks favourites
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.favouriteIds.collectLatest { ids ->
                vodAdapter.updateFavouriteIds(ids)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Only movies that are started but not finished get a progress mark: the position must
            // be strictly between RESUME_MIN_MS and WATCHED_MS. If several entries share a stream
            // id, associate keeps the last one.
            viewModel.recentHistory.collectLatest { entries ->
                val progress = entries
                    .filter { it.type == "vod" && it.positionMs > RESUME_MIN_MS && it.positionMs < WATCHED_MS }
                    .associate { it.streamId to it.positionMs }
                vodAdapter.updateWatchProgress(progress)
            }
        }
    }

    private fun openVodCategoryWithParentalGate(category: Category) {
        val lockKeys = viewModel.parentalLockKeys.value
        // The lock keys are read from their current value when the category is clicked.
        if (ParentalControlRepository.shouldGateCategory("vod", category, lockKeys)) {
            with(ParentalGate) {
                requireUnlocked(
                    "Parental PIN",
                    "Enter PIN to open ${category.categoryName}"
                ) {
                    selectVodCategory(category)
                }
            }
        } else {
            selectVodCategory(category)
        }
    }

    private fun openVodDetail(vod: VodStream) {
        val detailFragment = VodDetailFragment.newInstance(vod)
        parentFragmentManager.beginTransaction()
            .replace(R.id.contentContainer, detailFragment)
            .addToBackStack("vod_detail")
            .commit()
    }

    // Virtual categories mix streams from any category, so the stream's own category is checked
    private fun openVodDetailWithParentalGate(vod: VodStream) {
        // Opening a real category already went through the gate, so its streams open directly;
        // virtual categories mix streams from several categories and check each one.
        if (selectedCategoryId != "__xstream_vod_continue" &&
            selectedCategoryId != "__xstream_vod_favourites" &&
            selectedCategoryId != "__xstream_vod_latest"
        ) {
            openVodDetail(vod)
        } else {
            val name = vod.name
            requireVodCategoryUnlocked(vod.categoryId, if (name.isNullOrBlank()) "movie" else name) {
                openVodDetail(vod)
            }
        }
    }

    private fun requireVodCategoryUnlocked(
        categoryId: String?,
        label: String = "adult content",
        onUnlocked: () -> Unit
    ) {
        // When the category is not gated, the action runs at once; otherwise it runs only after
        // the PIN is accepted.
        if (!isVodCategoryGated(categoryId)) {
            onUnlocked()
            return
        }
        with(ParentalGate) {
            requireUnlocked("Parental PIN", "Enter PIN to open $label") {
                onUnlocked()
            }
        }
    }

    private fun isVodCategoryGated(categoryId: String?): Boolean {
        // A null or blank category id is treated as not gated.
        if (categoryId.isNullOrBlank()) return false
        // Looked up among all loaded categories, hidden ones included; if the id is not found,
        // null is passed on and shouldGateCategory decides.
        val category = viewModel.vodCategories.value.data?.firstOrNull { it.categoryId == categoryId }
        return ParentalControlRepository.shouldGateCategory("vod", category, viewModel.parentalLockKeys.value)
    }

    /**
     * The post lets a just-submitted list settle first. An empty grid sends focus to the sidebar
     * and ends the restore. Otherwise the target is the saved stream id's position in the current
     * page, then the saved position if it is in range, and finally 0. For example, if the saved id
     * is not in a reloaded 60-item page and the saved position is 75, the target is 0.
     */
    private fun restoreVodGridFocus() {
        if (_binding == null) return
        binding.rvVod.post {
            if (_binding == null) return@post
            val adapterCount = vodAdapter.itemCount
            if (adapterCount <= 0) {
                binding.rvCategories.requestFocus()
                pendingGridFocusRestore = false
                return@post
            }
            val idPosition = if (lastFocusedVodId != -1) {
                vodAdapter.currentList.indexOfFirst { it.streamId == lastFocusedVodId }
            } else {
                -1
            }
            val targetPosition = if (idPosition >= 0) {
                idPosition
            } else {
                lastFocusedVodPosition.takeIf { it in 0 until adapterCount } ?: 0
            }
            // The chosen position is stored so that later fallbacks use it.
            lastFocusedVodPosition = targetPosition
            binding.rvVod.scrollToPosition(targetPosition)
            // A second post gives scrollToPosition time to lay out the target; if its holder is
            // still missing, the flag stays set and the RecyclerView holds focus until an attach
            // retries.
            binding.rvVod.post {
                if (_binding == null) return@post
                val firstView = binding.rvVod.findViewHolderForAdapterPosition(targetPosition)?.itemView
                if (firstView != null) {
                    // Made focusable before requestFocus, so the request is not ignored on a view
                    // whose focusable state has not been set yet.
                    firstView.isFocusable = true
                    firstView.isFocusableInTouchMode = true
                    firstView.requestFocus()
                    pendingGridFocusRestore = false
                } else {
                    pendingGridFocusRestore = true
                    binding.rvVod.requestFocus()
                }
            }
        }
    }

    private fun installTvFocusRecovery() {
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Reacts only to Enter and the D-pad codes from UP to CENTER, which are consecutive:
            // up, down, left, right and center. All other keys pass through.
            if (keyCode != KeyEvent.KEYCODE_ENTER &&
                keyCode !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER
            ) {
                return@setOnKeyListener false
            }
            val focused = binding.root.findFocus()
            val focusIsInsideFragment = focused != null && isViewInside(focused, binding.root)
            // Focus that is outside this fragment, or stuck on the root or the refresh wrapper, is
            // moved back to the grid and the key is consumed.
            if (!focusIsInsideFragment ||
                focused === binding.root ||
                focused === binding.swipeRefresh
            ) {
                restoreVodGridFocus()
                true
            } else {
                false
            }
        }
        // The refresh wrapper is made unfocusable so D-pad focus cannot rest on it.
        binding.swipeRefresh.isFocusable = false
        binding.swipeRefresh.isFocusableInTouchMode = false
    }

    /**
     * Walks up the parent chain and stops at the first parent that is not a View.
     */
    private fun isViewInside(view: View?, container: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }

    private fun selectVodCategory(category: Category) {
        // Switching to a different category forgets the saved focus so the new grid starts at the
        // top; reselecting the current category keeps it.
        if (selectedCategoryId != category.categoryId) {
            resetVodGridToTopOnNextList = true
            lastFocusedVodId = -1
            lastFocusedVodPosition = -1
            pendingGridFocusRestore = false
        }
        // Picking a category ends any active search.
        if (currentSearchQuery.isNotBlank()) {
            viewModel.searchVod("")
        }
        selectedCategoryId = category.categoryId
        categoryAdapter.setSelected(category.categoryId)
        viewModel.filterVodByCategory(category.categoryId)
    }

    private fun maybeLoadMoreVodItems() {
        if (_binding == null) return
        // Returns early once every item of the full list is already in the adapter.
        if (currentVodVisibleCount >= currentVodFullList.size) return

        val gridManager = binding.rvVod.layoutManager as? GridLayoutManager ?: return
        val lastVisible = gridManager.findLastVisibleItemPosition()
        if (lastVisible == RecyclerView.NO_POSITION) return

        // A page is added when the last visible position is within LOAD_MORE_THRESHOLD of the end.
        // For example, with 60 of 150 shown, position 44 triggers it (44 >= 60 - 16), giving 120;
        // a later trigger gives 150, after which the early return applies.
        if (lastVisible >= currentVodVisibleCount - LOAD_MORE_THRESHOLD) {
            // Save focused position before list grows
            val focusedView = binding.rvVod.findFocus()
            // The focused position is captured before the list grows, so focus can be requested on
            // it again once the larger list is committed.
            val focusedPos = if (focusedView != null) {
                binding.rvVod.getChildAdapterPosition(focusedView)
            } else {
                RecyclerView.NO_POSITION
            }
            
            currentVodVisibleCount =
                min(currentVodVisibleCount + PAGE_SIZE, currentVodFullList.size)
            // The adapter receives a longer prefix of the same list; the callback runs after the
            // new list is committed.
            vodAdapter.submitList(currentVodFullList.take(currentVodVisibleCount)) {
                if (_binding == null) return@submitList
                // Restore focus to saved position
                if (focusedPos != RecyclerView.NO_POSITION) {
                    binding.rvVod.post {
                        if (_binding == null) return@post
                        val holder = binding.rvVod.findViewHolderForAdapterPosition(focusedPos)
                        holder?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Each new list from the view model restarts paging with its first page; for example, 10
     * streams put all 10 in the adapter, and 200 put in 60.
     */
    private fun submitVodPagedList(
        streams: List<VodStream>,
        resetToTop: Boolean
    ) {
        currentVodFullList = streams
        currentVodVisibleCount = min(PAGE_SIZE, streams.size)
        val initialList = streams.take(currentVodVisibleCount)
        vodAdapter.submitList(initialList) {
            // A pending reset scrolls to the top and clears its flag. Otherwise focus is restored
            // only if a restore is pending or nothing in this fragment has focus.
            if (resetToTop && _binding != null) {
                binding.rvVod.stopScroll()
                binding.rvVod.scrollToPosition(0)
                resetVodGridToTopOnNextList = false
            } else if (pendingGridFocusRestore || _binding?.root?.findFocus() == null) {
                restoreVodGridFocus()
            }
        }
    }

    // ── Side navigation wiring ─────────────────────────────────────────
    private fun setupSideNav() {
        // Navigation is handed to the parent HomeFragment; when the parent is not one, the nav
        // items do nothing.
        val home = parentFragment as? HomeFragment

        binding.root.findViewById<LinearLayout>(R.id.navDashboard)
            ?.setOnClickListener { home?.showDashboard() }
        binding.root.findViewById<LinearLayout>(R.id.navLive)
            ?.setOnClickListener { home?.openContent("live") }
        binding.root.findViewById<LinearLayout>(R.id.navSeries)
            ?.setOnClickListener { home?.openContent("series") }
        binding.root.findViewById<LinearLayout>(R.id.navEpg)
            ?.setOnClickListener { home?.openContent("epg") }
        binding.root.findViewById<LinearLayout>(R.id.navCatchup)
            ?.setOnClickListener { home?.openContent("catchup") }
        binding.root.findViewById<LinearLayout>(R.id.navFavourites)
            ?.setOnClickListener { home?.openContent("favs") }

        // Long-press touch handling on every nav item
        listOf(
            R.id.navDashboard, R.id.navLive, R.id.navSection,
            R.id.navSeries, R.id.navEpg, R.id.navCatchup,
            R.id.navFavourites
        ).forEach { navId ->
            binding.root.findViewById<View>(navId)?.let { navView ->
                setupLongPressTouch(navView)
            }
        }

        // Highlight VOD as active in nav
        binding.root.findViewById<LinearLayout>(R.id.navSection)?.let { nav ->
            (nav.getChildAt(0) as? ImageView)?.setColorFilter(
                requireContext().getColor(R.color.colorAccent)
            )
            (nav.getChildAt(1) as? TextView)?.setTextColor(
                requireContext().getColor(R.color.colorAccent)
            )
        }
    }

    private fun updateSearchChips(query: String) {
        // Stores the raw query, while the chip shows it trimmed and cut to 18 characters.
        currentSearchQuery = query
        val trimmed = query.trim()
        binding.chipSearch.text = if (trimmed.isBlank()) "Search" else "Search: ${trimmed.take(18)}"
        binding.chipSearch.isSelected = trimmed.isNotBlank()
        binding.chipSearchClear.visibility = if (trimmed.isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Typing is debounced: each edit cancels the pending search and schedules a new one 300 ms
     * later, so typing "abc" quickly sends a single search for "abc". Done cancels any pending
     * search and searches the text at once; Clear searches with an empty query. Cancel and
     * dismissal drop only the pending search, so searches already sent stay in effect.
     */
    private fun showVodSearchDialog(existingQuery: String) {
        val handler = Handler(Looper.getMainLooper())
        var pendingSearch: Runnable? = null
        val input = EditText(requireContext()).apply {
            setSingleLine(true)
            setText(existingQuery)
            setSelectAllOnFocus(true)
            hint = "Search all movies"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(32, 18, 32, 18)
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                pendingSearch?.let(handler::removeCallbacks)
                pendingSearch = Runnable {
                    val query = s?.toString().orEmpty().trim()
                    // Each debounced search sends the grid back to the top.
                    resetVodGridToTopOnNextList = true
                    viewModel.searchVod(query)
                }.also {
                    handler.postDelayed(it, 300)
                }
            }
        })
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Search all movies")
            .setView(input)
            .setPositiveButton("Done") { _, _ ->
                pendingSearch?.let(handler::removeCallbacks)
                val query = input.text?.toString().orEmpty().trim()
                resetVodGridToTopOnNextList = true
                viewModel.searchVod(query)
            }
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Clear") { _, _ ->
                pendingSearch?.let(handler::removeCallbacks)
                resetVodGridToTopOnNextList = true
                viewModel.searchVod("")
            }
            .create()
        dialog.setOnDismissListener {
            pendingSearch?.let(handler::removeCallbacks)
        }
        dialog.setOnShowListener {
            // The background is set when the dialog is shown, after its window exists.
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
            input.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { setupFocusScale(it) }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { setupFocusScale(it) }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.let { setupFocusScale(it) }
        }
        dialog.show()
    }

    private companion object {
        /**
         * PAGE_SIZE is how many items each page adds, LOAD_MORE_THRESHOLD is how close to the end
         * of a page the last visible item must be, PRELOAD_ITEMS is how many posters Glide
         * preloads ahead, and SPAN_COUNT is the grid's column count.
         */
        const val LOAD_MORE_THRESHOLD = 16
        const val PAGE_SIZE = 60
        const val PRELOAD_ITEMS = 12
        const val PRELOAD_ROWS = 3
        const val SPAN_COUNT = 4
    }

}
