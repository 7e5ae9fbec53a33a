/*
 * Holds the EPG entries Gson reads from the epg_listings JSON key.
 */
package com.vallador.player.data.models

import com.google.gson.annotations.SerializedName

data class EpgResponse(
    @SerializedName("epg_listings")
    val epgListings: List<EpgEntry> = emptyList()
)
