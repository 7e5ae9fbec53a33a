/*
 * Pushes new EPG data to the channel adapter and restarts the 30-second progress tick. It also
 * refreshes the preview info pane and the fullscreen overlay when their channel is in the new map.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.EpgResponse

internal class LiveEpgUpdater(private val fragment: LiveFragment) :
    suspend (Map<Int, EpgResponse>) -> Unit {
    override suspend fun invoke(newEpg: Map<Int, EpgResponse>) {
        fragment.channelAdapter.updateEpg(newEpg)
        if (newEpg.isNotEmpty()) {
            // Restart the EPG progress tick 30 seconds from now
            fragment.epgProgressHandler.removeCallbacks(fragment.epgProgressRunnable)
            fragment.epgProgressHandler.postDelayed(fragment.epgProgressRunnable, 30_000L)
        }
        val previewStreamId = fragment.previewInfoStreamId
        // -1 means no channel info is being previewed.
        if (previewStreamId != -1 && newEpg.containsKey(previewStreamId)) {
            fragment.updatePreviewEpg(previewStreamId)
        }
        // Refresh the fullscreen overlay when the previewed channel got EPG data
        val liveChannel = fragment.currentPreviewChannel
        if (liveChannel != null && newEpg.containsKey(liveChannel.streamId)) {
            fragment.updateLiveFullscreenOverlay(liveChannel)
            // The overlay is re-shown only if it is already visible in fullscreen, so EPG updates
            // never pop it up on their own.
            if (fragment.isPreviewFullscreen && fragment.fullscreenOverlayVisible)
                fragment.showLiveFullscreenOverlay(autoHide = false)
        }
    }
}
