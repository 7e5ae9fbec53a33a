package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.models.VodStream

/**
 * Rebuilds the real [VodStream] for a favourite from [all]. A favourite whose
 * stream is not there still renders, from a stub built out of the favourite row.
 */
internal fun favouriteVodResolver(all: List<VodStream>): (FavouriteEntity) -> VodStream = { fav ->
    all.firstOrNull { it.streamId == fav.streamId }
        ?: VodStream(streamId = fav.streamId, name = fav.name, streamIcon = fav.streamIcon,
            containerExtension = fav.containerExtension.ifBlank { "mkv" }, categoryId = fav.categoryId, rating = fav.rating)
}
