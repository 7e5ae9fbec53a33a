/*
 * Restores D-pad focus once: the saved row of the last category when channels are listed, else the
 * given category row, unless that is NO_POSITION.
 */
package com.vallador.player.ui.live

import androidx.recyclerview.widget.RecyclerView

internal class FocusRestoreAction(
    private val fragment: LiveFragment,
    private val categoryPos: Int,
) : () -> Unit {
    override fun invoke() {
        // An empty channel list falls back to the category column.
        if (fragment.channelAdapter.itemCount > 0) {
            val restored = fragment.viewModel.liveChannelPositionMap[fragment.viewModel.liveLastCategoryId] ?: 0
            // Clamps a saved position into range: 9 with 5 items focuses 4; missing defaults to 0.
            fragment.focusChannel(restored.coerceIn(0, fragment.channelAdapter.itemCount - 1))
        } else if (categoryPos != RecyclerView.NO_POSITION) {
            fragment.focusCategory(categoryPos)
        }
    }
}
