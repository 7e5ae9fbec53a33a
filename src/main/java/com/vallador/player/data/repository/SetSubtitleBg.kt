/*
 * Stores the subtitle background value as a raw Int, with no conversion or range check.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_SUBTITLE_BG

suspend fun MutablePreferences.setSubtitleBg(value: Int) {
    this[KEY_SUBTITLE_BG] = value
}
