package com.vallador.player.data.repository

/**
 * Stores size under the subtitle size key exactly as given, with no range check.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun androidx.datastore.preferences.core.MutablePreferences.setSubtitleSize(size: Int) {
    this[PreferencesRepository.KEY_SUBTITLE_SIZE] = size
}
