/*
 * Holds three integer counts as one immutable value compared by content.
 */
package com.vallador.player.ui

data class CachedEpgCategoryLoadReport(
    val total: Int,
    val cachedChannels: Int,
    val programmeCount: Int
)
