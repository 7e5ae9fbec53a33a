package com.vallador.player.ui

/** Sorts season keys by their number ascending; keys that are not numbers go last. */
internal fun Iterable<String>.sortedBySeason(): List<String> =
    sortedBy { seasonKey -> seasonKey.toIntOrNull() ?: Int.MAX_VALUE }
