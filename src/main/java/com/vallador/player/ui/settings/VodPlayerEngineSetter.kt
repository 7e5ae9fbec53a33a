/*
 * Saves the given VOD player engine name through the preferences repository in a suspending call.
 */
package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

internal class VodPlayerEngineSetter(private val repository: PreferencesRepository) {
    suspend operator fun invoke(value: String) = repository.setVodPlayerEngine(value)
}
