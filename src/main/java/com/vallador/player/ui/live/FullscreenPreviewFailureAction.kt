/*
 * Handles a failed fullscreen channel change: it records the URL's failure with the shared player
 * holder, then on the UI thread hides the spinner, shows a toast and shows the overlay.
 */
package com.vallador.player.ui.live

import android.widget.Toast
import androidx.core.view.isVisible
import com.vallador.player.data.models.LiveStream
import com.vallador.player.ui.player.SharedPlayerHolder

internal class FullscreenPreviewFailureAction(
    private val url: String,
    private val fragment: LiveFragment,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() {
        SharedPlayerHolder.recordFailure(url)
        fragment.activity?.runOnUiThread {
            // Stale callbacks are ignored here, because the view may already be destroyed or
            // another channel may now be previewing.
            if (fragment._binding != null && fragment.previewingStreamId == stream.streamId) {
                fragment.binding.progressBar3.isVisible = false
                Toast.makeText(
                    fragment.requireContext(), "Could not play ${stream.name ?: "channel"}",
                    Toast.LENGTH_SHORT
                ).show()
                fragment.showLiveFullscreenOverlay(false)
            }
        }
    }
}
