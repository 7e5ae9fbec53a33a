/*
 * Wraps the three stream kinds in one sealed type, so a single list can mix them and a when can
 * cover each kind without else.
 */
package com.vallador.player.ui.search

import com.vallador.player.data.models.LiveStream
import com.vallador.player.data.models.SeriesStream
import com.vallador.player.data.models.VodStream

sealed class SearchItem {
    data class Live(val stream: LiveStream)     : SearchItem()
    data class Vod(val stream: VodStream)       : SearchItem()
    data class Series(val stream: SeriesStream) : SearchItem()
}
