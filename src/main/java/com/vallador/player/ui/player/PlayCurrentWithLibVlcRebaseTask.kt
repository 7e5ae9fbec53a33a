/*
 * On the UI thread, cancels the LibVLC start timeout. Only for a catchup stream still played by
 * LibVLC does it finish the pending rebase seek.
 */
package com.vallador.player.ui.player

internal class PlayCurrentWithLibVlcRebaseTask(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.cancelVlcStartTimeout()
            if (activity.streamType.equals("catchup", true) && activity.usingLibVLC) {
                activity.finishVlcCatchupRebaseSeek()
            }
        }
    }
}
