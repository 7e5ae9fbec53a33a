package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores size under the subtitle size key exactly as given, with no range check.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun MutablePreferences.setSubtitleSize(size: Int) {
    this[PreferencesRepository.KEY_SUBTITLE_SIZE] = size
}
