/*
 * Loads a subtitle file into whichever player is active, LibVLC or the shared player, and then
 * shows the subtitle button.
 */
package com.vallador.player.ui.player

import android.view.View
import com.vallador.player.utils.CommonUtils
import com.vallador.player.utils.StreamLog
import java.io.File

internal class SubtitleFileApplier(
    private val activity: PlayerActivity
) : (File) -> Unit {
    override fun invoke(subtitleFile: File) {
        StreamLog.info("PlayerActivity", "applying subtitle: ${subtitleFile.name} size=${subtitleFile.length()} vlc=${activity.usingLibVLC}")
        try {
            if (activity.usingLibVLC) {
                // LibVLC reports failure by return value. A false result shows a toast, but the
                // subtitle button is still made visible.
                if (!LibVLCPlayerHolder.loadExternalSubtitle(subtitleFile)) {
                    CommonUtils.showToast(activity, "Failed to load subtitle into LibVLC")
                }
            } else {
                SharedPlayerHolder.loadExternalSubtitle(activity, subtitleFile)
            }
            activity.btnSubtitle.visibility = View.VISIBLE
        } catch (e: Exception) {
            StreamLog.error("PlayerActivity", "subtitle apply failed", e)
            CommonUtils.showToast(activity, "Failed to apply subtitle: ${e.message}")
        }
    }
}
