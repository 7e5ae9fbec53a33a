/*
 * Holds the outcome of one full XMLTV download-and-cache run and renders it as a single status
 * line. The run details are HTTP status, byte counts, parsed channel and programme totals, and how
 * many streams matched and were saved.
 */
package com.vallador.player.ui

import com.vallador.player.data.api.XmltvParser

data class FullXmltvCacheReport(
    val matched: Int,
    val total: Int,
    val cacheSaved: Int,
    val unmatchedSamples: List<String>,
    val variant: String,
    val httpCode: Int,
    val bytesRead: Long,
    val contentLengthBytes: Long,
    val channels: Int,
    val programmes: Int,
    val elapsedMs: Long,
    val contentType: String,
    val attempts: List<XmltvParser.XmltvUrlAttempt>
) {
    fun sizeLabel(): String {
        // Prefers the bytes actually read and falls back to the declared length, so 0 read with a
        // length of -1 shows "unknown size".
        val bytes = if (bytesRead > 0L) bytesRead else contentLengthBytes
        return formatBytes(bytes)
    }

    fun successSummary(): String {
        val type = contentType.ifBlank { "unknown" }
        val unmatchedCount = (total - matched).coerceAtLeast(0)
        val unmatchedText = if (unmatchedCount > 0) " · unmatched $unmatchedCount" else ""
        return "variant=$variant · HTTP $httpCode · type=$type · ${sizeLabel()} · $channels XMLTV channels · $programmes programmes · cache saved $cacheSaved/$total$unmatchedText"
    }

    companion object {
        fun formatBytes(bytes: Long): String = when {
            bytes < 0L -> "unknown size"
            // Integer division truncates, so 1,572,864 bytes shows as "1 MB" and 2,047 as "1 KB".
            bytes >= 1_048_576L -> "${bytes / 1_048_576L} MB"
            bytes >= 1024L -> "${bytes / 1024L} KB"
            else -> "$bytes B"
        }
    }
}
