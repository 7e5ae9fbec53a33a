/*
 * Reads the subtitle size, color and background preferences and maps each to a caption setting. It
 * then applies the resulting style to the player view's subtitle view on the UI thread. If the
 * player view has no subtitle view, nothing changes.
 */
package com.vallador.player.ui.player

import android.graphics.Color
import androidx.media3.ui.CaptionStyleCompat
import com.vallador.player.data.repository.PreferencesRepository

internal class SubtitleStyleUpdate(
    private val prefs: PreferencesRepository,
    private val activity: PlayerActivity
) {
    suspend fun apply() {
        val sizePref = prefs.getSubtitleSize()
        val colorPref = prefs.getSubtitleColor()
        val bgPref = prefs.getSubtitleBg()
        // Sizes 0, 2 and 3 map to fixed fractions of the view height. A size of 1, or any other
        // value, gives 0.0533.
        val fraction = when (sizePref) {
            0 -> 0.04f; 2 -> 0.07f; 3 -> 0.09f; else -> 0.0533f
        }
        // Any unlisted color value gives opaque white.
        val textColor = when (colorPref) {
            1 -> Color.YELLOW; 2 -> Color.GREEN
            3 -> Color.CYAN; 4 -> Color.MAGENTA; else -> Color.WHITE
        }
        val bgColor = when (bgPref) {
            // Background 0 is transparent and 2 is solid black. Any other value gives black with
            // alpha 0x99, about 60 percent opaque.
            0 -> Color.TRANSPARENT; 2 -> Color.BLACK; else -> 0x99000000.toInt()
        }
        // Without a background box the text gets an outline to stay readable
        val edgeType = if (bgPref == 0) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
        val captionStyle = CaptionStyleCompat(textColor, bgColor, Color.TRANSPARENT, edgeType, Color.BLACK, null)
        activity.runOnUiThread {
            activity.binding.playerView.subtitleView?.let {
                it.setStyle(captionStyle)
                it.setFractionalTextSize(fraction)
            }
        }
    }
}
