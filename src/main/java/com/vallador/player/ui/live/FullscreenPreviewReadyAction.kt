/*
 * Runs when the player signals it is ready. All view changes happen on the UI thread, and only
 * while the fragment still has a binding and still previews this stream.
 */
package com.vallador.player.ui.live

import androidx.core.view.isVisible
import com.vallador.player.data.models.LiveStream

/** Fullscreen channel change succeeded — swap the preview views and show the info overlay. */
internal class FullscreenPreviewReadyAction(
    private val fragment: LiveFragment,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() {
        fragment.activity?.runOnUiThread {
            if (fragment._binding != null && fragment.previewingStreamId == stream.streamId) {
                fragment.binding.progressBar3.isVisible = false
                fragment.binding.linearLayout5.isVisible = false
                fragment.binding.playerView.isVisible = true
                fragment.updateLiveFullscreenOverlay(stream)
                // autoHide = false leaves the freshly updated overlay on screen instead of timing
                // it out.
                fragment.showLiveFullscreenOverlay(autoHide = false)
            }
        }
    }
}
