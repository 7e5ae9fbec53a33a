package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Selects the stream id of a live favourite. */
internal val favouriteLiveIdSelector: (FavouriteEntity) -> Int = { it.streamId }
