package com.vallador.player.data.models

/**
 * Kind of a PlaybackItem; its name goes to the player as the stream type.
 */
enum class StreamType {
    LIVE,
    VOD,
    SERIES
}
