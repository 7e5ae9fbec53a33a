/*
 * Pairs a live stream with the guide programmes shown in its row.
 */
package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.LiveStream

data class EpgRowItem(
    val stream: LiveStream,
    val programs: List<EpgEntry>
)
