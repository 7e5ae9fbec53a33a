/*
 * Turns six upstream flows into filtered, sorted series lists, recomputed whenever any source
 * emits. Each collect starts a new combine over the array, so every collector subscribes to all
 * sources; the latest values are cast by position and passed to filteredSeriesStreams.
 */
package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.SeriesStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

// Filtering and sorting of the combined values run on Dispatchers.Default.
class SeriesCombinedFlow(
    private val flows: Array<Flow<Any?>>,
    private val model: HomeViewModel,
) : Flow<List<SeriesStream>> {
    override suspend fun collect(collector: FlowCollector<List<SeriesStream>>) {
        // Nothing is emitted until every flow has produced a value.
        collector.emitAll(
            combine(*flows) {
                withContext(Dispatchers.Default) {
                    // Index order differs from argument order; erased generics check only raw
                    // types.
                    @Suppress("UNCHECKED_CAST")
                    filteredSeriesStreams(
                        it[0] as UiState<List<SeriesStream>>,
                        model,
                        it[2] as String,
                        it[5] as MediaSortMode,
                        it[1] as String?,
                        it[3] as List<WatchHistoryEntity>,
                        it[4] as List<FavouriteEntity>,
                    )
                }
            },
        )
    }
}
