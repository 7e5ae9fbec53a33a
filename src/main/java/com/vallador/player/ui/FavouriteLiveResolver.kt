package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.models.LiveStream

/**
 * Rebuilds the real [LiveStream] for a favourite from [all]. A favourite whose
 * stream is not there still renders, from a stub built out of the favourite row.
 */
internal fun favouriteLiveResolver(all: List<LiveStream>): (FavouriteEntity) -> LiveStream = { fav ->
    all.firstOrNull { it.streamId == fav.streamId }
        ?: LiveStream(streamId = fav.streamId, name = fav.name, streamIcon = fav.streamIcon,
            categoryId = fav.categoryId)
}
