package com.vallador.player.ui

import com.vallador.player.data.models.SeriesStream

/** Selects the series id of a Continue-watching series. */
internal val continueSeriesIdSelector: (SeriesStream) -> Int = { it.seriesId }
