/*
 * Removes the stored live category order from the preferences being edited, leaving it unset.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun PreferencesRepository.clearLiveCategoryOrder(prefs: MutablePreferences) {
    prefs.remove(PreferencesRepository.KEY_LIVE_CATEGORY_ORDER)
}
