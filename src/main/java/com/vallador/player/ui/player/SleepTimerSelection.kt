/*
 * Turns a chosen sleep timer option index into starting or cancelling the timer.
 */
package com.vallador.player.ui.player

import com.vallador.player.utils.showToast

class SleepTimerSelection(
    private val minutes: IntArray,
    private val activity: PlayerActivity,
) : ((Int) -> Unit) {

    override fun invoke(idx: Int) {
        // Any index past the end, such as 3 when minutes holds three durations, means cancel.
        if (idx < minutes.size) {
            activity.startSleepTimer(minutes[idx])
        } else {
            activity.cancelSleepTimer()
            activity.showToast("Sleep timer cancelled")
        }
    }
}
