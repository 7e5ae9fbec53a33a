package com.vallador.player.ui

// No-op callback handed over by refreshFullXmltvEpgCacheForStreams.
internal object IgnoreXmltvProgress : (Int, Int, Int) -> Unit {
    /**
     * All three values are ignored, so reported progress has no effect.
     */
    override fun invoke(done: Int, total: Int, matched: Int) = Unit
}
