package com.vallador.player.ui

import com.vallador.player.data.models.Episode

/** Sort each season's episode list by episode number ascending. */
internal fun List<Episode>.sortedByEpisodeNum(): List<Episode> =
    sortedBy { it.episodeNum }
