/*
 * Predicate for entries whose positive start precedes a stop at or before now.
 */
package com.vallador.player.ui

import com.vallador.player.data.models.EpgEntry

internal fun pastArchiveDayCountFilter(now: Long): (EpgEntry) -> Boolean = { entry ->
    entry.startTimestamp > 0L && entry.stopTimestamp > entry.startTimestamp && entry.stopTimestamp <= now
}
