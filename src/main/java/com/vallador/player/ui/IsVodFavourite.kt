package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Matches VOD favourites. */
internal val isVodFavourite: (FavouriteEntity) -> Boolean = { it.type == "vod" }
