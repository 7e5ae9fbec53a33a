/*
 * Predicate that matches saved connections sharing identity with the normalized connection, as
 * judged by sameConnectionIdentity.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection

internal class SaveConnectionMatcher(
    private val repository: PreferencesRepository,
    private val normalized: SavedConnection
) : Function1<SavedConnection, Boolean> {

    override fun invoke(candidate: SavedConnection): Boolean = repository.sameConnectionIdentity(candidate, normalized)
}
