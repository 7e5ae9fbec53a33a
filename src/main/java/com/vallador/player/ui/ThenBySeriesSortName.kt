package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

/** Breaks ties of [comparator] by the series' sort name. */
internal fun HomeViewModel.thenBySeriesSortName(comparator: Comparator<SeriesStream>): Comparator<SeriesStream> =
    comparator.thenBy { safeSortName(it.name) }
