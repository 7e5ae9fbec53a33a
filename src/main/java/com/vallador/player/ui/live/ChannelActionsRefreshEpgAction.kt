/*
 * Refreshes a channel's EPG by first clearing the preview's EPG rows, then asking the fragment's
 * view model to refresh by stream id and name.
 */
package com.vallador.player.ui.live

import com.vallador.player.data.models.LiveStream

internal class ChannelActionsRefreshEpgAction(
    private val fragment: LiveFragment,
    private val channel: LiveStream,
) : () -> Unit {
    override fun invoke() {
        fragment.clearPreviewEpgRows()
        fragment.viewModel.refreshEpgForChannel(channel.streamId, channel.name)
    }
}
