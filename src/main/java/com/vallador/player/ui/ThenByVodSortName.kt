package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

/** Breaks ties of [comparator] by the stream's sort name. */
internal fun HomeViewModel.thenByVodSortName(comparator: Comparator<VodStream>): Comparator<VodStream> =
    comparator.thenBy { safeSortName(it.name) }
