/*
 * Reports cached EPG loading progress for one category as subtitle text, e.g. "3/10 checked ·
 * cached 2".
 */
package com.vallador.player.ui.epg

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

private class CachedEpgProgressReport(
    private val fragment: EpgFragment,
    private val categoryName: String
) : (Int, Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int, cached: Int) {
        // Posting on the view lifecycle scope updates the text on the main thread; a null binding
        // skips the update.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment._binding?.subtitleText?.text =
                "Loading cached EPG for $categoryName: $done/$total checked · cached $cached · no provider requests"
        }
    }
}
