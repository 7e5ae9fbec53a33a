package com.vallador.player.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so one DataStore instance backs this file per process.
 */
internal val Context.dataStore by preferencesDataStore(name = "xstream_prefs")
