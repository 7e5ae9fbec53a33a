/*
 * Reads the series player engine name from the preferences repository in a suspending call.
 */
package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

internal class SeriesPlayerEngineGetter(private val repository: PreferencesRepository) {
    suspend operator fun invoke(): String = repository.getSeriesPlayerEngine()
}
