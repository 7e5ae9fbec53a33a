/*
 * Reads the VOD player engine name from the preferences repository in a suspending call.
 */
package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

internal class VodPlayerEngineGetter(private val repository: PreferencesRepository) {
    suspend operator fun invoke(): String = repository.getVodPlayerEngine()
}
