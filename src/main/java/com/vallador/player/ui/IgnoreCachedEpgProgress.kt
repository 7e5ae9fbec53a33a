/*
 * A private no-op callback that ignores its checked, total and loaded counts.
 */
package com.vallador.player.ui

private object IgnoreCachedEpgProgress : (Int, Int, Int) -> Unit {
    override fun invoke(
        checked: Int,
        total: Int,
        loaded: Int,
    ) {}
}
