/*
 * Shows series as a category list beside a paged poster grid, with sort chips, a search dialog, a
 * side nav and parental gating, all backed by a shared HomeViewModel. onViewCreated wires
 * adapters, sort bar, search, flow collectors, nav and key handling, in that order. Collectors
 * submit view model lists to the adapters, and the filtered series list reaches the grid in pages
 * of 60 that grow as the user scrolls. The lastFocused fields and pendingGridFocusRestore are
 * shared by clicks, onResume, child attachment and list submission so D-pad focus returns to the
 * grid. Any change of category, sort or search clears that state and marks the next list to scroll
 * to the top.
 */
package com.vallador.player.ui.series

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.vallador.player.R
import com.vallador.player.data.models.Category
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.repository.ParentalControlRepository
import com.vallador.player.ui.HomeFragment
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.MediaSortMode
import com.vallador.player.ui.live.CategoryAdapter
import com.vallador.player.ui.parental.ParentalGate
import com.vallador.player.utils.TouchFocusHelper
import app.ui.binding.DetailScreenBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class SeriesFragment : Fragment() {

    private var _binding: DetailScreenBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and it throws outside that window, so
     * posted callbacks test _binding before touching views.
     */
    internal val binding get() = _binding!!
    /**
     * Lazily built from the store, extras and factory these producers supply, on first access
     * during setup.
     */
    internal val viewModel: HomeViewModel by createViewModelLazy(
        HomeViewModel::class,
        ActivityViewModelStoreProducer(this),
        ActivityViewModelCreationExtrasProducer(null, this),
        ActivityViewModelFactoryProducer(this)
    )

    internal lateinit var seriesAdapter: SeriesAdapter
    internal lateinit var categoryAdapter: CategoryAdapter
    internal var selectedCategoryId: String? = null
    /**
     * The whole filtered list is kept here while the adapter holds only its first
     * currentSeriesVisibleCount items; the count never exceeds this list's size.
     */
    private var currentSeriesFullList: List<SeriesStream> = emptyList()
    private var currentSeriesVisibleCount = 0
    private var currentSearchQuery = ""
    /**
     * -1 means no remembered item; restoreSeriesGridFocus prefers the id and falls back to the
     * position.
     */
    internal var lastFocusedSeriesId = -1
    internal var lastFocusedSeriesPosition = -1
    /**
     * Set when focus should go back into the grid once a matching item view is laid out; cleared
     * on success or when the grid is empty.
     */
    internal var pendingGridFocusRestore = false
    /**
     * Set by category, sort and search changes, and cleared in submitSeriesPagedList once a list
     * submitted with scrollToTop has been scrolled to position 0.
     */
    internal var resetSeriesGridToTopOnNextList = false
    /** Kept with the fragment, so a recreated view shows the sort mode the view model still uses. */
    private var currentSortMode = MediaSortMode.PROVIDER_DEFAULT

    private companion object {
        const val SPAN_COUNT = 4
        const val PAGE_SIZE = 60
        /**
         * 16 items, four rows of four: with 60 items shown, the next page loads once the last
         * visible position reaches 44.
         */
        const val LOAD_MORE_THRESHOLD = SPAN_COUNT * 4
        const val PRELOAD_ROWS = 3
        /**
         * 12 items, three rows ahead, for the Glide preloader and layout prefetch.
         */
        const val PRELOAD_ITEMS = SPAN_COUNT * PRELOAD_ROWS
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DetailScreenBinding.inflateInto(inflater, container, false)
        return binding.root
    }

    /**
     * Dropping the binding releases the view tree; callbacks still queued on the list see null and
     * return.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    override fun onResume() {
        super.onResume()
        // Focus is flagged before the attempt so that, if grid items are not attached yet, the
        // attach listener retries.
        pendingGridFocusRestore = true
        restoreSeriesGridFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapters()
        setupSortBar()
        setupSearchBar()
        observeSeriesData()
        setupSideNav()
        installTvFocusRecovery()
    }

    private fun setupAdapters() {
        val glideRequestManager = Glide.with(this)
        // Category taps pass through the parental gate before the grid is filtered.
        categoryAdapter = CategoryAdapter({ category -> openSeriesCategoryWithParentalGate(category) })
        seriesAdapter = SeriesAdapter(
            onSeriesClick = { series ->
                lastFocusedSeriesId = series.seriesId
                lastFocusedSeriesPosition = seriesAdapter.currentList.indexOfFirst { it.seriesId == series.seriesId }
                openSeriesDetailWithParentalGate(series)
            },
            onFavouriteClick = { series ->
                if (selectedCategoryId != "__xstream_series_continue") {
                    viewModel.toggleFavourite(series.seriesId, series.name.orEmpty(), series.cover.orEmpty(), "series", series.categoryId, rating = series.rating.orEmpty())
                }
            }
        ).apply {
            // The adapter and the preloader share one request manager, tied to this fragment's
            // lifecycle.
            this.glideRequestManager = glideRequestManager
        }

        binding.primaryList.layoutManager = LinearLayoutManager(requireContext())
        binding.primaryList.adapter = categoryAdapter
        val layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT).apply {
            initialPrefetchItemCount = PRELOAD_ITEMS
        }
        // Preload requests use the adapter's poster size so they match the sizes the adapter
        // requests and hit the same Glide cache entries.
        val preloadSizeProvider = FixedPreloadSizeProvider<SeriesStream>(
            seriesAdapter.posterTargetW,
            seriesAdapter.posterTargetH
        )
        val preloader = RecyclerViewPreloader(
            glideRequestManager,
            seriesAdapter,
            preloadSizeProvider,
            PRELOAD_ITEMS
        )
        binding.secondaryList.apply {
            this.layoutManager = layoutManager
            adapter = seriesAdapter
            // Item changes are declared not to resize the list itself, so updates skip a full
            // relayout of the parent.
            setHasFixedSize(true)
            isFocusable = true
            isFocusableInTouchMode = true
            // Children get focus first; the list takes focus itself only when no child can, which
            // the restore fallback relies on.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            addOnScrollListener(preloader)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Every scroll checks whether the next page should be appended.
                    maybeLoadMoreSeriesItems()
                }
            })
            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // While a restore is pending, each newly attached item retries it, so focus
                    // lands once the target holder is laid out.
                    if (pendingGridFocusRestore) restoreSeriesGridFocus()
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                }
            })
        }
        // Pull to refresh passes true to both the category and the series loaders.
        binding.refreshLayout.setOnRefreshListener { viewModel.loadSeriesCategories(true); viewModel.loadAllSeries(true) }
    }

    private fun setupSearchBar() {
        TouchFocusHelper.setupFocusScale(binding.chipSearch, 1.06f, 18f)
        TouchFocusHelper.setupFocusScale(binding.chipSearchClear, 1.06f, 18f)
        TouchFocusHelper.setupLongPressTouch(binding.chipSearch)
        TouchFocusHelper.setupLongPressTouch(binding.chipSearchClear)
        binding.chipSearch.setOnClickListener { showSeriesSearchDialog(currentSearchQuery) }
        binding.chipSearchClear.setOnClickListener {
            // State is reset and the search cleared only when a query is active; the chips update
            // and focus moves to the search chip either way, since the clear chip is about to
            // hide.
            if (currentSearchQuery.isNotBlank()) {
                resetSeriesGridToTopOnNextList = true
                lastFocusedSeriesId = -1
                lastFocusedSeriesPosition = -1
                pendingGridFocusRestore = false
                viewModel.searchSeries("")
            }
            updateSearchChips("")
            binding.chipSearch.requestFocus()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The chips follow the view model's query, so a search set from elsewhere shows here
            // too.
            viewModel.seriesSearchQuery.collectLatest { query -> applySearchText(query) }
        }
    }

    private fun setupSideNav() {
        // If the parent is not a HomeFragment, home is null and the nav clicks do nothing.
        val home = parentFragment as? HomeFragment
        binding.root.findViewById<LinearLayout>(R.id.navDashboard)?.setOnClickListener { home?.showDashboard() }
        binding.root.findViewById<LinearLayout>(R.id.navLive)?.setOnClickListener { home?.openContent("live") }
        binding.root.findViewById<LinearLayout>(R.id.navVod)?.setOnClickListener { home?.openContent("vod") }
        binding.root.findViewById<LinearLayout>(R.id.navEpg)?.setOnClickListener { home?.openContent("epg") }
        binding.root.findViewById<LinearLayout>(R.id.navCatchup)?.setOnClickListener { home?.openContent("catchup") }
        binding.root.findViewById<LinearLayout>(R.id.navFavourites)?.setOnClickListener { home?.openContent("favs") }
        listOf(R.id.navDashboard, R.id.navLive, R.id.navVod, R.id.navSectionHeader, R.id.navEpg, R.id.navCatchup, R.id.navFavourites)
            .forEach { id -> binding.root.findViewById<View?>(id)?.let { TouchFocusHelper.setupLongPressTouch(it) } }
        val header = binding.root.findViewById<LinearLayout?>(R.id.navSectionHeader)
        // The header's first child, if an ImageView, and its second, if a TextView, are tinted
        // with the accent color.
        header?.getChildAt(0)?.let { if (it is ImageView) it.setColorFilter(requireContext().getColor(R.color.accent)) }
        header?.getChildAt(1)?.let { if (it is TextView) it.setTextColor(requireContext().getColor(R.color.accent)) }
    }

    private fun setupSortBar() {
        // Each view is bound to the sort mode beside it in this list; the pairing, not the view's
        // name, decides which mode it sets.
        val chips = listOf(
            binding.rating to MediaSortMode.PROVIDER_DEFAULT,
            binding.description to MediaSortMode.PROVIDER_ADDED_DESC,
            binding.duration to MediaSortMode.NAME_ASC,
            binding.year to MediaSortMode.NAME_DESC,
            binding.genre to MediaSortMode.RATING_DESC,
        )
        fun updateSelection() {
            // Only the chip whose mode equals currentSortMode is selected.
            chips.forEach { (view, mode) -> view.isSelected = mode == currentSortMode }
        }
        chips.forEach { (view, mode) ->
            TouchFocusHelper.setupFocusScale(view, 1.06f, 18f)
            TouchFocusHelper.setupLongPressTouch(view)
            view.setOnClickListener {
                // Only a real mode change resets focus; tapping the active chip sends the same
                // mode to the view model again.
                if (currentSortMode != mode) {
                    resetSeriesGridToTopOnNextList = true
                    lastFocusedSeriesId = -1
                    lastFocusedSeriesPosition = -1
                    pendingGridFocusRestore = false
                }
                currentSortMode = mode
                updateSelection()
                viewModel.setSeriesSortMode(mode)
                view.requestFocus()
            }
        }
        // The first pass reflects currentSortMode, which outlives the view.
        updateSelection()
    }

    private fun showSeriesSearchDialog(query: String) {
        val handler = Handler(Looper.getMainLooper())
        // A mutable holder shared by the watcher and the dialog handlers, so each can cancel the
        // search runnable that is pending at that moment.
        val searchRunnable = Ref.ObjectRef<Runnable?>()
        val searchInput = EditText(requireContext()).apply {
            isSingleLine = true
            setText(query)
            setSelectAllOnFocus(true)
            hint = "Search all series"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // These values are raw pixels, not density-scaled units.
            val horizontalPadding = 32
            val verticalPadding = 18
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            // Debounce: each edit cancels the pending search, so only a query left unchanged for
            // 300 ms runs.
            addTextChangedListener(SeriesSearchWatcher(searchRunnable, handler, this@SeriesFragment))
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Search all series")
            .setView(searchInput)
            .setPositiveButton("Done") { _, _ ->
                searchRunnable.element?.let(handler::removeCallbacks)
                // The query is trimmed, so whitespace alone becomes an empty search that clears
                // results.
                val finalQuery = searchInput.text?.toString().orEmpty().trim()
                resetSeriesGridToTopOnNextList = true
                lastFocusedSeriesId = -1
                lastFocusedSeriesPosition = -1
                pendingGridFocusRestore = false
                viewModel.searchSeries(finalQuery)
            }
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Clear") { _, _ ->
                searchRunnable.element?.let(handler::removeCallbacks)
                resetSeriesGridToTopOnNextList = true
                lastFocusedSeriesId = -1
                lastFocusedSeriesPosition = -1
                pendingGridFocusRestore = false
                viewModel.searchSeries("")
            }
            .create()

        // Any dismissal, Cancel included, drops a pending debounced search; a search that already
        // ran stays applied.
        dialog.setOnDismissListener {
            searchRunnable.element?.let(handler::removeCallbacks)
        }
        // Dialog buttons exist only once the dialog is shown, so their focus scaling is set up
        // here.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
            searchInput.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let { TouchFocusHelper.setupFocusScale(it) }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { TouchFocusHelper.setupFocusScale(it) }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.let { TouchFocusHelper.setupFocusScale(it) }
        }
        dialog.show()
    }

    internal fun updateSearchChips(query: String) {
        // The raw query is stored, while labels use the trimmed one; for example "the walking dead
        // world beyond" shows as "Search: the walking dead w" after take(18).
        currentSearchQuery = query
        val cleanQuery = query.trim()
        binding.chipSearch.text = if (cleanQuery.isBlank()) "Search" else "Search: ${cleanQuery.take(18)}"
        binding.chipSearch.isSelected = cleanQuery.isNotBlank()
        binding.chipSearchClear.isVisible = cleanQuery.isNotBlank()
    }

    /**
     * Each collector runs in the view lifecycle scope and stops when the view is destroyed;
     * collectLatest cancels work on a stale value when a new one arrives.
     */
    private fun observeSeriesData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // combine emits only after all four flows have emitted once, then again whenever any
            // of them emits.
            combine(
                viewModel.seriesCategories,
                viewModel.recentHistory,
                viewModel.allFavourites,
                viewModel.parentalLockKeys
            ) { state, history, favs, lockKeys ->
                combineSeriesInputs(state, history, favs, lockKeys)
            }.collectLatest { applySeriesState(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.filteredSeries.collectLatest { applySeriesList(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.seriesList.collectLatest { applySeriesGridState(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.favouriteIds.collectLatest { applyFavouriteIds(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.recentHistory.collectLatest { applyWatchProgress(it) }
        }
    }

    // Another variant of observeSeriesData, not called: provider rows first, then counted
    // favourites and continue-watching rows.
    private fun observeData() {
        viewLifecycleOwner.lifecycleScope.launch {
            combine(
                viewModel.seriesCategories,
                viewModel.recentHistory,
                viewModel.allFavourites,
                viewModel.parentalLockKeys
            ) { categories, recent, favourites, lockKeys ->
                Triple(categories, recent, favourites) to lockKeys
            }.collectLatest { (data, lockKeys) ->
                binding.refreshLayout.isRefreshing = false
                // Rows are read from categories.data, so a state without data yields only the
                // favourites and continue rows.
                val (categories, recent, favourites) = data
                // The series list is read as a snapshot and is not a combined input, so a change
                // to it alone does not rebuild these rows.
                val series = viewModel.seriesList.value
                val recentSeries = RecentAndFavouriteSeries.computeRecentSeries(categories, recent, series)
                val favSeries = RecentAndFavouriteSeries.computeFavoriteSeries(favourites, series)
                val rows = buildList {
                    addAll(categories.data.orEmpty()
                        .filterNot { ParentalControlRepository.isGlobalLiveCategory(it) }
                        .filterNot { ParentalControlRepository.isGlobalHiddenCategoryName(it.categoryName) }
                        .map { category ->
                            val name = HomeViewModel.displayNameForCategory(category, lockKeys)
                            Category(category.categoryId, ParentalControlRepository.sharedCategoryName("series", name), category.parentId)
                        })
                    // Counted rows go after the provider rows; with 3 favourites the label is
                    // "favourites - (3)".
                    if (favSeries.isNotEmpty()) add(Category("__xstream_series_favourites", "favourites - (${favSeries.size})"))
                    if (recentSeries.isNotEmpty()) add(Category("__xstream_series_continue", "continue watching - (${recentSeries.size})"))
                }
                categoryAdapter.submitList(rows)
                // A selection still listed in the rows is kept. Otherwise the continue-watching row
                // is selected if it is already selected or present, and failing that the selection
                // is cleared and the grid is emptied.
                if (rows.any { it.categoryId == selectedCategoryId }) return@collectLatest
                val continueCategoryId = if (selectedCategoryId == "__xstream_series_continue") {
                    selectedCategoryId
                } else {
                    rows.firstOrNull { it.categoryId == "__xstream_series_continue" }?.categoryId
                }
                if (continueCategoryId != null) {
                    // The row's name is derived from its id through displayNameForCategory.
                    selectSeriesCategory(Category(continueCategoryId, HomeViewModel.displayNameForCategory(Category(continueCategoryId, continueCategoryId), lockKeys)))
                } else {
                    categoryAdapter.setSelected("")
                    submitSeriesPagedList(emptyList(), scrollToTop = true)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The reset flag decides whether this submission scrolls the grid to the top.
            viewModel.filteredSeries.collectLatest { series ->
                submitSeriesPagedList(series, resetSeriesGridToTopOnNextList)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.seriesList.collectLatest { _ ->
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.favouriteIds.collectLatest { ids -> seriesAdapter.updateFavouriteIds(ids) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.recentHistory.collectLatest { history ->
                val ids = RecentAndFavouriteSeries.computeRecentSeriesIds(
                    viewModel.seriesCategories.value.data.orEmpty(),
                    history,
                    viewModel.seriesList.value
                )
                // The adapter receives the ids of series found in recent history.
                seriesAdapter.recentIds = ids
            }
        }
    }
    private fun openSeriesCategoryWithParentalGate(category: Category) {
        // The check uses the lock keys current at tap time; the category is selected directly or
        // through the callback passed to requireUnlocked.
        if (ParentalControlRepository.shouldGateCategory("series", category, viewModel.parentalLockKeys.value)) {
            with(ParentalGate) { requireUnlocked("Parental PIN", "Enter PIN to open ${category.categoryName}", SeriesCategoryUnlockedCallback { selectSeriesCategory(category) }) }
        } else {
            selectSeriesCategory(category)
        }
    }

    private fun selectSeriesCategory(category: Category) {
        // Reselecting the current category keeps the remembered focus; a different one resets it.
        if (selectedCategoryId != category.categoryId) {
            resetSeriesGridToTopOnNextList = true
            lastFocusedSeriesId = -1
            lastFocusedSeriesPosition = -1
            pendingGridFocusRestore = false
        }
        // An active search is cleared before the category filter is applied.
        if (currentSearchQuery.isNotBlank()) viewModel.searchSeries("")
        selectedCategoryId = category.categoryId
        categoryAdapter.setSelected(category.categoryId)
        viewModel.filterSeriesByCategory(category.categoryId)
    }

    private fun openSeriesDetail(seriesId: Int, name: String?, cover: String?) {
        // The view model's series info is cleared before the detail screen opens.
        viewModel.clearSeriesInfo()
        // The detail screen replaces contentContainer in the parent's manager under the
        // "series_detail" back stack entry, so going back recreates this view and onResume
        // restores focus from the remembered id.
        parentFragmentManager.beginTransaction()
            .replace(R.id.contentContainer, SeriesDetailFragment.newInstance(seriesId, name, cover))
            .addToBackStack("series_detail")
            .commit()
    }

    private fun openSeriesDetailWithParentalGate(series: SeriesStream) {
        // Items opened from the continue-watching, favourites or latest rows are checked against
        // their own category's gate. Items from other rows open without a further check.
        if (selectedCategoryId == "__xstream_series_continue" || selectedCategoryId == "__xstream_series_favourites" || selectedCategoryId == "__xstream_series_latest") {
            requireSeriesCategoryUnlocked(series.categoryId, series.name.ifBlank { "series" }) { openSeriesDetail(series.seriesId, series.name, series.cover) }
        } else {
            openSeriesDetail(series.seriesId, series.name, series.cover)
        }
    }

    /**
     * When the category is not gated, onAllowed runs at once with no prompt.
     */
    private fun requireSeriesCategoryUnlocked(categoryId: String?, label: String = "adult content", onAllowed: () -> Unit) {
        if (!isSeriesCategoryGated(categoryId)) {
            onAllowed()
            return
        }
        with(ParentalGate) { requireUnlocked("Parental PIN", "Enter PIN to open $label", SeriesCategoryUnlockedCallback(onAllowed)) }
    }

    private fun isSeriesCategoryGated(categoryId: String?): Boolean {
        // Null or blank ids are never gated.
        if (categoryId.isNullOrBlank()) return false
        // The id is resolved against the currently loaded categories; if absent, null is passed on
        // and the gate result depends on shouldGateCategory alone.
        val category = viewModel.seriesCategories.value.data?.firstOrNull { it.categoryId == categoryId }
        return ParentalControlRepository.shouldGateCategory("series", category, viewModel.parentalLockKeys.value)
    }

    private fun installTvFocusRecovery() {
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        // The root takes keys when no focused child handles them, so lost focus can be recovered.
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only Enter and the range up, down, left, right and center on the D-pad are handled;
            // every other key passes through.
            if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER) return@setOnKeyListener false
            val focused = binding.root.findFocus()
            val parent = binding.root
            // Focus that is missing, outside this screen, on the root or on the refresh layout is
            // pulled back into the grid and the key is consumed.
            if (focused == null || !isViewInside(focused, parent) || focused == parent || focused == binding.refreshLayout) {
                restoreSeriesGridFocus()
                true
            } else {
                false
            }
        }
        // The refresh layout is kept unfocusable so D-pad focus cannot land on it.
        binding.refreshLayout.isFocusable = false
        binding.refreshLayout.isFocusableInTouchMode = false
    }

    /**
     * Walks up the parent chain; it stops when a parent is not a View, as at the top of the
     * window.
     */
    private fun isViewInside(view: View, parent: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    private fun restoreSeriesGridFocus() {
        if (_binding == null) return
        // The first post lets pending adapter updates lay out before the target position is
        // chosen.
        binding.secondaryList.post {
            if (_binding == null) return@post
            val itemCount = seriesAdapter.itemCount
            // An empty grid sends focus to the category list and ends any pending restore.
            if (itemCount <= 0) {
                binding.primaryList.requestFocus()
                pendingGridFocusRestore = false
                return@post
            }
            // The id wins if still listed; e.g. id found at index 7 gives 7, and if not found, a
            // stored position of 120 with 60 items falls back to 0.
            val position = when {
                lastFocusedSeriesId != -1 -> seriesAdapter.currentList.indexOfFirst { it.seriesId == lastFocusedSeriesId }.takeIf { it >= 0 }
                    ?: lastFocusedSeriesPosition.takeIf { it in 0 until itemCount }
                    ?: 0
                lastFocusedSeriesPosition in 0 until itemCount -> lastFocusedSeriesPosition
                else -> 0
            }
            lastFocusedSeriesPosition = position
            binding.secondaryList.scrollToPosition(position)
            // The second post waits for the scroll to lay out the target holder.
            binding.secondaryList.post {
                if (_binding == null) return@post
                val holder = binding.secondaryList.findViewHolderForAdapterPosition(position)
                val target = holder?.itemView
                if (target != null) {
                    target.isFocusable = true
                    target.isFocusableInTouchMode = true
                    target.requestFocus()
                    pendingGridFocusRestore = false
                } else {
                    // The holder is not laid out yet, so the restore stays pending for the attach
                    // listener and the list holds focus meanwhile.
                    pendingGridFocusRestore = true
                    binding.secondaryList.requestFocus()
                }
            }
        }
    }

    private fun maybeLoadMoreSeriesItems() {
        if (_binding == null) return
        // Nothing is done once every item is already shown.
        if (currentSeriesVisibleCount >= currentSeriesFullList.size) return
        val manager = binding.secondaryList.layoutManager as? GridLayoutManager ?: return
        val lastVisible = manager.findLastVisibleItemPosition()
        if (lastVisible == RecyclerView.NO_POSITION) return
        if (lastVisible >= currentSeriesVisibleCount - LOAD_MORE_THRESHOLD) {
            // The focused adapter position is recorded so focus can be requested on the same item
            // after the longer list is applied.
            val focusedPosition = binding.secondaryList.findFocus()?.let { binding.secondaryList.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
            // Growth is capped at the full size; with 200 items and 60 shown, this gives 120, then
            // 180, then 200.
            currentSeriesVisibleCount = minOf(currentSeriesVisibleCount + PAGE_SIZE, currentSeriesFullList.size)
            seriesAdapter.submitList(currentSeriesFullList.take(currentSeriesVisibleCount)) {
                if (_binding == null) return@submitList
                if (focusedPosition != RecyclerView.NO_POSITION) {
                    binding.secondaryList.post {
                        if (_binding == null) return@post
                        binding.secondaryList.findViewHolderForAdapterPosition(focusedPosition)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Each new list restarts paging at the first page, at most 60 items; the callback runs after
     * the adapter has applied the list.
     */
    internal fun submitSeriesPagedList(series: List<SeriesStream>, scrollToTop: Boolean) {
        currentSeriesFullList = series
        currentSeriesVisibleCount = minOf(PAGE_SIZE, series.size)
        seriesAdapter.submitList(series.take(currentSeriesVisibleCount)) {
            if (scrollToTop && _binding != null) {
                binding.secondaryList.stopScroll()
                binding.secondaryList.scrollToPosition(0)
                resetSeriesGridToTopOnNextList = false
            } else if (pendingGridFocusRestore || _binding?.root?.findFocus() == null) {
                restoreSeriesGridFocus()
            }
        }
    }
}
