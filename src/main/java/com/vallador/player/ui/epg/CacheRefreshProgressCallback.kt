/*
 * Forwards checked, total and visible programme counts of a cache refresh to the fragment's status
 * display.
 */
package com.vallador.player.ui.epg

private class CacheRefreshProgressCallback(
    private val fragment: EpgFragment
) : (Int, Int, Int) -> Unit {
    override fun invoke(checked: Int, total: Int, visiblePrograms: Int) {
        fragment.setCacheRefreshProgressStatus(checked, total, visiblePrograms)
    }
}
