package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Matches live favourites. */
internal val isLiveFavourite: (FavouriteEntity) -> Boolean = { it.type == "live" }
