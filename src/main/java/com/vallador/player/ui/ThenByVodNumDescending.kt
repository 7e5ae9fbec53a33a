package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

/** Breaks ties of [comparator] by num, highest first. */
internal fun thenByVodNumDescending(comparator: Comparator<VodStream>): Comparator<VodStream> =
    comparator.thenByDescending { it.num }
