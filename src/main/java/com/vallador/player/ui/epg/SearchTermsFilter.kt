package com.vallador.player.ui.epg

import com.vallador.player.data.models.EpgEntry
import com.vallador.player.data.models.LiveStream
import java.util.Locale

private class SearchTermsFilter(
    private val stream: LiveStream,
    private val terms: List<String>,
    private val channelName: String
) : (EpgEntry) -> Boolean {
    /**
     * Plain substring checks, so terms must be normalized the same way; channelName is matched as
     * given.
     */
    override fun invoke(epg: EpgEntry): Boolean {
        val searchable = normalized(
            listOf(epg.decodedTitle(), epg.decodedDescription(), stream.name).joinToString(" ")
        )
        // Every term has to appear in the programme text or in the channel name.
        return terms.all { searchable.contains(it) || channelName.contains(it) }
    }

    // The rule of the local normalized() in EpgFragment.searchProgramsFor: runs outside a-z and
    // 0-9 become single spaces.
    private fun normalized(value: String): String = value.lowercase(Locale.getDefault())
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}
