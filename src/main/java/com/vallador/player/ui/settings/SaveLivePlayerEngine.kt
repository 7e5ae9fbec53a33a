package com.vallador.player.ui.settings

import com.vallador.player.data.repository.PreferencesRepository

/** Bound reference that stores the live player engine setting. */
internal val PreferencesRepository.saveLivePlayerEngine: suspend (String) -> Unit
    /**
     * The returned setter stays bound to the repository it was read from.
     */
    inline get() = this::setLivePlayerEngine
