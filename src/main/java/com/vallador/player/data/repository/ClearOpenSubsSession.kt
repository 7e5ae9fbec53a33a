/*
 * Drops the saved OpenSubs username and token together from the preferences being edited.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun PreferencesRepository.clearOpenSubsSession(prefs: MutablePreferences) {
    prefs.remove(PreferencesRepository.KEY_OPENSUBS_USERNAME)
    prefs.remove(PreferencesRepository.KEY_OPENSUBS_TOKEN)
}
