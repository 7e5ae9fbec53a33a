package com.vallador.player.data.models

import java.util.ArrayList

/**
 * copy() shares these ArrayList instances, so changing one item's queue changes it for every copy
 * made from it.
 */
data class PlaybackItem(
    val title: String,
    val url: String,
    val type: StreamType,
    val posterUrl: String = "",
    val streamId: Int = 0,
    val description: String = "",
    // Last playback position (0 = start from beginning)
    val resumePosition: Long = 0L,
    // For series episodes: the next episode to play
    val nextTitle: String = "",
    val nextUrl: String = "",
    // Event start/stop times; 0 when not set.
    val eventStartTimestamp: Long = 0L,
    val eventStopTimestamp: Long = 0L,
    // Multi-episode queue.
    // queueIndex is the index of the currently loaded item within queueUrls.
    // When queueIndex == -1, no queue is active.
    val queueUrls: ArrayList<String> = ArrayList(),
    val queueTitles: ArrayList<String> = ArrayList(),
    val queueIndex: Int = -1
)
