package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

/** Matches series favourites. */
internal val isSeriesFavourite: (FavouriteEntity) -> Boolean = { it.type == "series" }
