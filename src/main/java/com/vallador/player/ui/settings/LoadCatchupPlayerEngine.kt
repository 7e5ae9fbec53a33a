package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

/** Bound reference that loads the catch-up player engine setting. */
internal val PreferencesRepository.loadCatchupPlayerEngine: suspend () -> String
    /**
     * The function type is suspending, so callers must invoke it from a coroutine.
     */
    inline get() = this::getCatchupPlayerEngine
