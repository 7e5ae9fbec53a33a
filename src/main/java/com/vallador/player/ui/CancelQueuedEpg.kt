/*
 * Removes the given stream ids from the coordinator's EPG queue and its three queued-id
 * collections, then logs what remains.
 */
package com.vallador.player.ui

import com.vallador.player.utils.StreamLog

internal fun cancelQueuedEpg(coordinator: EpgCoordinator, streamIds: Collection<Int>) {
    val ids = streamIds.filter { it > 0 }.toSet()
    // Ids of zero or below are dropped; if none are left, nothing is removed or logged.
    if (ids.isEmpty()) return
    coordinator.epgQueue.removeAll(ids)
    coordinator.epgQueued.removeAll(ids)
    coordinator.epgPriorityQueued.removeAll(ids)
    coordinator.epgProviderRefreshQueued.removeAll(ids)
    StreamLog.debug(
        "EPG",
        "cancel queued category EPG count=${ids.size} remaining=${coordinator.epgQueue.size}"
    )
}
