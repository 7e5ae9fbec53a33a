package com.vallador.player.data.models

/**
 * EPG Reminder data class for storing program reminders
 */
data class EpgReminder(
    val id: String = "",
    val channelName: String = "",
    val streamId: Int = 0,
    val programTitle: String = "",
    val programDescription: String = "",
    val programStartTimestamp: Long = 0,
    val programStopTimestamp: Long = 0,
    val remindAtTimestamp: Long = 0,
    val minutesBefore: Int = 0,
    val autoZap: Boolean = false,
    val channelIcon: String = "",
    val categoryId: String = "",
    val directSource: String = "",
    // Seconds since the epoch
    val createdAtTimestamp: Long = System.currentTimeMillis() / 1000
)
