/*
 * Runs when LibVLC starts playing a URL. On the UI thread it cancels the start timeout and hides
 * the message, and it hides buffering and seek controls unless a catchup rebase seek is under way.
 * Catchup streams then get the progress ticker and enabled seek controls. Other non-live streams
 * seek to their saved resume position after a delay.
 */
package com.vallador.player.ui.player

import android.view.SurfaceView
import android.view.View
import com.vallador.player.ui.HomeViewModel.Companion.RESUME_MIN_MS

internal class PlayCurrentWithLibVlcStartTask(
    private val activity: PlayerActivity,
    private val surface: SurfaceView,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.cancelVlcStartTimeout()
            val binding = activity.binding
            binding.messageText.visibility = View.GONE
            if (!activity.isVlcCatchupRebaseSeeking) {
                binding.bufferingIndicator.visibility = View.GONE
                binding.seekControls.visibility = View.GONE
            }
            if (activity.streamType.equals("catchup", true) && !activity.isVlcCatchupRebaseSeeking) {
                activity.startCatchupProgressTicker()
                activity.forceCatchupSeekControlsEnabled()
            }
            // Only a position above RESUME_MIN_MS is restored. A live or catchup stream, or a
            // smaller position, is left where it starts.
            if (!activity.streamType.equals("live", true) &&
                !activity.streamType.equals("catchup", true) &&
                activity.resumePosition > RESUME_MIN_MS
            ) {
                val pos = activity.resumePosition
                // Resume only if the same stream is still playing in LibVLC
                surface.postDelayed({
                    if (activity.usingLibVLC && activity.playbackUrl == url) {
                        LibVLCPlayerHolder.seekToMsSmart(pos)
                    }
                }, 350)
            }
        }
    }
}
