package com.vallador.player.data.repository

/**
 * Stores v under the subtitle size key exactly as given, with no range check.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun androidx.datastore.preferences.core.MutablePreferences.setSubtitleSizeEdit(v: Int) {
    this[PreferencesRepository.KEY_SUBTITLE_SIZE] = v
}
