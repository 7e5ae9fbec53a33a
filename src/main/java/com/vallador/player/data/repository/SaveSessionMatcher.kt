/*
 * Predicate that matches saved connections sharing identity with a session's server, username,
 * password and provider type.
 */
package com.vallador.player.data.repository

import com.vallador.player.data.models.SavedConnection

internal class SaveSessionMatcher(
    private val repository: PreferencesRepository,
    private val cleanServer: String,
    private val username: String,
    private val password: String,
    private val providerType: String
) : Function1<SavedConnection, Boolean> {

    /**
     * A new SavedConnection is built from these four fields on each call, so
     * sameConnectionIdentity can compare two connections. Any other constructor parameters take
     * their defaults.
     */
    override fun invoke(candidate: SavedConnection): Boolean = repository.sameConnectionIdentity(
            candidate,
            SavedConnection(
                serverUrl = cleanServer,
                username = username,
                password = password,
                providerType = providerType
            )
        )
}
