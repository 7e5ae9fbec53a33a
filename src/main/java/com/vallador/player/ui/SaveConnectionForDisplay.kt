/*
 * Stores the connection in the preferences repository without changing the screen or showing any
 * message.
 */
package com.vallador.player.ui

import com.vallador.player.XStreamApp
import com.vallador.player.data.models.SavedConnection

internal suspend fun HomeFragment.saveConnectionForDisplay(connection: SavedConnection) {
    val prefs = XStreamApp.instance.preferencesRepository
    prefs.saveConnection(connection)
}
