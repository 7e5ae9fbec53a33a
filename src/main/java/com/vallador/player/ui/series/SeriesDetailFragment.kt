/*
 * Shows one series: it reads id, name and cover from the fragment arguments, paints a provisional
 * header, then asks the activity-shared HomeViewModel to load series info and reacts to two of its
 * flows. The seriesInfo flow switches between loading, content and error views, rebuilds the
 * season chips and picks the starting season. The recentHistory flow feeds saved positions to the
 * episode adapter, and the episode long-press reads its current value. Season state lives in
 * currentSeason, allEpisodes and seasonChips, which loadEpisodes and the D-pad key listeners all
 * read.
 */
package com.vallador.player.ui.series

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.vallador.player.R
import com.vallador.player.data.models.Episode
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS
import com.vallador.player.ui.TrailerActivity
import com.vallador.player.utils.setupFocusScale
import com.vallador.player.utils.setupLongPressTouch
import com.vallador.player.utils.showFragmentToast
import app.ui.binding.FragmentSeriesDetailBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Series detail screen: header, season chips and episode list.
 * Back dismisses it.
 */
class SeriesDetailFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if used outside
     * that window, so posted work checks this field first.
     */
    private var _binding: FragmentSeriesDetailBinding? = null
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated before observeData starts collecting, because the history
     * collector calls updateWatchProgress straight away.
     */
    private lateinit var episodeAdapter: EpisodeAdapter
    /**
     * Scoped to the activity, so recentHistory and seriesInfo are shared with other screens rather
     * than owned by this fragment.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    private var seriesId: Int = 0
    private var seriesName: String = ""
    private var seriesCover: String = ""
    /**
     * Placeholder until series data arrives; it is then set to the remembered or first season, and
     * season chip clicks change it.
     */
    private var currentSeason: String = "1"
    /**
     * Keys are season labels as strings; the whole map is replaced on every data emission.
     */
    private var allEpisodes: Map<String, List<Episode>> = emptyMap()
    /**
     * Filled in numeric season order, and insertion order is kept, so values.firstOrNull() is the
     * lowest season's chip.
     */
    private val seasonChips = linkedMapOf<String, Chip>()

    /**
     * A blank URL sets ic_play directly and makes no Glide request; otherwise ic_play is both
     * placeholder and error image.
     */
    private fun loadBackdropImage(url: String) {
        if (url.isBlank()) {
            binding.coverImage.setImageResource(R.drawable.ic_play)
            return
        }
        Glide.with(binding.coverImage)
            .load(url)
            .centerCrop()
            .placeholder(R.drawable.ic_play)
            .error(R.drawable.ic_play)
            .into(binding.coverImage)
    }

    private fun extractYoutubeId(raw: String): String {
        return when {
            raw.contains("youtube.com/watch") -> Uri.parse(raw).getQueryParameter("v") ?: ""
            raw.contains("youtu.be/") -> Uri.parse(raw).lastPathSegment ?: ""
            raw.contains("youtube.com/embed/") -> Uri.parse(raw).lastPathSegment ?: ""
            // The URL-pattern checks run first, so a scheme-less "youtu.be/abc" is still parsed as
            // a path rather than trimmed and used whole.
            !raw.startsWith("http") -> raw.trim()
            else -> Uri.parse(raw).getQueryParameter("v") ?: ""
        }
    }

    /**
     * ColorStateList uses the first state set that matches: focused or checked gives white, and
     * the empty set matches every other state and gives text_secondary.
     */
    private fun makeTvChipTextColors(): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.white),
            ContextCompat.getColor(requireContext(), R.color.white),
            ContextCompat.getColor(requireContext(), R.color.text_secondary)
        )
    )

    /**
     * Order matters here: the focused+checked row must come before focused alone. Otherwise a
     * focused, checked chip would match the focused row first and get colorPrimary instead of
     * accent_primary_fill.
     */
    private fun makeTvChipBackgroundColors(): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.accent_primary_fill),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.accent_primary_soft_fill),
            ContextCompat.getColor(requireContext(), R.color.chip_surface)
        )
    )

    /**
     * Any focused or checked chip gets the selected stroke; only the plain state falls through to
     * stroke_subtle.
     */
    private fun makeTvChipStrokeColors(): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.chip_stroke_selected),
            ContextCompat.getColor(requireContext(), R.color.chip_stroke_selected),
            ContextCompat.getColor(requireContext(), R.color.chip_stroke_selected),
            ContextCompat.getColor(requireContext(), R.color.stroke_subtle)
        )
    )

    companion object {
        private const val ARG_SERIES_ID = "series_id"
        private const val ARG_SERIES_NAME = "series_name"
        private const val ARG_SERIES_COVER = "series_cover"

        // Name and cover may be null; onViewCreated reads a missing string back as "".
        fun newInstance(seriesId: Int, name: String?, cover: String?): SeriesDetailFragment {
            return SeriesDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SERIES_ID, seriesId)
                    putString(ARG_SERIES_NAME, name)
                    putString(ARG_SERIES_COVER, cover)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the root view to the fragment manager; the container is
        // only passed along for layout.
        _binding = FragmentSeriesDetailBinding.inflateInto(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without arguments, the elvis return below exits right after this call. No header,
        // listeners, adapter or loading is set up in that case.
        super.onViewCreated(view, savedInstanceState)

        // Read args
        arguments?.let { args ->
            seriesId = args.getInt(ARG_SERIES_ID)
            seriesName = args.getString(ARG_SERIES_NAME) ?: ""
            seriesCover = args.getString(ARG_SERIES_COVER) ?: ""
        } ?: return

        // Set initial header
        binding.titleView.text = seriesName
        // The thumbnail has a placeholder but no error image, so a failed load leaves the
        // placeholder showing.
        Glide.with(binding.thumbnail)
            .load(seriesCover)
            .centerCrop()
            .placeholder(R.drawable.ic_play)
            .into(binding.thumbnail)
        // This uses the list cover as a provisional backdrop; the seriesInfo collector replaces it
        // once details arrive.
        loadBackdropImage(seriesCover)

        binding.btnBack.setupFocusScale(
            1.12f,
            26f
        )
        binding.btnBack.setupLongPressTouch()
        binding.btnBack.setOnClickListener { parentFragmentManager.popBackStack() }

        // Setup episode adapter
        episodeAdapter = EpisodeAdapter(
            onEpisodeClick = { episode ->
                viewModel.playEpisode(episode, seriesName, seriesId, seriesCover)
            },
            onEpisodeLongClick = { episode ->
                // Episodes with non-numeric IDs are ignored
                episode.id.toIntOrNull()?.let { epId ->
                    val hasProgress = viewModel.recentHistory.value.any {
                        // This matches any "series" history entry by stream id alone, not by
                        // series, and counts progress only above RESUME_MIN_MS.
                        it.streamId == epId && it.type == "series" && it.positionMs > RESUME_MIN_MS
                    }
                    // The long press toggles: an episode with saved progress has it cleared, and
                    // any other episode is marked watched.
                    if (hasProgress) {
                        viewModel.clearWatchProgress(epId, "series")
                        showFragmentToast("Episode progress cleared")
                    } else {
                        viewModel.markEpisodeWatched(episode, seriesName, seriesId, seriesCover)
                        showFragmentToast("Episode marked watched")
                    }
                }
            }
        )
        val rv = binding.recyclerView
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = episodeAdapter
        // Leaves nested scrolling enabled, so the list scrolls together with the enclosing
        // scrollView.
        rv.isNestedScrollingEnabled = true

        // Together these keep exactly one season chip checked, so tapping the checked chip cannot
        // uncheck it.
        binding.tagGroup.isSingleSelection = true
        binding.tagGroup.isSelectionRequired = true
        binding.btnTrailer.setupFocusScale(
            1.08f,
            22f
        )
        binding.btnTrailer.setupLongPressTouch()
        binding.btnTrailer.setOnClickListener {
            // The tag holds the raw trailer string set by the seriesInfo collector; without it the
            // click does nothing.
            val trailerRaw = binding.btnTrailer.tag as? String ?: return@setOnClickListener
            openTrailer(trailerRaw)
        }
        installTvFocusNavigation()
        // Gives focus to the back button after layout, so a remote has a starting point before
        // data loads.
        requestHeaderFocus()

        // Load series info
        viewModel.loadSeriesInfo(seriesId)
        observeData()
    }

    /**
     * Both collectors run in viewLifecycleOwner's scope, so they stop when the view is destroyed
     * and do not touch a null binding.
     */
    private fun observeData() {
        // Push saved playback positions of series episodes to the episode list
        viewLifecycleOwner.lifecycleScope.launch {
            // For duplicate stream ids, associate keeps the last entry in history order.
            viewModel.recentHistory.collectLatest { history ->
                val watchProgressMap = history
                    .filter { it.type == "series" && it.positionMs > RESUME_MIN_MS }
                    .associate { it.streamId to it.positionMs }
                episodeAdapter.updateWatchProgress(watchProgressMap)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.seriesInfo.collectLatest { state ->
                when {
                    // isLoading is tested first, so a loading state hides old data or errors even
                    // if those fields are still set.
                    state.isLoading -> {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.scrollView.visibility = View.GONE
                        binding.errorView.visibility = View.GONE
                    }
                    state.data != null -> {
                        binding.progressBar.visibility = View.GONE
                        binding.scrollView.visibility = View.VISIBLE

                        val info = state.data
                        // A null episode map becomes empty, which produces no chips and leaves the
                        // episode list unchanged.
                        allEpisodes = info.episodes ?: emptyMap()

                        // Header: prefer backdrop, then first season cover, then list cover
                        val backdrop = info.info?.backdropPath?.firstOrNull { it.isNotBlank() }
                            ?: info.seasons
                            ?.sortedBy { it.seasonNumber }
                            ?.firstOrNull { it.coverBig.isNotBlank() }
                            ?.coverBig
                            ?: seriesCover
                        // Example: with no non-blank backdrop, and season covers "" for season 1
                        // and "b.jpg" for season 2, the header uses "b.jpg"; with none at all it
                        // falls back to the list cover.
                        loadBackdropImage(backdrop)
                        binding.plotView.text = info.info?.plot?.takeIf { it.isNotBlank() } ?: "No description available."

                        val trailerRaw = info.info?.youtubeTrailer.orEmpty()
                        if (trailerRaw.isNotBlank()) {
                            // The raw string is kept on the button and is only parsed when the
                            // button is clicked.
                            binding.btnTrailer.tag = trailerRaw
                            binding.btnTrailer.visibility = View.VISIBLE
                        } else {
                            binding.btnTrailer.visibility = View.GONE
                        }

                        // Build season chips — remove old ones first
                        binding.tagGroup.removeAllViews()
                        seasonChips.clear()

                        // Numeric sort: "10","2","1" becomes "1","2","10", where a string sort
                        // would give "1","10","2". Non-numeric labels count as 0, and the stable
                        // sort keeps their map order.
                        val seasons = allEpisodes.keys.sortedBy { it.toIntOrNull() ?: 0 }
                        for (season in seasons) {
                            val chip = Chip(requireContext()).apply {
                                // A generated id lets tagGroup.check address this chip later.
                                id = View.generateViewId()
                                text = "Season $season"
                                isCheckable = true
                                isClickable = true
                                isFocusable = true
                                isFocusableInTouchMode = true
                                // The view minimum and the chip's own minimum come from the same
                                // dimension, so the chip is never shorter than h5_touch_min.
                                minHeight = resources.getDimensionPixelSize(R.dimen.h5_touch_min)
                                chipMinHeight = resources.getDimension(R.dimen.h5_touch_min)
                                chipStartPadding = resources.getDimension(R.dimen.chip_h_padding)
                                chipEndPadding = resources.getDimension(R.dimen.chip_h_padding)
                                textStartPadding = 0f
                                textEndPadding = 0f
                                textSize = 13f
                                setTextColor(
                                    makeTvChipTextColors()
                                )
                                chipBackgroundColor =
                                    makeTvChipBackgroundColors()
                                chipStrokeColor =
                                    makeTvChipStrokeColors()
                                chipStrokeWidth = resources.getDimension(R.dimen.stroke_chip)
                                rippleColor = ColorStateList.valueOf(
                                    ContextCompat.getColor(requireContext(), R.color.touch_ripple)
                                )
                                setupFocusScale(
                                    1.08f,
                                    22f
                                )
                                setupLongPressTouch()
                                setOnClickListener {
                                    // Clicking the season already shown does nothing, which avoids
                                    // resubmitting the list and jumping back to the top.
                                    if (currentSeason != season) {
                                        currentSeason = season
                                        loadEpisodes(season)
                                    }
                                }
                            }
                            binding.tagGroup.addView(chip)
                            seasonChips[season] = chip
                        }

                        // Auto-select the first season containing an episode of this series
                        // with saved progress; otherwise the first season.
                        if (seasons.isNotEmpty()) {
                            // Unlike the long-press check, this only counts entries whose
                            // categoryId equals this series id. The set is used only to test
                            // membership.
                            val watchedEpisodeIds = viewModel.recentHistory.value
                                .filter {
                                    it.type == "series" &&
                                        it.categoryId == seriesId.toString() &&
                                        it.positionMs > RESUME_MIN_MS
                                }
                                .sortedByDescending { it.watchedAt }
                                .map { it.streamId.toString() }
                                .toSet()

                            // This picks the lowest-numbered season that has any watched episode,
                            // not the most recently watched one. Example: progress in seasons 3
                            // and 1 selects season 1.
                            val watchedSeason = seasons.firstOrNull { season ->
                                allEpisodes[season].orEmpty().any { it.id in watchedEpisodeIds }
                            }
                            currentSeason = watchedSeason ?: seasons.first()
                            // Checking the chip here makes loadEpisodes skip its own check call.
                            seasonChips[currentSeason]?.let { binding.tagGroup.check(it.id) }
                            loadEpisodes(currentSeason)
                            // Rebuilding the chips can move focus, so focus returns to the back
                            // button.
                            requestHeaderFocus()
                        }
                    }
                    state.error != null -> {
                        binding.progressBar.visibility = View.GONE
                        binding.errorView.text = state.error
                        binding.errorView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun installTvFocusNavigation() {
        binding.root.isFocusableInTouchMode = true
        // All three listeners act only on ACTION_DOWN and return false for other actions, so
        // key-up events go to default handling.
        binding.btnBack.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Down moves to the selected season chip, then to the first chip, and to the
                // episode list when there are no chips.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val target = seasonChips[currentSeason]
                        ?: seasonChips.values.firstOrNull()
                    if (target != null) {
                        target.requestFocus()
                    } else {
                        binding.recyclerView.requestFocus()
                    }
                    true
                }
                // Center and Enter also close the screen, because on the back button they mean
                // "activate back".
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    parentFragmentManager.popBackStack()
                    true
                }
                else -> false
            }
        }
        binding.tagGroup.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    binding.btnBack.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> {
                    parentFragmentManager.popBackStack()
                    true
                }
                else -> false
            }
        }
        // Returning true consumes the key; returning false lets the normal focus search move
        // focus.
        binding.recyclerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val layoutManager =
                        binding.recyclerView.layoutManager as? LinearLayoutManager
                    val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: 0
                    // Example: if item 3 is the first visible one, Up is left to the list so it
                    // scrolls; only at the top does focus jump to the season chips.
                    if (firstVisible > 0) return@setOnKeyListener false
                    val target = seasonChips[currentSeason]
                        ?: seasonChips.values.firstOrNull()
                    if (target != null) {
                        target.requestFocus()
                    } else {
                        binding.btnBack.requestFocus()
                    }
                    true
                }
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> {
                    parentFragmentManager.popBackStack()
                    true
                }
                else -> false
            }
        }
    }

    private fun requestHeaderFocus() {
        // Posting runs after the current layout pass. The _binding check covers a view destroyed
        // before the runnable runs.
        binding.btnBack.post {
            if (_binding != null) {
                binding.btnBack.isFocusable = true
                binding.btnBack.isFocusableInTouchMode = true
                binding.btnBack.requestFocus()
            }
        }
    }

    private fun openTrailer(raw: String) {
        // A blank string exits silently, but a non-blank string with no usable id shows a toast.
        if (raw.isBlank()) return
        val videoId = extractYoutubeId(raw)
        if (videoId.isBlank()) {
            showFragmentToast("Trailer not available")
            return
        }
        // Only the extracted id is passed on, not the raw URL.
        TrailerActivity.start(requireContext(), videoId)
    }

    private fun loadEpisodes(season: String) {
        val selectedChip = seasonChips[season]
        // Selecting an already-checked chip is skipped so the group does not get a redundant check
        // call.
        if (selectedChip != null && !selectedChip.isChecked) {
            binding.tagGroup.check(selectedChip.id)
        }
        // A season missing from the map shows an empty list with "0 episodes" rather than failing.
        val episodes = allEpisodes[season] ?: emptyList()
        episodeAdapter.submitList(episodes)
        // Example: season "2" with eight episodes shows "Season 2 · 8 episodes".
        binding.seasonInfoView.text = "Season $season · ${episodes.size} episodes"
        // Resets the scroll to the top so a new season starts at its first episode.
        binding.recyclerView.scrollToPosition(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to stop the destroyed
        // view being used or retained.
        _binding = null
    }
}
