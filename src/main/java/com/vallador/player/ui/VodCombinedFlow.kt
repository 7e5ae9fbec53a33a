/*
 * Merges six upstream flows into filtered, sorted VOD lists, rebuilt each time any source emits.
 * Every collect creates its own combine over the array, so each collector subscribes to all
 * sources; positional values are cast and handed to filteredVodStreams.
 */
package com.vallador.player.ui

import com.vallador.player.data.db.FavouriteEntity
import com.vallador.player.data.db.WatchHistoryEntity
import com.vallador.player.data.models.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

// Filtering and sorting of the combined values run on Dispatchers.Default.
class VodCombinedFlow(
    private val flows: Array<Flow<Any?>>,
    private val model: HomeViewModel,
) : Flow<List<VodStream>> {
    override suspend fun collect(collector: FlowCollector<List<VodStream>>) {
        // No list appears until each of the six flows has emitted once.
        collector.emitAll(
            combine(*flows) {
                withContext(Dispatchers.Default) {
                    // Indexes 1 and 5 swap places in arguments; element types stay unchecked.
                    @Suppress("UNCHECKED_CAST")
                    filteredVodStreams(
                        it[0] as UiState<List<VodStream>>,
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
