/*
 * Wraps an unlock callback as a function object that runs it on each invocation.
 */
package com.vallador.player.ui.live

internal class LiveCategoryUnlockedAction(
    private val onUnlocked: () -> Unit,
) : () -> Unit {
    override fun invoke() { onUnlocked() }
}
