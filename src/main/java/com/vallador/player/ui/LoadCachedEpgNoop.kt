package com.vallador.player.ui

/**
 * Takes three Ints, ignores them all, and does nothing when called.
 */
private object LoadCachedEpgNoop : (Int, Int, Int) -> Unit {
    override fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
    ) {}
}
