package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

/** Bound reference that loads the live player engine setting. */
internal val PreferencesRepository.loadLivePlayerEngine: suspend () -> String
    /**
     * Each read of this property returns a new reference bound to this repository.
     */
    inline get() = this::getLivePlayerEngine
