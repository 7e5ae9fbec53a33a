package com.vallador.player.ui.player

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The playback service that MainActivity stops when it finishes. Nothing starts or binds it: the
 * players live in SharedPlayerHolder and LibVLCPlayerHolder.
 */
class PlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
