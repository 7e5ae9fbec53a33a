package com.vallador.player.ui

/**
 * Takes an Int, ignores it, and does nothing when called.
 */
internal object VodFetchResult1 : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
