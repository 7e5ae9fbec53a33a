package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.models.SeriesStream

/**
 * Rebuilds the real [SeriesStream] for a favourite from [all], matching the
 * favourite's stream id against the series id. A favourite whose series is not
 * there still renders, from a stub built out of the favourite row.
 */
internal fun favouriteSeriesResolver(all: List<SeriesStream>): (FavouriteEntity) -> SeriesStream = { fav ->
    all.firstOrNull { it.seriesId == fav.streamId }
        ?: SeriesStream(seriesId = fav.streamId, name = fav.name, cover = fav.streamIcon,
            categoryId = fav.categoryId, rating = fav.rating)
}
