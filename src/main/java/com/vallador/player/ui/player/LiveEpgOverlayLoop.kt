/*
 * Pushes each EPG data update from the view model to a collector bound to one stream id.
 */
package com.vallador.player.ui.player

import com.vallador.player.ui.HomeViewModel

import kotlinx.coroutines.flow.collectLatest

class LiveEpgOverlayLoop(
    private val vm: HomeViewModel,
    private val activity: PlayerActivity,
    private val targetStreamId: Int,
) {
    suspend fun run() {
        val collector = LiveEpgCollector(activity, targetStreamId)
        // collectLatest cancels a still-running collect when newer EPG data arrives.
        vm.epgData.collectLatest { collector.collect(it) }
    }
}
