package com.vallador.player.ui.settings

import com.vallador.player.XStreamApp
import com.vallador.player.data.repository.PreferencesRepository

/** Initializer for the settings screen's lazily obtained preferences repository. */
internal val prefsInitializer: () -> PreferencesRepository = { XStreamApp.instance.preferencesRepository }
