package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

/** Breaks ties of [comparator] by num, highest first. */
internal fun thenBySeriesNumDescending(comparator: Comparator<SeriesStream>): Comparator<SeriesStream> =
    comparator.thenByDescending { it.num }
