/*
 * Builds PlayerActivity's track and choice dialogs. Track data from ExoPlayer's current Tracks or
 * from LibVLCPlayerHolder becomes a list of TrackRow, which showTrackRows renders as focusable
 * TextViews; clicking one dismisses the dialog and runs its onPick, which changes that engine's
 * selection. Single-choice lists go through showTvChoiceDialog, which the engine picker and the
 * online subtitle results reuse. searchAndApplySubtitles suspends: search and download run on
 * Dispatchers.IO, failures open a retry dialog, and the downloaded file goes to
 * SubtitleFileApplier.
 */
package com.vallador.player.ui.player

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.vallador.player.R
import com.vallador.player.data.api.OpenSubtitlesApi
import com.vallador.player.ui.live.LiveChannelDialogs
import com.vallador.player.utils.StreamLog
import com.vallador.player.utils.showToast
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The player's D-pad friendly dialogs: audio and subtitle tracks for ExoPlayer and LibVLC, the
 * engine choice, plain choice lists (sleep timer, speed) and the online subtitle search.
 */
class TrackDialogPresenter(private val activity: PlayerActivity) {

    /**
     * One row of a track dialog. groupIndex and itemIndex locate an ExoPlayer track; LibVLC, "Off"
     * and action rows use -1.
     */
    private class TrackRow(
        val label: String,
        val selected: Boolean,
        val groupIndex: Int = -1,
        val itemIndex: Int = -1,
        val onPick: () -> Unit
    )

    fun updateTrackButtonVisibility(
        tracks: Tracks,
        streamType: String,
        btnAudioTrack: ImageButton,
        btnSubtitle: ImageButton,
        onLiveStream: () -> Unit
    ) {
        // Live keeps its action buttons behind the OK toggle; the callback re-applies that state.
        if (streamType.equals("live", ignoreCase = true)) {
            onLiveStream()
            return
        }
        /**
         * Counts every audio track across groups, supported or not: groups of lengths 1 and 1 give
         * 2, so the button shows; a single track gives 1 and hides it.
         */
        val audioTrackCount = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.sumOf { it.length }
        val hasText = tracks.groups.any { it.type == C.TRACK_TYPE_TEXT }
        val vodLike = streamType.equals("vod", ignoreCase = true) || streamType.equals("series", ignoreCase = true)
        // The audio button only appears when there is a choice. VOD and series keep the subtitle
        // button for the online search.
        btnAudioTrack.visibility = if (audioTrackCount > 1) View.VISIBLE else View.GONE
        /**
         * Any text group, even one with no supported track, keeps the subtitle button.
         */
        btnSubtitle.visibility = if (hasText || vodLike) View.VISIBLE else View.GONE
    }

    fun showAudioTrackDialog(player: ExoPlayer?, usingLibVLC: Boolean, lastMediaType: String) {
        // LibVLC is checked first, so player is not used on that path.
        if (usingLibVLC) {
            // Before LibVLC's track list is ready only a toast with its reason appears.
            if (!LibVLCPlayerHolder.isTrackMenuReady()) {
                activity.showToast(LibVLCPlayerHolder.trackMenuNotReadyReason())
                return
            }
            val current = LibVLCPlayerHolder.currentAudioTrack()
            // Each (id, name) pair becomes a row, marked when its id equals the current audio
            // track.
            val rows = LibVLCPlayerHolder.getAudioTracks().map { (id, name) ->
                TrackRow(name, id == current) { LibVLCPlayerHolder.setAudioTrack(id) }
            }
            showTrackRows("Audio track", rows, "No audio tracks reported by LibVLC")
            return
        }
        if (player == null) {
            activity.showToast("Player is not ready")
            return
        }
        val rows = exoRows(player, C.TRACK_TYPE_AUDIO, "Audio")
        // Progressive streams (e.g. MPEG-TS) list their audio only once it has been parsed.
        showTrackRows("Audio track", rows, "No selectable audio tracks in this $lastMediaType stream yet")
    }

    fun showSubtitleTrackDialog(player: ExoPlayer?, usingLibVLC: Boolean, onSearchOnline: (() -> Unit)?) {
        // Rows are gathered from the active engine, then the optional search row is appended; with
        // none at all, showTrackRows shows the empty message.
        val rows = mutableListOf<TrackRow>()
        if (usingLibVLC) {
            // When LibVLC is not ready but search is offered, the dialog opens with the search row
            // alone.
            if (LibVLCPlayerHolder.isTrackMenuReady()) {
                // LibVLC lists its own "Disable" entry (id -1), so no extra "Off" row is added.
                val current = LibVLCPlayerHolder.currentSubtitleTrack()
                LibVLCPlayerHolder.getSubtitleTracks().forEach { (id, name) ->
                    rows += TrackRow(name, id == current) { LibVLCPlayerHolder.setSubtitleTrack(id) }
                }
            } else if (onSearchOnline == null) {
                activity.showToast(LibVLCPlayerHolder.trackMenuNotReadyReason())
                return
            }
        } else if (player != null) {
            val textRows = exoRows(player, C.TRACK_TYPE_TEXT, "Subtitle")
            // "Off" is added only when text tracks exist, and is marked when none of them is
            // selected.
            if (textRows.isNotEmpty()) {
                rows += TrackRow("Off", textRows.none { it.selected }) {
                    // Disables the whole text type; picking a track from exoRows enables it again.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                }
                rows += textRows
            }
        }
        if (onSearchOnline != null) rows += TrackRow("Search online…", false) { onSearchOnline() }
        showTrackRows("Subtitles", rows, "No subtitle tracks in this stream")
    }

    fun showPlayerEngineDialog(usingLibVLC: Boolean, onExo: () -> Unit, onVlc: () -> Unit, onExternal: () -> Unit) {
        val labels = arrayOf("ExoPlayer", "LibVLC", "External player")
        // Preselects LibVLC when it is in use, otherwise ExoPlayer; "External player" is not
        // preselected.
        showTvChoiceDialog("Player engine", labels, if (usingLibVLC) 1 else 0) { idx ->
            when (idx) {
                // Any index other than 0 or 1 means the external player.
                0 -> onExo()
                1 -> onVlc()
                else -> onExternal()
            }
        }
    }

    /** A single-choice list; picking a row closes the dialog and passes the row's index on. */
    fun showTvChoiceDialog(title: String, labels: Array<String>, checkedIndex: Int, onSelect: (Int) -> Unit) {
        // Picking a row dismisses before calling onSelect; Cancel closes without a callback.
        val dialog = AlertDialog.Builder(activity, R.style.TvDialogTheme)
            .setTitle(title)
            .setSingleChoiceItems(labels, checkedIndex) { d, which ->
                d.dismiss()
                onSelect(which)
            }
            .setNegativeButton("Cancel", null)
            .create()
        // checkedIndex is applied only when it names a row, so -1, as the subtitle results pass,
        // leaves the styling's selection.
        dialog.setOnShowListener {
            LiveChannelDialogs.styleTvDialogFocus(activity, dialog)
            // Posted after the styling's own selection, so the D-pad starts on the checked row.
            dialog.listView?.let { lv -> lv.post { if (checkedIndex in 0 until lv.count) lv.setSelection(checkedIndex) } }
        }
        dialog.show()
    }

    /**
     * Searches OpenSubtitles for [title] (the SxxEyy tag goes as [season] and [episode]), lets the
     * user pick a file, downloads it and loads it into the running engine. [onRetry] is offered
     * when the search or the download fails.
     */
    suspend fun searchAndApplySubtitles(
        title: String,
        season: Int?,
        episode: Int?,
        usingLibVLC: Boolean,
        token: String?,
        language: String,
        onRetry: () -> Unit
    ) {
        // "Show S01E02 - Pilot" becomes "Show - Pilot" once the tag goes and spaces collapse;
        // "Show S01E02" becomes "Show" after the edge trim.
        val query = title.replace(Regex("S\\d+E\\d+", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '–', '—', ':')
        // A title that is only a tag, such as "S01E02", trims to empty and stops here.
        if (query.isBlank()) {
            activity.showToast("No title to search subtitles for")
            return
        }
        activity.showToast("Searching subtitles ($language)…")
        StreamLog.info("PlayerActivity", "subtitle search query=\"$query\" season=$season episode=$episode lang=$language vlc=$usingLibVLC login=${token != null}")
        // Cancellation is rethrown so a cancelled coroutine ends instead of opening the retry
        // dialog; any other exception does open it.
        val results = try {
            withContext(Dispatchers.IO) { OpenSubtitlesApi.searchSubtitles(query, season, episode, language, token) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            StreamLog.error("PlayerActivity", "subtitle search failed", e)
            showRetryDialog("Subtitle search failed: ${e.message ?: "network error"}", onRetry)
            return
        }
        // An empty result ends with a toast and no dialog.
        if (results.isEmpty()) {
            activity.showToast("No $language subtitles found for \"$query\"")
            return
        }
        // Labels keep the results' order, so the picked index reads the same result back.
        val labels = results.map { "[${it.language}] ${it.fileName}" }.toTypedArray()
        showTvChoiceDialog("Online subtitles", labels, -1) { idx ->
            activity.lifecycleScope.launch {
                // The choice callback is not suspending, so this runs in a coroutine on the
                // activity's lifecycleScope.
                val file = try {
                    withContext(Dispatchers.IO) {
                        // Downloads into the subtitles folder of the cache directory.
                        OpenSubtitlesApi.downloadSubtitle(results[idx].fileId, token, File(activity.cacheDir, "subtitles"))
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    StreamLog.error("PlayerActivity", "subtitle download failed", e)
                    null
                }
                // A thrown download error becomes null above and opens the retry dialog.
                if (file == null) showRetryDialog("Subtitle download failed.", onRetry)
                else SubtitleFileApplier(activity)(file)
            }
        }
    }

    private fun showRetryDialog(message: String, onRetry: () -> Unit) {
        // Retry calls onRetry; Close only dismisses.
        val dialog = AlertDialog.Builder(activity, R.style.TvDialogTheme)
            .setTitle("Subtitles")
            .setMessage(message)
            .setPositiveButton("Retry") { _, _ -> onRetry() }
            .setNegativeButton("Close", null)
            .create()
        dialog.setOnShowListener { LiveChannelDialogs.styleTvDialogFocus(activity, dialog, listBody = false) }
        dialog.show()
    }

    /** The supported tracks of [trackType]; picking one overrides the selection for that type. */
    private fun exoRows(player: ExoPlayer, trackType: Int, fallbackName: String): List<TrackRow> {
        val rows = mutableListOf<TrackRow>()
        // groupIndex is the group's position in currentTracks.groups, kept in each row for the
        // pick log.
        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != trackType) return@forEachIndexed
            for (i in 0 until group.length) {
                // Unsupported tracks are left out; the fallback number counts only rows added, so
                // the first two supported ones become "Audio 1" and "Audio 2".
                if (!group.isTrackSupported(i)) continue
                val label = describeFormat(group.getTrackFormat(i), "$fallbackName ${rows.size + 1}")
                rows += TrackRow(label, group.isTrackSelected(i), groupIndex, i) {
                    // Re-enables the type, undoing "Off", and overrides the type's selection with
                    // this one track.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(trackType, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                        .build()
                }
            }
        }
        return rows
    }

    /** E.g. "English · 5.1 · AC3"; [fallback] when the format names nothing. */
    private fun describeFormat(format: Format, fallback: String): String {
        // Label null, language "en", 6 channels and "audio/ac3" give "English · 5.1 · AC3" in an
        // English locale.
        val parts = mutableListOf<String>()
        format.label?.takeIf { it.isNotBlank() }?.let { parts += it }
        // The undetermined tag is skipped; a tag with no display name is shown as it is.
        format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }?.let {
            parts += Locale.forLanguageTag(it).displayLanguage.ifBlank { it }
        }
        if (format.channelCount != Format.NO_VALUE) {
            parts += when (format.channelCount) { 1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; else -> "${format.channelCount} ch" }
        }
        format.sampleMimeType?.substringAfter('/')?.let { parts += it.uppercase(Locale.US) }
        // distinct drops repeats, so a label "English" with language en shows once; no parts at
        // all gives the fallback.
        return parts.distinct().joinToString(" · ").ifBlank { fallback }
    }

    /** Rows are focusable TextViews, so the D-pad moves between them and OK picks one. */
    private fun showTrackRows(title: String, rows: List<TrackRow>, emptyMessage: String) {
        if (rows.isEmpty()) {
            activity.showToast(emptyMessage)
            return
        }
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        // Starts on the active track; each focus change moves it.
        val selection = Ref.IntRef().apply { element = rows.indexOfFirst { it.selected } }
        // Declared before the rows because their click listeners dismiss it; it is built before
        // the dialog shows, so no click sees it unset.
        lateinit var dialog: AlertDialog
        rows.forEachIndexed { index, row ->
            val view = TextView(activity).apply {
                text = if (row.selected) "✓  ${row.label}" else row.label
                textSize = 17f
                setTextColor(ContextCompat.getColor(activity, R.color.dialog_text))
                setBackgroundResource(R.drawable.bg_dialog_item)
                setPadding(dp(20), dp(14), dp(20), dp(14))
                minHeight = dp(56)
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isClickable = true
                isSelected = row.selected
                // Focus changes move the highlight and record the focused index in selection.
                setOnFocusChangeListener { v, hasFocus ->
                    highlightRowOnFocus(selection, index, rows, row.groupIndex, row.itemIndex, this@TrackDialogPresenter, v, hasFocus)
                }
                setOnClickListener {
                    // Dismissed before onPick, so the pick's work runs with the dialog closed.
                    dialog.dismiss()
                    StreamLog.info("PlayerActivity", "$title: picked \"${row.label}\" group=${row.groupIndex} item=${row.itemIndex}")
                    row.onPick()
                }
            }
            list.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog = AlertDialog.Builder(activity, R.style.TvDialogTheme)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(list) })
            .setNegativeButton("Close", null)
            .create()
        // After the TV styling, focus goes to the active row, or to row 0 when selection is -1
        // because none is active.
        dialog.setOnShowListener {
            LiveChannelDialogs.styleTvDialogFocus(activity, dialog, listBody = false)
            list.getChildAt(selection.element.coerceAtLeast(0))?.requestFocus()
        }
        dialog.show()
    }

    private fun dp(value: Int): Int = LiveChannelDialogs.dp(activity, value)

    companion object {
        /**
         * Moves the row highlight with D-pad focus and records the focused row in [selectionRef].
         * A row losing focus stays marked only while it is the active track.
         */
        fun highlightRowOnFocus(
            selectionRef: Ref.IntRef,
            trackIndex: Int,
            tracks: List<*>,
            groupIndex: Int,
            itemIndex: Int,
            @Suppress("UNUSED_PARAMETER") presenter: TrackDialogPresenter,
            view: View?,
            hasFocus: Boolean,
        ) {
            // A null view ends the call with nothing changed.
            val row = view ?: return
            if (hasFocus) {
                selectionRef.element = trackIndex
                row.isSelected = true
                StreamLog.debug("PlayerActivity", "track row $trackIndex/${tracks.size} focused group=$groupIndex item=$itemIndex")
            } else {
                // The as? cast leaves rows of any other type unmarked on focus loss.
                row.isSelected = (tracks.getOrNull(trackIndex) as? TrackRow)?.selected == true
            }
        }
    }
}
