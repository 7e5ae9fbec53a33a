package com.vallador.player.ui

import com.vallador.player.data.models.EpgEntry

// Day number of an entry's start timestamp.
internal val archiveDayOf: (EpgEntry) -> Long = { entry ->
    entry.startTimestamp / 86_400L
}
