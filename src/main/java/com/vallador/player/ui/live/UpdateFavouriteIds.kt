/*
 * Forwards the set of favourite channel ids to the fragment's channel adapter.
 */
package com.vallador.player.ui.live

internal fun LiveFragment.updateFavouriteIds(ids: Set<Int>) {
    channelAdapter.updateFavouriteIds(ids)
}
