package com.vallador.player.data.models

data class SavedConnection(
    val serverUrl: String,
    val username: String,
    val password: String,
    val displayName: String? = null,
    // Name of the VPN profile paired with this connection, or null
    // for no paired VPN.
    val vpnProfileName: String? = null,
    // "m3u" when the provider is an M3U playlist; null/"xtream" for Xtream Codes providers.
    val providerType: String? = null,
    val epgUrl: String? = null,
    // Last refresh timestamps. 0 = never refreshed yet.
    val lastPlaylistRefreshAt: Long = 0L,
    val lastEpgRefreshAt: Long = 0L,
    val lastRefreshStatus: String? = null,
    // Per-connection section counts (live channels / VOD / series) — null = unknown.
    val liveCount: Int? = null,
    val vodCount: Int? = null,
    val seriesCount: Int? = null,
) {
    val isM3u: Boolean get() = providerType == "m3u"
    /**
     * A providerType other than null, "m3u" or "xtream" makes both isM3u and isXtream false.
     */
    val isXtream: Boolean get() = providerType == null || providerType == "xtream"

    /** What the connection picker shows to identify a saved provider. */
    fun playlistTitle(): String =
        displayName?.trim().orEmpty().ifEmpty {
            if (isM3u) "M3U — ${serverUrl.removePrefix("http://").removePrefix("https://").substringBefore("/")}"
            else "$username @ ${serverUrl.removePrefix("http://").removePrefix("https://").substringBefore(":")}"
        }

    /** Short label for the paired VPN, or "none" when unpaired. */
    fun vpnLabel(): String = "VPN: ${vpnProfileName?.trim().orEmpty().ifEmpty { "none" }}"
}
