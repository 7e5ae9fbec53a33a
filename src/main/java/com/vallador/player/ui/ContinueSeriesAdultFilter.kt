package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

/** Keeps series whose category is not in [adultIds]; an empty set keeps everything. */
internal fun continueSeriesAdultFilter(adultIds: Set<String>): (SeriesStream) -> Boolean =
    { adultIds.isEmpty() || it.categoryId !in adultIds }
