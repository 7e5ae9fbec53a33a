/*
 * Renders the live EPG overlay for one stream from each EPG map.
 */
package com.vallador.player.ui.player

import com.vallador.player.data.models.EpgResponse

class LiveEpgCollector(
    private val activity: PlayerActivity,
    private val targetStreamId: Int,
) {
    suspend fun collect(map: Map<Int, EpgResponse>) {
        // Skips maps that arrive after the activity has switched streams.
        if (activity.streamId == targetStreamId) {
            activity.renderLiveEpgOverlay(map[targetStreamId])
        }
    }
}
