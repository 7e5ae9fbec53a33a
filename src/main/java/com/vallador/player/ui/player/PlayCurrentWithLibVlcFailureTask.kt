/*
 * Handles a LibVLC failure for one URL. It records the failure with SharedPlayerHolder, then on
 * the UI thread it cancels the start timeout, clears the catchup rebase flag, hides buffering and
 * seek controls, and shows an error message.
 */
package com.vallador.player.ui.player

import android.view.View

internal class PlayCurrentWithLibVlcFailureTask(
    private val url: String,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        SharedPlayerHolder.recordFailure(url)
        activity.runOnUiThread {
            activity.cancelVlcStartTimeout()
            activity.isVlcCatchupRebaseSeeking = false
            val binding = activity.binding
            binding.bufferingIndicator.visibility = View.GONE
            binding.seekControls.visibility = View.GONE
            binding.messageText.text = "VLC could not play this stream.\nPress Back or zap to another channel."
            binding.messageText.visibility = View.VISIBLE
        }
    }
}
