package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

/** Bound reference that stores the catch-up player engine setting. */
internal val PreferencesRepository.saveCatchupPlayerEngine: suspend (String) -> Unit
    /**
     * Suspending type, so the returned setter can only run inside a coroutine.
     */
    inline get() = this::setCatchupPlayerEngine
