package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Selects the stream id of a series favourite. */
internal val favouriteSeriesIdSelector: (FavouriteEntity) -> Int = { it.streamId }
