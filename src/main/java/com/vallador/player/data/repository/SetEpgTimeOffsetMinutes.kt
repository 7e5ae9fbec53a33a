package com.vallador.player.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.vallador.player.data.repository.PreferencesRepository.Companion.KEY_EPG_TIME_OFFSET_MINUTES

/** EPG time offset in minutes, clamped to +/- 12 hours. */
suspend fun MutablePreferences.setEpgTimeOffsetMinutes(minutes: Int) {
    // Out-of-range input is clamped, not rejected: 900 is stored as 720.
    this[KEY_EPG_TIME_OFFSET_MINUTES] = minutes.coerceIn(-720, 720)
}
