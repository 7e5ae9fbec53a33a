/*
 * Renders each channel of a programme guide as one row: a clickable channel panel with its logo,
 * and three boxes showing a three-programme window of that channel's schedule. Each row's window
 * offset is stored in programPageByStreamId. bind reads and clamps that offset. D-pad keys or
 * clicks on the boxes call pageProgramRow, which moves the offset and rebinds only that row.
 * resetProgramPages clears every offset. Rows are identified by stream id, both for stable ids and
 * in DiffCallback, so offsets follow their channel across list updates.
 */
package com.vallador.player.ui.epg

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallador.player.R
import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.LiveStream
import com.vallador.player.utils.TouchFocusHelper
import app.ui.binding.EpgRowBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onChannelClick fires from the channel panel. onProgramClick fires from a box that holds a
 * programme, and does nothing unless supplied.
 */
class EpgAdapter(
    private val onChannelClick: (LiveStream) -> Unit,
    private val onProgramClick: (LiveStream, EpgEntry) -> Unit = { _, _ -> }
) : ListAdapter<EpgRowItem, EpgAdapter.ViewHolder>(DiffCallback()) {
    // One formatter is shared by every holder, so all start and stop times are shown in
    // EpgEntry.displayTimeZone rather than in the device zone.
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = EpgEntry.displayTimeZone()
    }
    // Maps a streamId to the index of the first visible programme in that row's sorted list, not
    // to a page number. A missing entry means 0.
    private val programPageByStreamId = mutableMapOf<Int, Int>()

    init {
        // Stable ids depend on getItemId, so each streamId must appear at most once in the list.
        setHasStableIds(true)
    }

    fun resetProgramPages() {
        // The early return skips a full rebind when no row has been paged.
        if (programPageByStreamId.isEmpty()) return
        programPageByStreamId.clear()
        notifyDataSetChanged()
    }

    // Shifts the visible program window of one channel row by the given offset, clamped to the available range.
    private fun pageProgramRow(streamId: Int, shift: Int) {
        // The row is looked up by streamId at call time, so a stale adapter position captured in a
        // listener is never used.
        val itemIndex = currentList.indexOfFirst { it.stream.streamId == streamId }
        if (itemIndex < 0) return
        val item = getItem(itemIndex)
        val maxPage = (item.programs.size - 3).coerceAtLeast(0)
        val current = programPageByStreamId[streamId] ?: 0
        // The offset moves in steps of 3 but is clamped to size minus 3, so the last window can
        // overlap the previous one. With 7 programmes, maxPage is 4, so offsets go 0 → 3 → 4.
        val next = (current + shift).coerceIn(0, maxPage)
        if (next == current) return
        programPageByStreamId[streamId] = next
        // This rebinds only this row. bind then clamps the stored offset again against its
        // filtered list.
        notifyItemChanged(itemIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = EpgRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(private val binding: EpgRowBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: EpgRowItem) {
            binding.name.text = item.stream.name
            Glide.with(binding.logo).load(item.stream.streamIcon).placeholder(R.drawable.ic_channel).error(R.drawable.ic_channel).into(binding.logo)

            // Focus scale and listeners are set again on every bind because recycled holders keep
            // listeners from their previous channel.
            TouchFocusHelper.setupFocusScale(binding.channelPanel, 1.02f, 0f)
            binding.channelPanel.isClickable = true
            binding.channelPanel.isFocusable = true
            binding.channelPanel.isFocusableInTouchMode = true
            binding.channelPanel.setOnClickListener { onChannelClick(item.stream) }
            // Only ACTION_DOWN is handled, so OK acts once per press. Returning false for other
            // keys leaves D-pad focus movement to the framework.
            binding.channelPanel.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        onChannelClick(item.stream)
                        true
                    }
                    else -> false
                }
            }

            // This is in seconds, to match the EpgEntry timestamps, which formatProgramTime
            // multiplies by 1000.
            val now = System.currentTimeMillis() / 1000
            // Entries with a non-positive start, or with a stop that is not after the start, are
            // dropped. The rest are ordered by start time.
            val programs = item.programs
                .filter { it.startTimestamp > 0 && it.stopTimestamp > it.startTimestamp }
                .sortedBy { it.startTimestamp }

            val pageSize = 3
            val maxPage = (programs.size - pageSize).coerceAtLeast(0)
            val page = (programPageByStreamId[item.stream.streamId] ?: 0).coerceIn(0, maxPage)
            // The clamped offset is written back, so the next pageProgramRow starts from what is
            // actually shown.
            programPageByStreamId[item.stream.streamId] = page
            val visiblePrograms = programs.drop(page).take(pageSize)
            val canPageBack = page > 0
            // For example, 5 programmes at offset 0 gives 3 < 5, so paging forward is allowed. At
            // offset 2 it gives 5 < 5, so it is not.
            val canPageForward = page + pageSize < programs.size

            // "NOW" and "NEXT" are only accurate for the first window, so other windows are
            // labelled "MORE".
            binding.nowLabel.text = if (page == 0) "NOW" else "MORE"
            binding.nextLabel.text = if (page == 0) "NEXT" else "MORE"
            binding.laterLabel.text = if (canPageForward) "LATER  →" else "LATER"

            // navigationDirection assigns paging roles: -1 lets the Now box page back, 1 lets the
            // Later box page forward, and 0 gives the Next box neither.
            bindProgramBox(
                card = binding.cardNow,
                titleView = binding.tvNowTitle,
                timeView = binding.tvNowTime,
                progress = binding.nowProgress,
                stream = item.stream,
                program = visiblePrograms.getOrNull(0),
                now = now,
                emptyText = "No EPG data",
                canPageBack = canPageBack,
                canPageForward = canPageForward,
                navigationDirection = -1
            )
            bindProgramBox(
                card = binding.cardNext,
                titleView = binding.tvNextTitle,
                timeView = binding.tvNextTime,
                progress = null,
                stream = item.stream,
                program = visiblePrograms.getOrNull(1),
                now = now,
                emptyText = if (canPageForward) "More programmes →" else "No next programme",
                canPageBack = canPageBack,
                canPageForward = canPageForward,
                navigationDirection = 0
            )
            bindProgramBox(
                card = binding.cardLater,
                titleView = binding.tvLaterTitle,
                timeView = binding.tvLaterTime,
                progress = null,
                stream = item.stream,
                program = visiblePrograms.getOrNull(2),
                now = now,
                emptyText = if (canPageForward) "More programmes →" else "No later programme",
                canPageBack = canPageBack,
                canPageForward = canPageForward,
                navigationDirection = 1
            )
        }

        private fun bindProgramBox(
            card: CardView,
            titleView: TextView,
            timeView: TextView,
            progress: ProgressBar?,
            stream: LiveStream,
            program: EpgEntry?,
            now: Long,
            emptyText: String,
            canPageBack: Boolean,
            canPageForward: Boolean,
            navigationDirection: Int
        ) {
            if (program == null) {
                // Empty boxes act as paging controls when more programmes exist in either direction.
                val isPagingHint = canPageForward || canPageBack
                // Empty boxes that can page stay brighter and focusable. Otherwise they are dimmed
                // and skipped by focus.
                card.alpha = if (isPagingHint) 0.82f else 0.58f
                card.isEnabled = isPagingHint
                card.isFocusable = isPagingHint
                card.isClickable = isPagingHint
                // A click on an empty box pages only when its direction matches an allowed move. A
                // click on the empty Next box does nothing.
                card.setOnClickListener {
                    when {
                        navigationDirection > 0 && canPageForward -> pageProgramRow(stream.streamId, shift = 3)
                        navigationDirection < 0 && canPageBack -> pageProgramRow(stream.streamId, shift = -3)
                    }
                }
                titleView.text = emptyText
                // Drops the programme description left by an earlier bind of the recycled holder.
                card.contentDescription = null
                titleView.setTextColor(card.context.getColor(R.color.text_dim))
                // Only the Now box shows the back hint. Other boxes clear text left from an
                // earlier bind.
                timeView.text = if (canPageBack && navigationDirection < 0) "← Earlier" else ""
                progress?.visibility = View.GONE
                // This replaces the key listener, so an empty box pages on left or right whatever
                // its direction.
                installPagingKeys(card, stream.streamId, canPageBack, canPageForward)
                return
            }

            card.alpha = 1f
            card.isEnabled = true
            card.isClickable = true
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            // The scale is slightly larger than the channel panel's 1.02, so focused programme
            // boxes stand out more.
            TouchFocusHelper.setupFocusScale(card, 1.03f, 0f)
            titleView.setTextColor(card.context.getColor(R.color.text_main))
            titleView.text = program.decodedTitle().ifBlank { "Untitled programme" }
            timeView.text = formatProgramTime(program)
            card.contentDescription = buildString {
                append(program.decodedTitle().ifBlank { "Programme" })
                append(". Press OK for actions. Press right on the Later box for more programmes.")
            }
            card.setOnClickListener { onProgramClick(stream, program) }
            // Left and right are consumed only when this box's direction allows paging. Otherwise
            // false lets focus move to the neighbouring view.
            card.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (navigationDirection < 0 && canPageBack) {
                            pageProgramRow(stream.streamId, shift = -3)
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (navigationDirection > 0 && canPageForward) {
                            pageProgramRow(stream.streamId, shift = 3)
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        onProgramClick(stream, program)
                        true
                    }
                    else -> false
                }
            }

            if (progress != null) {
                // Both bounds are inclusive, so a programme counts as live at its exact start and
                // stop second.
                val isLive = program.startTimestamp <= now && program.stopTimestamp >= now
                if (isLive) {
                    val total = program.stopTimestamp - program.startTimestamp
                    // For example, with start 1000, stop 4600 and now 2800, the result is 1800 *
                    // 100 / 3600 = 50 percent. The total > 0 check guards against dividing by
                    // zero.
                    progress.progress = if (total > 0) ((now - program.startTimestamp) * 100 / total).toInt().coerceIn(0, 100) else 0
                    progress.visibility = View.VISIBLE
                } else {
                    progress.visibility = View.GONE
                }
            }
        }

        private fun installPagingKeys(
            card: CardView,
            streamId: Int,
            canPageBack: Boolean,
            canPageForward: Boolean
        ) {
            // Used only for empty boxes. Center or Enter pages forward here instead of opening an
            // action.
            card.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (canPageBack) {
                            pageProgramRow(streamId, shift = -3)
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (canPageForward) {
                            pageProgramRow(streamId, shift = 3)
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        if (canPageForward) {
                            pageProgramRow(streamId, shift = 3)
                            true
                        } else false
                    }
                    else -> false
                }
            }
        }

        private fun formatProgramTime(program: EpgEntry): String {
            // Seconds are converted to milliseconds. A formatting failure yields an empty string
            // instead of throwing.
            val from = try { timeFormat.format(Date(program.startTimestamp * 1000)) } catch (_: Exception) { "" }
            val to = try { timeFormat.format(Date(program.stopTimestamp * 1000)) } catch (_: Exception) { "" }
            // If the start time cannot be formatted, the result is empty even when the stop time
            // could be.
            return when {
                from.isNotBlank() && to.isNotBlank() -> "$from – $to"
                from.isNotBlank() -> from
                else -> ""
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<EpgRowItem>() {
        /**
         * Items are matched by channel alone, so a row keeps its position and holder when its
         * programmes change.
         */
        override fun areItemsTheSame(a: EpgRowItem, b: EpgRowItem) = a.stream.streamId == b.stream.streamId
        /**
         * Programmes are compared only by id, start and stop, so changes to other EpgEntry fields
         * do not trigger a rebind.
         */
        override fun areContentsTheSame(a: EpgRowItem, b: EpgRowItem) =
            a.stream == b.stream &&
                a.programs.map { Pair(Pair(it.id, it.startTimestamp), it.stopTimestamp) } ==
                    b.programs.map { Pair(Pair(it.id, it.startTimestamp), it.stopTimestamp) }
    }

    // The channel's streamId doubles as the stable item id required by setHasStableIds(true).
    override fun getItemId(position: Int): Long = getItem(position).stream.streamId.toLong()
}
