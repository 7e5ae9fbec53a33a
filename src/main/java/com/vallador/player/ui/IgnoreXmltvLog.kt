package com.vallador.player.ui

// No-op callback handed over by refreshFullXmltvEpgCacheForStreams.
internal object IgnoreXmltvLog : (String) -> Unit {
    /**
     * The message is discarded; nothing is logged or shown from it.
     */
    override fun invoke(message: String) = Unit
}
