/*
 * Walks a category's streams in order and queues one full-guide EPG request per channel through
 * the view model, spacing the requests with delays and writing progress into the fragment's
 * subtitle. It tracks progress in the fragment's categoryPerChannel fields. Each queued id goes
 * into quickCategoryEpgRequested, so later passes skip it unless forceRefresh is set. The loop
 * stops early if the user switches category, starts a search or the view is gone. Cancellation and
 * other failures both clear the in-progress flag, hide fifthButton and report in the subtitle.
 */
package com.vallador.player.ui.epg

import android.view.View
import com.vallador.player.data.models.LiveStream
import com.vallador.player.ui.epg.EpgFragment.Companion.CATEGORY_PER_CHANNEL_BURST
import com.vallador.player.ui.epg.EpgFragment.Companion.CATEGORY_PER_CHANNEL_BURST_DELAY_MS
import com.vallador.player.ui.epg.EpgFragment.Companion.CATEGORY_PER_CHANNEL_ITEM_DELAY_MS
import com.vallador.player.ui.epg.EpgFragment.Companion.CATEGORY_PER_CHANNEL_STATUS_EVERY
import com.vallador.player.ui.epg.EpgFragment.Companion.CATEGORY_TOP_PRIORITY_COUNT
import com.vallador.player.utils.CrashLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Paced per-channel EPG load for a category (queues work only; progress is shown in the subtitle).
 */
internal suspend fun EpgFragment.startPerChannelCategoryEpgLoad(
    scope: CoroutineScope,
    toRequest: List<LiveStream>,
    categoryName: String,
    categoryId: String,
    forceRefresh: Boolean
) {
    try {
        var queued = 0
        val total = toRequest.size
        categoryPerChannelInProgress = true
        categoryPerChannelQueued = 0
        categoryPerChannelTotal = total
        categoryPerChannelName = categoryName
        binding.subtitleText.text =
            "Category $categoryName: loading EPG from first channel downward 0/$total · visible rows get priority when scrolling · STOP to stop"

        toRequest.forEachIndexed { index, stream ->
            scope.ensureActive()
            // This returns from the whole function, not just the lambda, so the final summary is
            // skipped and categoryPerChannelInProgress is left as it is.
            if (selectedCategoryId != categoryId || currentSearchQuery.isNotBlank() || _binding == null) return@startPerChannelCategoryEpgLoad
            // Channels already requested are skipped without counting toward queued and without a
            // delay, so queued can end below total.
            if (!forceRefresh && quickCategoryEpgRequested.contains(stream.streamId)) return@forEachIndexed

            // Only the first CATEGORY_TOP_PRIORITY_COUNT positions in the list are sent as high
            // priority.
            val highPriority = index < CATEGORY_TOP_PRIORITY_COUNT
            viewModel.loadFullGuideEpgForChannel(
                streamId = stream.streamId,
                streamName = stream.name,
                forceRefresh = forceRefresh,
                highPriority = highPriority
            )
            quickCategoryEpgRequested += stream.streamId
            categoryPerChannelQueued = ++queued

            val progress = queued
            // Refreshes the rows and status every CATEGORY_PER_CHANNEL_STATUS_EVERY requests and
            // on the last one; for example, with a step of 5 and 12 channels, updates come at 5,
            // 10 and 12. If any channel was skipped, progress never reaches total.
            if (progress % CATEGORY_PER_CHANNEL_STATUS_EVERY == 0 || progress == total) {
                // Counts displayed streams that already have at least one guide programme in the
                // cached EPG data.
                val realShown = currentStreams.count { stream ->
                    guideProgramsFor(stream, viewModel.epgData.value[stream.streamId]?.epgListings.orEmpty()).isNotEmpty()
                }
                updateEpgRows()
                val mode = if (progress <= CATEGORY_TOP_PRIORITY_COUNT) "top of category first" else "continuing downward"
                _binding?.subtitleText?.text =
                    "Category $categoryName: queued EPG $progress/$total channels · $mode · visible rows prioritized on scroll · showing $realShown/${currentStreams.size} · STOP to stop"
            }

            // Every CATEGORY_PER_CHANNEL_BURST-th request waits the longer burst delay and the
            // rest wait the per-item delay; delay is also where a STOP cancellation takes effect.
            delay(
                if (queued % CATEGORY_PER_CHANNEL_BURST == 0) CATEGORY_PER_CHANNEL_BURST_DELAY_MS
                else CATEGORY_PER_CHANNEL_ITEM_DELAY_MS
            )
        }

        // After a short pause, the summary is written only if the same category is still selected
        // and the view still exists.
        delay(350L)
        if (selectedCategoryId == categoryId && _binding != null) {
            val realShown = currentStreams.count { stream ->
                guideProgramsFor(stream, viewModel.epgData.value[stream.streamId]?.epgListings.orEmpty()).isNotEmpty()
            }
            categoryPerChannelInProgress = false
            _binding?.fifthButton?.visibility = View.GONE
            updateEpgRows()
            _binding?.subtitleText?.text =
                "Category $categoryName: EPG queued for $queued/$total · visible rows were prioritized · showing $realShown/${currentStreams.size}"
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is swallowed here rather than rethrown, and the state reset only happens if
        // this category is still shown.
        if (selectedCategoryId == categoryId && _binding != null) {
            categoryPerChannelInProgress = false
            _binding?.fifthButton?.visibility = View.GONE
            updateEpgRows()
            _binding?.subtitleText?.text =
                "Category $categoryName: per-channel EPG loading stopped · already found channels stay visible"
        }
    } catch (t: Throwable) {
        // Unlike the other exits, this path clears the flag whatever category is selected.
        categoryPerChannelInProgress = false
        // requireContext throws if the fragment is no longer attached.
        CrashLogger.logException(requireContext().applicationContext, "Category per-channel EPG load failed", t)
        _binding?.fifthButton?.visibility = View.GONE
        _binding?.subtitleText?.text = "Category EPG per-channel load failed safely; crash log saved"
    }
}
