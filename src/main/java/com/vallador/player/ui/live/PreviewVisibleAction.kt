/*
 * Reveals a channel's preview on the UI thread by hiding the progress bar and linearLayout5 and
 * showing the surface; nothing happens without an activity.
 */
package com.vallador.player.ui.live

import android.view.View
import com.vallador.player.data.models.LiveStream

internal class PreviewVisibleAction(
    private val fragment: LiveFragment,
    private val channel: LiveStream,
) : () -> Unit {
    override fun invoke() {
        fragment.activity?.runOnUiThread {
            if (fragment._binding == null) return@runOnUiThread
            // Ignores a stale callback when the fragment has since switched its preview to a
            // different stream id.
            if (fragment.previewingStreamId == channel.streamId) {
                fragment.binding.progressBar3.visibility = View.GONE
                fragment.binding.linearLayout5.visibility = View.GONE
                fragment.binding.surfaceView.visibility = View.VISIBLE
            }
        }
    }
}
