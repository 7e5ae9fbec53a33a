/*
 * Shows one live stream's recorded (catch-up) programmes, grouped into day tabs and driven by a
 * D-pad. newInstance packs the stream fields into arguments. onViewCreated reads them, builds the
 * header and list, asks the shared view model for the full EPG and collects its state. Each data
 * state is filtered to finished programmes inside the archive window, turned into day tabs, and
 * cut down to the selected day. dateTabs, selectedDayStartSec and selectedDayEndSec are shared by
 * the tab row, the list and the focus helpers, which pass focus between the back button, the tabs
 * and the list.
 */
package com.vallador.player.ui.live

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallador.player.ResourceIds
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.LiveStream
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.utils.setupLongPressTouch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CatchupFragment : Fragment() {

    /**
     * Scoped to the activity, so the catchupEpg state read here and the playCatchup calls go
     * through the activity's model.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    private lateinit var adapter: CatchupProgramAdapter

    private var streamId = 0
    private var streamName = ""
    private var streamIcon = ""
    /**
     * Finished programmes in the archive window, newest first; every per-day filter reads from
     * this list.
     */
    private var allRecordedPrograms: List<EpgEntry> = emptyList()
    /**
     * One tab per distinct local day, oldest first. A tab's index here equals its child index in
     * the date tabs row, and focusSelectedDateTab relies on that.
     */
    private var dateTabs: List<CatchupDateTab> = emptyList()
    /**
     * The selected day is matched by its start second; both bounds are 0 while there are no tabs,
     * and the end bound is exclusive.
     */
    private var selectedDayStartSec = 0L
    private var selectedDayEndSec = 0L
    /**
     * Set once a non-forced focus request goes ahead, so later list refreshes do not pull focus
     * back; forced requests ignore it.
     */
    private var initialFocusRequested = false

    /**
     * Covers the half-open range [startSec, endSec) from one local midnight to the next.
     */
    private data class CatchupDateTab(
        val label: String,
        val startSec: Long,
        val endSec: Long
    )

    companion object {
        /**
         * 86,400 seconds.
         */
        private const val DAY_SECONDS = 24 * 60 * 60L
        private const val ARG_STREAM_ID      = "stream_id"
        private const val ARG_STREAM_NAME    = "stream_name"
        private const val ARG_STREAM_ICON    = "stream_icon"
        private const val ARG_ARCHIVE_DURATION = "archive_duration"

        fun newInstance(stream: LiveStream) = CatchupFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_STREAM_ID,      stream.streamId)
                putString(ARG_STREAM_NAME, stream.name)
                putString(ARG_STREAM_ICON, stream.streamIcon)
                putInt(ARG_ARCHIVE_DURATION, stream.tvArchiveDuration)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(ResourceIds.LayoutIds.fragment_catchup, container, false)

    override fun onResume() {
        super.onResume()
        // Forced after a 120 ms delay so focus lands on a tab or the list even if another view
        // already holds it when the fragment resumes.
        view?.postDelayed({ requestCatchupInitialFocus(force = true) }, 120L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All setup, including the adapter, happens only when arguments are present.
        arguments?.let { args ->
            streamId   = args.getInt(ARG_STREAM_ID)
            streamName = args.getString(ARG_STREAM_NAME) ?: ""
            streamIcon = args.getString(ARG_STREAM_ICON) ?: ""
            // Read from tvArchiveDuration and used as a number of days.
            val archiveDays = args.getInt(ARG_ARCHIVE_DURATION)

            view.findViewById<TextView>(ResourceIds.ViewIds.tv_stream_name).text = streamName
            view.findViewById<TextView>(ResourceIds.ViewIds.tv_archive_info).text =
                if (archiveDays > 0) "$archiveDays days of archive available" else "Archive"

            val posterView = view.findViewById<ImageView>(ResourceIds.ViewIds.iv_stream_icon)
            // With an empty icon URL, no image load is started.
            if (streamIcon.length > 0) {
                Glide.with(posterView).load(streamIcon).placeholder(ResourceIds.DrawableIds.default_stream_icon)
                    .into(posterView)
            }

            val closeBtn = view.findViewById<View>(ResourceIds.ViewIds.btn_back)
            closeBtn.setupLongPressTouch()
            closeBtn.setOnClickListener { parentFragmentManager.popBackStack() }
            // DPAD_DOWN from the back button jumps to the selected date tab, and the key is
            // consumed.
            closeBtn.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusSelectedDateTab()
                    true
                } else {
                    false
                }
            }

            // Minimal stream carrying what catch-up playback needs
            val fakeStream = LiveStream(
                streamId = streamId,
                name = streamName,
                streamIcon = streamIcon,
                tvArchive = 1,
                tvArchiveDuration = archiveDays
            )

            // onMoveDate shifts relative to the current tab; selectDateAt clamps the result.
            // onFirstRowUp sends focus back up to the tabs.
            adapter = CatchupProgramAdapter(
                onMoveDate = { delta -> selectDateAt(currentDateIndex() + delta, moveFocus = true) },
                onFirstRowUp = { focusSelectedDateTab() },
                onProgramClick = { program -> viewModel.playCatchup(fakeStream, program) }
            )

            val rv = view.findViewById<RecyclerView>(ResourceIds.ViewIds.rv_programs)
            rv.layoutManager = LinearLayoutManager(requireContext())
            rv.adapter = adapter
            installCatchupDpadNavigation(rv)

            // Results arrive through catchupEpg, which the block below collects.
            viewModel.loadFullEpg(streamId, streamName, archiveDays)

            // Tied to the view's lifecycle, so collection stops when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.catchupEpg.collectLatest { state ->
                    val progress = view.findViewById<ProgressBar>(ResourceIds.ViewIds.progress_bar)
                    val emptyTxt = view.findViewById<TextView>(ResourceIds.ViewIds.tv_empty)

                    // Loading is checked before data, and data before error. A state with none of
                    // these leaves the screen unchanged.
                    when {
                        state.isLoading -> { progress.visibility = View.VISIBLE; emptyTxt.visibility = View.GONE }
                        state.data != null -> {
                            progress.visibility = View.GONE
                            val nowSec = System.currentTimeMillis() / 1000
                            // An archive length of 0 or less still gives a one-day window. With 3
                            // days and nowSec 1,000,000, minStartSec is 1,000,000 − 259,200 =
                            // 740,800.
                            val boundedDays = if (archiveDays > 0) archiveDays else 1
                            val minStartSec = nowSec - boundedDays * DAY_SECONDS
                            // Keep only finished programmes inside the archive window
                            val recordedPrograms = state.data.filter { program ->
                                program.startTimestamp > 0L &&
                                    program.stopTimestamp > program.startTimestamp &&
                                    program.stopTimestamp <= nowSec &&
                                    program.startTimestamp >= minStartSec &&
                                    (program.hasArchive == 1 || archiveDays > 0)
                            }
                            allRecordedPrograms = recordedPrograms.sortedByDescending { it.startTimestamp }
                            setupDateTabsFromPrograms()
                            showSelectedDatePrograms()
                        }
                        state.error != null -> {
                            progress.visibility = View.GONE
                            emptyTxt.text = "Error: ${state.error}"; emptyTxt.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun setupDateTabsFromPrograms() {
        val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        // Sorted ascending, so the last tab is the newest day.
        val programDays = allRecordedPrograms
            .map { startOfDaySec(it.startTimestamp) }
            .distinct()
            .sorted()
        // Adding 1.5 days (129,600 s) to a midnight lands mid-way through the next day.
        // startOfDaySec then snaps back to that day's midnight, so a one-hour shift cannot skip or
        // repeat a day.
        dateTabs = programDays.map { dayStart ->
            CatchupDateTab(
                label = formatter.format(Date(dayStart * 1000L)),
                startSec = dayStart,
                // The next midnight: 23 or 25 hours away on a daylight-saving changeover.
                endSec = startOfDaySec(dayStart + DAY_SECONDS * 3 / 2)
            )
        }
        // With no programmes, the selection is cleared and renderDateTabs hides the row.
        if (dateTabs.isEmpty()) {
            selectedDayStartSec = 0L
            selectedDayEndSec = 0L
            renderDateTabs()
            return
        }
        // A reload keeps the chosen day if it still has programmes; otherwise the last tab, the
        // most recent day, is selected.
        if (dateTabs.none { it.startSec == selectedDayStartSec }) {
            selectedDayStartSec = dateTabs.last().startSec
            selectedDayEndSec = dateTabs.last().endSec
        }
        renderDateTabs()
    }

    private fun renderDateTabs() {
        // Returns quietly once the view is gone. Otherwise every tab view is rebuilt from scratch
        // on each call.
        val row = view?.findViewById<LinearLayout>(ResourceIds.ViewIds.date_tabs_row) ?: return
        val dateNav = view?.findViewById<TextView>(ResourceIds.ViewIds.tv_date_label)
        row.removeAllViews()
        row.visibility = if (dateTabs.isEmpty()) View.GONE else View.VISIBLE
        dateNav?.visibility = if (dateTabs.isEmpty()) View.GONE else View.VISIBLE
        val textColor = ContextCompat.getColor(requireContext(), ResourceIds.ColorIds.date_tab_text)

        // Each listener captures its tab's index, so listeners stay correct only because the row
        // is rebuilt whenever dateTabs changes.
        dateTabs.forEachIndexed { index, tab ->
            row.addView(TextView(requireContext()).apply {
                text = tab.label
                setTextColor(textColor)
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                minimumWidth = dp(128)
                minimumHeight = dp(44)
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                background = ContextCompat.getDrawable(requireContext(), ResourceIds.DrawableIds.bg_date_tab)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                // The selected flag drives the tab background's selected state.
                isSelected = tab.startSec == selectedDayStartSec
                setupLongPressTouch()
                setOnClickListener { selectDateAt(index); focusFirstProgram() }
                setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        // Neighbouring days are clamped at the ends: pressing left on the first
                        // tab keeps the same day but still re-requests focus.
                        KeyEvent.KEYCODE_DPAD_LEFT -> selectDateAt(index - 1, moveFocus = true)
                        KeyEvent.KEYCODE_DPAD_RIGHT -> selectDateAt(index + 1, moveFocus = true)
                        KeyEvent.KEYCODE_DPAD_DOWN -> focusFirstProgram()
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_DPAD_CENTER -> { selectDateAt(index); focusFirstProgram() }
                        else -> return@setOnKeyListener false
                    }
                    true
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = dp(6)
                }
            })
        }
    }

    /**
     * Out-of-range indexes are clamped, e.g. −1 with three tabs becomes 0. Tabs and list are
     * redrawn only when the day actually changes.
     */
    private fun selectDateAt(index: Int, moveFocus: Boolean = false) {
        if (dateTabs.isEmpty()) return
        val safeIndex = index.coerceIn(0, dateTabs.lastIndex)
        val tab = dateTabs[safeIndex]
        if (selectedDayStartSec != tab.startSec) {
            selectedDayStartSec = tab.startSec
            selectedDayEndSec = tab.endSec
            renderDateTabs()
            showSelectedDatePrograms()
        }
        if (moveFocus) {
            // Posted so focus is requested after renderDateTabs has replaced the tab views.
            getView()?.post { focusSelectedDateTab() }
        }
    }

    private fun showSelectedDatePrograms() {
        // Half-open range, so a programme starting exactly at the next midnight belongs to the
        // next day.
        val selected = allRecordedPrograms
            .filter { it.startTimestamp >= selectedDayStartSec && it.startTimestamp < selectedDayEndSec }
            .sortedByDescending { it.startTimestamp }
        adapter.submitList(selected)
        // Non-forced, so only the first populated list moves focus.
        requestCatchupInitialFocus(force = false)

        val empty = view?.findViewById<TextView>(ResourceIds.ViewIds.tv_empty) ?: return
        empty.visibility = if (selected.isEmpty()) View.VISIBLE else View.GONE
        // Separates "nothing recorded at all" from "nothing on this day".
        empty.text = if (dateTabs.isEmpty()) "No recorded programmes available" else "No recorded programmes for this date"
    }

    /**
     * Retries until a tab or the first programme takes focus. The delay is attempt × 80 ms, at
     * least 16 ms: 16, 80, 160 … 640 ms. Retrying stops after attempt 8.
     */
    private fun requestCatchupInitialFocus(force: Boolean, attempt: Int = 0) {
        val currentView = view ?: return
        if (!force && initialFocusRequested) return
        // With nothing to focus, the method returns before setting the flag, so a later call can
        // still try.
        if (dateTabs.isEmpty() && adapter.itemCount <= 0) return

        initialFocusRequested = true
        val delay = (attempt * 80L).coerceAtLeast(16L)
        currentView.postDelayed({
            // The fragment may have been detached or lost its view before the delayed runnable
            // runs.
            if (!isAdded || view == null) return@postDelayed
            val focused = requireActivity().currentFocus
            // Unless forced, focus is taken only from nothing, the back button or the list
            // container itself, not from a row the user is on.
            if (force || focused == null || focused.id == ResourceIds.ViewIds.btn_back || focused.id == ResourceIds.ViewIds.rv_programs) {
                // The selected tab is tried first, then the first programme.
                if (!focusSelectedDateTab() && !focusFirstProgram() && attempt < 8) {
                    requestCatchupInitialFocus(force = true, attempt = attempt + 1)
                }
            }
        }, delay)
    }

    /**
     * The child at currentDateIndex is the selected tab because the row is built in dateTabs
     * order. requestFocusFromTouch covers touch mode. Returns false when the row has no such
     * child.
     */
    private fun focusSelectedDateTab(): Boolean {
        val row = view?.findViewById<LinearLayout>(ResourceIds.ViewIds.date_tabs_row) ?: return false
        val scroll = view?.findViewById<HorizontalScrollView>(ResourceIds.ViewIds.date_tabs_scroll)
        val index = currentDateIndex()
        val tab = row.getChildAt(index) ?: return false
        tab.isFocusable = true
        tab.isFocusableInTouchMode = true
        val focused = tab.requestFocus() || tab.requestFocusFromTouch()
        // Scrolls so the tab sits 12 dp from the left edge, never scrolling past 0.
        scroll?.smoothScrollTo((tab.left - dp(12)).coerceAtLeast(0), 0)
        return focused
    }

    /**
     * The list container takes focus at once. The first row is focused in a post, after
     * scrollToPosition has laid it out. Returns true whenever the list has items, even if that row
     * is not yet bound.
     */
    private fun focusFirstProgram(): Boolean {
        val rv = view?.findViewById<RecyclerView>(ResourceIds.ViewIds.rv_programs) ?: return false
        if (adapter.itemCount <= 0) return false
        rv.isFocusable = true
        rv.requestFocus()
        rv.scrollToPosition(0)
        rv.post {
            val firstHolder = rv.findViewHolderForAdapterPosition(0)
            firstHolder?.itemView?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
            }
        }
        return true
    }

    /**
     * A selection not found among the tabs (−1) falls back to index 0.
     */
    private fun currentDateIndex(): Int =
        dateTabs.indexOfFirst { it.startSec == selectedDayStartSec }.coerceAtLeast(0)

    private fun installCatchupDpadNavigation(recyclerView: RecyclerView) {
        recyclerView.isFocusable = true
        // Rows get focus before the RecyclerView itself.
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Left and right change the day from anywhere in the list. Up moves normally between rows
        // and leaves for the tabs only from row 0, or when no focused row can be found.
        recyclerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    selectDateAt(currentDateIndex() - 1, moveFocus = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    selectDateAt(currentDateIndex() + 1, moveFocus = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val focused = requireActivity().currentFocus
                    val holder = focused?.let { recyclerView.findContainingViewHolder(it) }
                    val position = holder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                    if (position > 0) {
                        false
                    } else {
                        focusSelectedDateTab()
                        true
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Midnight in EpgEntry.displayTimeZone(), which the tab labels use as well. Any second during
     * a day maps to that day's 00:00:00 in seconds.
     */
    private fun startOfDaySec(timestampSec: Long): Long {
        val calendar = Calendar.getInstance(EpgEntry.displayTimeZone()).apply {
            timeInMillis = timestampSec * 1000L
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis / 1000L
    }

    /**
     * Truncates: 128 dp at density 1.5 gives 192 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
