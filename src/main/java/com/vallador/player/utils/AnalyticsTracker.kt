package com.vallador.player.utils

/**
 * Usage events go to the local StreamLog only; nothing is sent off the device.
 */
object AnalyticsTracker {
    fun trackLogin(serverUrl: String) {
        StreamLog.info("Analytics", "login to ${StreamLog.maskUrl(serverUrl)}")
    }
}
