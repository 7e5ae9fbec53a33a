package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Selects the stream id of a VOD favourite. */
internal val favouriteVodIdSelector: (FavouriteEntity) -> Int = { it.streamId }
