/*
 * Returns only favourites whose type equals contentType, or the whole list unchanged when
 * contentType is null.
 */
package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity

internal fun filteredFavourites(
    list: List<FavouriteEntity>,
    contentType: String?,
): List<FavouriteEntity> =
    if (contentType != null) list.filter { it.type == contentType } else list
