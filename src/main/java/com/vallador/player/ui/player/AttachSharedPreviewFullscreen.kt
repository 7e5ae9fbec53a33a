/*
 * Moves an already running LibVLC session onto the fullscreen surface without reloading the
 * stream. It then puts the activity in its ready state: it hides the buffering and message views,
 * clears the error flag and shows the live overlay.
 */
package com.vallador.player.ui.player

import android.view.SurfaceView
import android.view.View
import com.vallador.player.utils.StreamLog

internal class AttachSharedPreviewFullscreen(
    private val surface: SurfaceView,
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        LibVLCPlayerHolder.attach(surface)
        // The same attach runs once more 180 ms later, on the surface's message queue.
        surface.postDelayed({ LibVLCPlayerHolder.attach(surface) }, 180)
        activity.binding.bufferingIndicator.visibility = View.GONE
        activity.binding.messageText.visibility = View.GONE
        activity.hasReachedReady = true
        activity.isHandlingError = false
        activity.applyLiveActionButtonVisibility()
        activity.showLiveOverlayTemporarily()
        StreamLog.info("PlayerActivity", "preview→fullscreen: attached LibVLC to permanent fullscreen surface, no reload")
    }
}
