package com.vallador.player.utils

import android.os.SystemClock
import android.view.MotionEvent

/**
 * Remembers the last touch-down, so a long click that follows a touch within [WINDOW_MS] can be
 * told apart from a remote's long press.
 */
object ClickDebouncer {
    private const val WINDOW_MS = 1_000L

    @Volatile private var lastTouchDownAt = Long.MIN_VALUE / 2

    fun record(event: MotionEvent) {
        // eventTime is on the uptime clock, the same one isThrottled reads.
        lastTouchDownAt = event.eventTime
    }

    fun isThrottled(): Boolean = SystemClock.uptimeMillis() - lastTouchDownAt < WINDOW_MS
}
