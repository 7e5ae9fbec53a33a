/*
 * Predicate that is true when a candidate's connectionId equals the incoming connection's
 * connectionId, as computed by the repository.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection

internal class MergedConnectionMatcher(
    private val repository: PreferencesRepository,
    private val incoming: SavedConnection
) : Function1<SavedConnection, Boolean> {

    override fun invoke(candidate: SavedConnection): Boolean = repository.connectionId(candidate) == repository.connectionId(incoming)
}
