package com.vallador.player.ui.live

import com.vallador.player.data.models.LiveStream

internal class LiveChannelUpdater(private val fragment: LiveFragment) :
    suspend (List<LiveStream>) -> Unit {
    override suspend fun invoke(channels: List<LiveStream>) {
        // Captured before submitList, so the commit callback uses the value from submit time.
        val restorePos = fragment.pendingChannelRestorePos
        fragment.updateLiveEmptyState(channels)
        fragment.channelAdapter.submitList(channels) {
            // Whether a channel focus request is pending for the current category
            val catId = fragment.viewModel.liveLastCategoryId
            // True when the pending focus request is for the current category.
            val focusPendingForCategory = fragment.pendingFocusChannelsForCategoryId == catId
            // Order matters: a pending restore wins and also clears the category request.
            when {
                // A saved channel row is waiting to be restored
                restorePos >= 0 && channels.isNotEmpty() -> {
                    fragment.pendingChannelRestorePos              = -1
                    fragment.pendingFocusChannelsForCategoryId = null
                    fragment.focusChannel(
                        restorePos.coerceIn(0, channels.lastIndex)
                    )
                }
                focusPendingForCategory && channels.isNotEmpty() -> {
                    // Focus the saved channel position of the category that asked for it
                    fragment.pendingFocusChannelsForCategoryId = null
                    val pos = fragment.viewModel.liveChannelPositionMap[catId] ?: 0
                    fragment.focusChannel(pos.coerceIn(0, channels.lastIndex))
                }
                // Focus moves only when the category list does not already hold it.
                channels.isEmpty() && !fragment.binding.recyclerView1.hasFocus() -> {
                    // No channels: move focus back to the category pane
                    fragment.pendingFocusChannelsForCategoryId = null
                    fragment.focusCategory(fragment.categoryAdapter.getSelectedPosition())
                }
            }
        }
        // Runs right away, not after the commit; set once, and only by a non-empty list.
        if (!fragment.channelsLoaded && channels.isNotEmpty()) {
            fragment.channelsLoaded = true
            val pos = fragment.viewModel.liveChannelPositionMap[
                fragment.viewModel.liveLastCategoryId
            ] ?: 0
            // First load: move to the saved channel position
            fragment.binding.recyclerView2.scrollToPosition(pos)
        }
    }
}
