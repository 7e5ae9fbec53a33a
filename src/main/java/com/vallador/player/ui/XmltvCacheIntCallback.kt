package com.vallador.player.ui

// No-op callback handed over by refreshFullXmltvEpgCacheForStreams.
internal object XmltvCacheIntCallback : (Int, Int, Int) -> Unit {
    /**
     * All three values are ignored, so reported progress has no effect.
     */
    override fun invoke(p1: Int, p2: Int, p3: Int) = Unit
}
