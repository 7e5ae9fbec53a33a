/*
 * Predicate that is true for any saved connection the repository's sameConnectionIdentity treats
 * as the one being removed.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection

internal class RemoveConnectionMatcher(
    private val repository: PreferencesRepository,
    private val connection: SavedConnection
) : Function1<SavedConnection, Boolean> {

    override fun invoke(candidate: SavedConnection): Boolean = repository.sameConnectionIdentity(candidate, connection)
}
