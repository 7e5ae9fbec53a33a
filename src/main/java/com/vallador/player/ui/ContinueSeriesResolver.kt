package com.vallador.player.ui

import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.SeriesStream

/**
 * Builds a [SeriesStream] for one Continue-watching row.
 *
 * A row whose categoryId parses as a number is matched against [all] by series id;
 * any other row goes through the legacy lookup. When nothing matches but the id
 * parses, a stub is built from the row's own name, icon and category.
 */
internal fun HomeViewModel.continueSeriesResolver(all: List<SeriesStream>): (WatchHistoryEntity) -> SeriesStream? =
    { entry ->
        val seriesId = entry.categoryId.toIntOrNull()

        val matchedSeries: SeriesStream? = if (seriesId != null) {
            // For these rows the history categoryId holds the series id, so it is compared with
            // seriesId rather than the series' categoryId.
            all.firstOrNull { series -> series.seriesId == seriesId }
        } else {
            findSeriesForLegacyHistory(all, entry)
        }

        if (matchedSeries != null) {
            matchedSeries
        } else if (seriesId == null) {
            // A legacy row with no match yields null, because there is no numeric series id to
            // build a stub from.
            null
        } else {
            // Strip the episode part of the stored title, keeping the full title if nothing is left.
            val fallbackName = entry.name
                .substringBefore(" \u2014 ")
                .substringBefore(" - ")
                .ifBlank { entry.name }

            SeriesStream(
                seriesId = seriesId,
                name = fallbackName,
                cover = entry.streamIcon,
                categoryId = entry.categoryId,
            )
        }
    }
