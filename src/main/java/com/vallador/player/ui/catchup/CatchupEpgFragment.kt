/*
 * Lists a channel's already-finished programmes under one tab per calendar day, and starts catchup
 * playback of the one the user picks through the activity-shared HomeViewModel. onViewCreated
 * reads the arguments, wires views and D-pad handlers, asks the view model to load the channel's
 * full EPG and collects fullEpg. Each data emission runs recordedProgramsFrom, then
 * setupDateTabsFromPrograms with renderDateTabs, then showSelectedDatePrograms. The chosen day
 * lives in selectedDayStartSec/selectedDayEndSec, and chips, list keys, adapter callbacks and root
 * keys all change it through selectDateAt. For remote-control use, scheduleCatchupInitialFocus
 * starts a chain of delayed retries that keeps pushing focus onto a chip or programme row.
 */
package com.vallador.player.ui.catchup

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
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
import com.vallador.player.ui.HomeViewModel
import com.vallador.player.utils.TouchFocusHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Catchup — shows recorded (catchup-available) programmes.
 *
 * • Date tabs allow selecting a past day to show recordings from that day
 * • Only hasArchive=1 programmes are shown when available
 */
class CatchupEpgFragment : Fragment() {

    /**
     * Scoped to the activity, so the load and playCatchup calls go to the same HomeViewModel
     * instance that other screens of that activity share.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    private var streamId: Int = 0
    private var channelName: String = ""
    private var archiveDays: Int = 0
    /**
     * The selected day is the half-open range [start, end) in epoch seconds; both are 0 while
     * there are no tabs, and start alone identifies the selected tab.
     */
    private var selectedDayStartSec: Long = 0L
    private var selectedDayEndSec: Long = 0L
    /**
     * Set after the first focus attempt has run, so later list refreshes don't pull focus back
     * unless forced; pendingFocusAttempts counts runs of the current retry chain, which stops at
     * 12.
     */
    private var initialFocusRequested = false
    private var pendingFocusAttempts = 0
    /**
     * Assigned in onViewCreated; showSelectedDatePrograms and the focus helpers read it
     * afterwards.
     */
    private lateinit var adapter: CatchupProgramAdapter

    /**
     * Held newest first after filtering, while dateTabs is ordered oldest day first.
     */
    private var allRecordedPrograms: List<EpgEntry> = emptyList()
    private var dateTabs: List<CatchupDateTab> = emptyList()

    /**
     * label is the formatted date shown on the chip; startSec is that day's local midnight and
     * endSec the next midnight.
     */
    private data class CatchupDateTab(val label: String, val startSec: Long, val endSec: Long)

    /**
     * Falls back to 0 when no tab matches the selection, for example before any tabs exist.
     */
    private fun currentDateIndex(): Int = dateTabs.indexOfFirst { it.startSec == selectedDayStartSec }.takeIf { it >= 0 } ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(ResourceIds.LayoutIds.fragment_catchup_epg, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume posts a forced focus attempt 120 ms later, giving the view time to be laid
        // out first.
        view?.postDelayed({ scheduleCatchupInitialFocus(force = true) }, 120)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, the method returns before the title, adapter, listeners or EPG load
        // are set up.
        val bundle = arguments ?: return
        streamId    = bundle.getInt(ARG_STREAM_ID)
        channelName = bundle.getString(ARG_CHANNEL_NAME) ?: ""
        archiveDays = bundle.getInt(ARG_ARCHIVE_DAYS)
        val icon    = bundle.getString(ARG_ICON) ?: ""

        val tvTitle     = view.findViewById<TextView>(ResourceIds.ViewIds.tv_channel_title)
        val ivIcon      = view.findViewById<ImageView>(ResourceIds.ViewIds.iv_channel_icon)
        val btnBack     = view.findViewById<ImageButton>(ResourceIds.ViewIds.btn_back)
        val rv          = view.findViewById<RecyclerView>(ResourceIds.ViewIds.rv_programs)
        val progressBar = view.findViewById<ProgressBar>(ResourceIds.ViewIds.progress_bar)
        val tvEmpty     = view.findViewById<TextView>(ResourceIds.ViewIds.tv_empty)
        val dateScroll  = view.findViewById<HorizontalScrollView>(ResourceIds.ViewIds.date_scroll)
        val dateRow     = view.findViewById<LinearLayout>(ResourceIds.ViewIds.date_row)

        // Only the date chips and the programme rows take focus; their containers and the back button don't.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        dateScroll.isFocusable = false
        dateScroll.isFocusableInTouchMode = false
        dateRow.isFocusable = false
        dateRow.isFocusableInTouchMode = false
        btnBack.isFocusable = false
        btnBack.isFocusableInTouchMode = false

        // Root key handling only fires while the root view itself holds focus, which is why the
        // root was made focusable above.
        installRootCatchupDpadNavigation(view)
        tvTitle.text = "$channelName — Catchup"
        if (icon.isNotEmpty()) {
            Glide.with(ivIcon).load(icon).placeholder(ResourceIds.DrawableIds.ic_channel_placeholder).into(ivIcon)
        }

        TouchFocusHelper.setupLongPressTouch(btnBack)

        // Pops this fragment from the back stack of the manager that added it.
        btnBack.setOnClickListener { parentFragmentManager.popBackStack() }
        // DOWN on the back button hands focus to the selected date chip instead of moving it by
        // geometry.
        btnBack.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusSelectedDateTab()
                true
            } else {
                false
            }
        }

        // onMoveDate gets a direction such as -1 or +1; selectDateAt clamps the result to the tab
        // range. The trailing lambda plays the clicked programme using its own start and stop
        // timestamps.
        adapter = CatchupProgramAdapter(
            onMoveDate = { direction -> selectDateAt(currentDateIndex() + direction, scroll = true) },
            onFirstRowUp = { focusSelectedDateTab() },
        ) { programme ->
            viewModel.playCatchup(channelName, programme.decodedTitle(), streamId, programme.startTimestamp, programme.stopTimestamp)
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        installCatchupDpadNavigation(rv)

        // With requireArchiveHistory set, the archive request is bounded by archiveDays; results
        // arrive through fullEpg below.
        viewModel.loadFullEpgForChannel(streamId, requireArchiveHistory = true, channelName, archiveDays)
        viewLifecycleOwner.lifecycleScope.launch {
            // The branches are checked in order, so a loading state shows the spinner even if it
            // carries data. A state with none of the three set leaves the screen unchanged.
            viewModel.fullEpg.collectLatest { state ->
                when {
                    state.isLoading -> {
                        progressBar.visibility = View.VISIBLE
                        tvEmpty.visibility = View.GONE
                    }
                    state.data != null -> {
                        progressBar.visibility = View.GONE
                        allRecordedPrograms = recordedProgramsFrom(state.data.epgListings)
                        setupDateTabsFromPrograms()
                        showSelectedDatePrograms()
                    }
                    state.error != null -> {
                        progressBar.visibility = View.GONE
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = state.error
                    }
                }
            }
        }
    }

    /**
     * Snaps a timestamp to 00:00 of its day in the EPG display zone. For example, 14:30 on a day
     * becomes 00:00 of that same day in that zone, returned as epoch seconds.
     */
    private fun startOfDaySec(ts: Long): Long {
        return Calendar.getInstance(EpgEntry.displayTimeZone()).apply {
            timeInMillis = ts * 1000L
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000L
    }

    /**
     * With archiveDays = 3, minStart = now - 259200, so only programmes starting in the last three
     * days pass; archiveDays <= 0 leaves minStart at 0, which turns that age filter off.
     */
    private fun recordedProgramsFrom(entries: List<EpgEntry>): List<EpgEntry> {
        val now = System.currentTimeMillis() / 1000
        val minStart = if (archiveDays > 0) now - archiveDays.toLong() * DAY_SECONDS else 0L
        // Drops entries with no start, with stop not after start, or still running or upcoming,
        // then orders the rest newest first.
        val finished = entries
            .asSequence()
            .filter { it.startTimestamp > 0 && it.stopTimestamp > it.startTimestamp }
            .filter { it.stopTimestamp <= now } // recorded/catchup means already finished programmes
            .filter { minStart <= 0L || it.startTimestamp >= minStart }
            .sortedByDescending { it.startTimestamp }
            .toList()
        val archived = finished.filter { it.hasArchive == 1 }
        // Prefers entries flagged hasArchive == 1; when none has the flag, every finished
        // programme is shown instead.
        return archived.ifEmpty { finished }
    }

    private fun setupDateTabsFromPrograms() {
        val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).apply {
            timeZone = EpgEntry.displayTimeZone()
        }
        // Distinct local midnights, ascending, so the newest day is last. Each tab's end adds 1.5
        // days (129600 s) to its midnight and snaps back with startOfDaySec, which lands on the
        // following midnight whether that day is 23, 24 or 25 hours long.
        val days = allRecordedPrograms
            .map { startOfDaySec(it.startTimestamp) }
            .toSet()
            .sorted()
        // Each tab covers the half-open range from its midnight to the next one, which is 23 or
        // 25 hours away on a daylight-saving changeover.
        dateTabs = days.map { start ->
            CatchupDateTab(formatter.format(Date(start * 1000L)), start, startOfDaySec(start + DAY_SECONDS * 3 / 2))
        }

        // A reload keeps the current day if it still has a tab; otherwise the newest day, the last
        // tab, becomes selected.
        if (dateTabs.isEmpty()) {
            selectedDayStartSec = 0L
            selectedDayEndSec = 0L
        } else if (dateTabs.none { it.startSec == selectedDayStartSec }) {
            selectedDayStartSec = dateTabs.last().startSec
            selectedDayEndSec = dateTabs.last().endSec
        }
        renderDateTabs()
    }

    /**
     * All chips are rebuilt on every call, so a chip that held focus is removed; callers that need
     * focus back must request it again afterwards.
     */
    private fun renderDateTabs() {
        val dateRow = view?.findViewById<LinearLayout>(ResourceIds.ViewIds.date_row) ?: return
        val datesLabel = view?.findViewById<TextView>(ResourceIds.ViewIds.tv_dates_label)
        dateRow.removeAllViews()
        dateRow.visibility = if (dateTabs.isEmpty()) View.GONE else View.VISIBLE
        datesLabel?.visibility = if (dateTabs.isEmpty()) View.GONE else View.VISIBLE

        val ctx = requireContext()
        dateTabs.forEachIndexed { index, tab ->
            val chip = TextView(ctx).apply {
                text = tab.label
                setTextColor(ContextCompat.getColor(ctx, ResourceIds.ColorIds.date_tab_text))
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                minimumWidth = dp(128)
                minimumHeight = dp(44)
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                background = ContextCompat.getDrawable(ctx, ResourceIds.DrawableIds.bg_date_tab)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                // selected and activated both mark the current day, so the chip background can
                // show it even when the chip is unfocused.
                isSelected = tab.startSec == selectedDayStartSec
                isActivated = tab.startSec == selectedDayStartSec
            }
            TouchFocusHelper.setupLongPressTouch(chip)
            chip.setOnFocusChangeListener { v, hasFocus ->
                v.isSelected = hasFocus || tab.startSec == selectedDayStartSec
                v.isActivated = hasFocus || tab.startSec == selectedDayStartSec
            }
            chip.setOnClickListener {
                // Clicking selects that day without re-focusing the chip, then sends focus to the
                // first programme row.
                selectDateAt(index, scroll = false)
                focusFirstProgram()
            }
            chip.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Index -1 or one past the end is clamped inside selectDateAt, so LEFT on
                        // the oldest tab keeps that tab selected.
                        selectDateAt(index - 1, scroll = true)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        selectDateAt(index + 1, scroll = true)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        selectDateAt(index, scroll = false)
                        focusFirstProgram()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusFirstProgram()
                        true
                    }
                    else -> false
                }
            }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Chip sizes and spacing are given in dp and converted to pixels for the current
            // screen density.
            lp.marginEnd = dp(6)
            dateRow.addView(chip, lp)
        }
    }

    private fun selectDateAt(index: Int, scroll: Boolean) {
        if (dateTabs.isEmpty()) return
        // Clamping means a step past either end reselects the edge tab. Rendering and list refresh
        // happen only when the day actually changes.
        val target = dateTabs[index.coerceIn(0, dateTabs.lastIndex)]
        if (selectedDayStartSec != target.startSec) {
            selectedDayStartSec = target.startSec
            selectedDayEndSec = target.endSec
            renderDateTabs()
            showSelectedDatePrograms()
        }
        // Posting lets the rebuilt chips exist before the new selected chip takes focus and is
        // scrolled into view.
        if (scroll) view?.post { focusSelectedDateTab() }
    }

    private fun showSelectedDatePrograms() {
        // Uses the half-open range, so a programme starting exactly at the next midnight belongs
        // to the next tab.
        val selected = allRecordedPrograms
            .filter { it.startTimestamp >= selectedDayStartSec && it.startTimestamp < selectedDayEndSec }
            .sortedByDescending { it.startTimestamp }
        adapter.submitList(selected)
        // Focus is forced only until the first attempt has run; later refreshes start an unforced
        // chain.
        scheduleCatchupInitialFocus(force = !initialFocusRequested)

        val tvEmpty = view?.findViewById<TextView>(ResourceIds.ViewIds.tv_empty) ?: return
        tvEmpty.visibility = if (selected.isEmpty()) View.VISIBLE else View.GONE
        // The message says there are no recordings at all when there are no tabs, and no
        // recordings for this date otherwise.
        tvEmpty.text = if (dateTabs.isEmpty()) "No recorded programmes available" else "No recorded programmes for this date"
    }

    private fun scheduleCatchupInitialFocus(force: Boolean) {
        if (!force && initialFocusRequested) return
        // Resetting the counter gives the new chain a full 12 runs and a 20 ms first delay.
        pendingFocusAttempts = 0
        tryCatchupInitialFocus(force = force)
    }

    private fun tryCatchupInitialFocus(force: Boolean) {
        val rootView = view ?: return
        // With no tabs and no rows there is nothing to focus, so no attempt is posted.
        if (dateTabs.isEmpty() && adapter.itemCount <= 0) return

        // Focus goes to the selected date tab first, then the first programme; retried while focus is lost.
        rootView.postDelayed({
            if (!isAdded || view == null) return@postDelayed
            val current = activity?.currentFocus
            val focusInsideCatchup = current != null && isViewInside(current, view)
            val focusOnList = current?.id == ResourceIds.ViewIds.rv_programs
            // Focus is moved when forced, on the first attempt, when focus is outside this
            // fragment, or when it sits on the RecyclerView container instead of a row.
            if (force || !initialFocusRequested || !focusInsideCatchup || focusOnList) {
                // Falls back to the first programme when no chip can take focus, and to the root
                // view when neither can.
                val focused = focusSelectedDateTab() || focusFirstProgram()
                if (!focused) rootView.requestFocus()
                initialFocusRequested = true
            }

            // The first run waits 20 ms and each retry 90 ms, so 12 runs span about 20 + 11 × 90 =
            // 1010 ms. Retries continue only while focus is outside, on the RecyclerView itself,
            // or on the root.
            pendingFocusAttempts++
            if (pendingFocusAttempts < 12) {
                val afterFocus = activity?.currentFocus
                val focusLostInside = afterFocus == null || !isViewInside(afterFocus, view) || afterFocus.id == ResourceIds.ViewIds.rv_programs || afterFocus === rootView
                if (focusLostInside) tryCatchupInitialFocus(force = true)
            }
        }, if (pendingFocusAttempts == 0) 20 else 90)
    }

    /**
     * Returns whether the chip accepted focus; requestFocusFromTouch is tried when a plain request
     * is refused, such as in touch mode.
     */
    private fun focusSelectedDateTab(): Boolean {
        val dateRow = view?.findViewById<LinearLayout>(ResourceIds.ViewIds.date_row) ?: return false
        val dateScroll = view?.findViewById<HorizontalScrollView>(ResourceIds.ViewIds.date_scroll)
        val chip = dateRow.getChildAt(currentDateIndex()) ?: return false
        chip.isFocusable = true
        chip.isFocusableInTouchMode = true
        val focused = chip.requestFocus() || chip.requestFocusFromTouch()
        chip.isSelected = true
        chip.isActivated = true
        // Scrolls so the chip starts 12 dp from the strip's left edge, clamped at 0 for the first
        // chip.
        dateScroll?.smoothScrollTo((chip.left - dp(12)).coerceAtLeast(0), 0)
        return focused
    }

    /**
     * This listener receives keys only while the RecyclerView itself holds focus, not one of its
     * rows.
     */
    private fun installCatchupDpadNavigation(rv: RecyclerView) {
        rv.isFocusable = true
        rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // UP from the first row moves to the date tabs; LEFT/RIGHT switch the selected date.
        rv.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val focused = requireActivity().currentFocus
                    val vh = focused?.let { rv.findContainingViewHolder(it) }
                    // With the list itself focused, no view holder contains it, so UP is treated
                    // as leaving the first row.
                    val isFirst = vh == null || vh.bindingAdapterPosition <= 0
                    if (isFirst) {
                        focusSelectedDateTab()
                        true
                    } else {
                        false
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // LEFT and RIGHT switch days from the list without moving focus up to the
                    // chips first.
                    selectDateAt(currentDateIndex() - 1, scroll = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    selectDateAt(currentDateIndex() + 1, scroll = true)
                    true
                }
                else -> false
            }
        }
    }

    // Fallback key handling on the root view when neither a date tab nor a programme holds focus.
    private fun installRootCatchupDpadNavigation(root: View) {
        root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // DOWN tries the list first and falls back to the date chips when there are no
                    // programmes.
                    if (!focusFirstProgram()) focusSelectedDateTab()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    focusSelectedDateTab()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    selectDateAt(currentDateIndex() - 1, scroll = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    selectDateAt(currentDateIndex() + 1, scroll = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // CENTER or ENTER on the root moves into the list instead of playing anything.
                    focusFirstProgram()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Walks up the parent chain by reference and stops at the first parent that isn't a View.
     */
    private fun isViewInside(child: View, parent: View?): Boolean {
        var cur: View? = child
        while (cur != null) {
            if (cur === parent) return true
            cur = cur.parent as? View
        }
        return false
    }

    /**
     * Returns true as soon as the list has items, even if the first row's view holder isn't laid
     * out yet and the posted request finds none.
     */
    private fun focusFirstProgram(): Boolean {
        val rv = view?.findViewById<RecyclerView>(ResourceIds.ViewIds.rv_programs) ?: return false
        if (adapter.itemCount <= 0) return false
        rv.isFocusable = true
        rv.requestFocus()
        rv.scrollToPosition(0)
        // Posting waits for the scroll to lay out position 0 before its row view is looked up and
        // focused.
        rv.post {
            val vh = rv.findViewHolderForAdapterPosition(0)
            vh?.itemView?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
            }
        }
        return true
    }

    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(6) is 12.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val ARG_STREAM_ID    = "stream_id"
        private const val ARG_CHANNEL_NAME = "channel_name"
        private const val ARG_ICON         = "icon"
        private const val ARG_ARCHIVE_DAYS = "archive_days"
        // 86400 seconds, a nominal day; real day edges come from startOfDaySec.
        private const val DAY_SECONDS      = 24L * 60L * 60L

        // archiveDays defaults to 0, which recordedProgramsFrom reads as no age limit on
        // programmes.
        fun newInstance(
            streamId: Int,
            channelName: String,
            icon: String,
            archiveDays: Int = 0
        ): CatchupEpgFragment = CatchupEpgFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_STREAM_ID, streamId)
                putString(ARG_CHANNEL_NAME, channelName)
                putString(ARG_ICON, icon)
                putInt(ARG_ARCHIVE_DAYS, archiveDays)
            }
        }
    }
}
