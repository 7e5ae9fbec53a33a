/*
 * Passes each cache refresh debug message straight to the fragment's status setter.
 */
package com.vallador.player.ui.epg

private class CacheRefreshDebugCallback(
    private val fragment: EpgFragment
) : (String) -> Unit {
    override fun invoke(message: String) {
        fragment.setCacheRefreshDebugStatus(message)
    }
}
