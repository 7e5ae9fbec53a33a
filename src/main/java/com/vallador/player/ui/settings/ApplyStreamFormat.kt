package com.vallador.player.ui.settings

/** Persists the streaming format selection and refreshes the live stream format. */
internal suspend fun SettingsFragment.applyStreamFormat(pos: Int) {
        // Position 1 stores m3u8; every other position, including 0, stores ts.
        prefs.setStreamFormat(if (pos == 1) "m3u8" else "ts")
        viewModel.refreshLiveStreamFormat()
    }
