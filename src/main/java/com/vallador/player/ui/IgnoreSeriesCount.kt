/*
 * A shared no-op single-count callback; the count passed in is discarded.
 */
package com.vallador.player.ui

internal object IgnoreSeriesCount : (Int) -> Unit {
    override fun invoke(count: Int) {}
}
