/*
 * Adapts the unlock action to a plain no-argument function value.
 */
package com.vallador.player.ui.series

internal class SeriesCategoryUnlockedCallback(
    private val onUnlocked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onUnlocked()
    }
}
