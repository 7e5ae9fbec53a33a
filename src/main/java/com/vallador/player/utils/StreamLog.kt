package com.vallador.player.utils

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.source.LoadEventInfo
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Keeps a 500-line main ring buffer and a 400-line EPG ring buffer in memory, each mirrored to a
 * file under "stream_logs".
 */
object StreamLog {

    private const val MAX_MAIN_LINES  = 500
    private const val MAX_EPG_LINES   = 400
    private const val MAX_MAIN_FILE_BYTES = 256 * 1024   // 256 KB
    private const val MAX_EPG_FILE_BYTES  = 128 * 1024   // 128 KB

    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val recentLines = ArrayDeque<String>(MAX_MAIN_LINES)
    private val epgLines    = ArrayDeque<String>(MAX_EPG_LINES)
    private val lock = Any()
    @Volatile private var mainLogFile: File? = null
    @Volatile private var epgLogFile:  File? = null

    // ── Public logging API ────────────────────────────────────────────────

    fun debug(tag: String, message: String) = record(formatLine("DBG  ", tag, message))

    fun warn(tag: String, message: String) = record(formatLine("WARN ", tag, message))

    fun info(tag: String, message: String) = record(formatLine("INFO ", tag, message))

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        val line = buildString {
            append(formatLine("ERROR", tag, message))
            if (throwable != null) {
                append('\n')
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                append(sw.toString().trim())
            }
        }
        record(line)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    fun init(context: Context) {
        try {
            // External storage can be missing or throw; the internal files directory is the
            // fallback.
            val extDir = try { context.getExternalFilesDir(null) } catch (_: Exception) { null }
            val base   = extDir ?: context.filesDir
            val dir    = File(base, "stream_logs")
            if (!dir.exists()) dir.mkdirs()

            val main = File(dir, "stream.log")
            val epg  = File(dir, "epg.log")

            // Create the files if they are missing.
            try { if (!main.exists()) main.createNewFile() } catch (_: Exception) {}
            try { if (!epg.exists()) epg.createNewFile() } catch (_: Exception) {}

            // Assigned before trimming so the banner lines below already reach the files.
            mainLogFile = main
            epgLogFile = epg

            // Trim oversized files from previous sessions.
            if (main.exists() && main.length() > MAX_MAIN_FILE_BYTES) {
                // takeLast counts chars, not bytes; for ASCII text a file over 262,144 bytes is
                // cut to its last 131,072.
                val kept = main.readText().takeLast(MAX_MAIN_FILE_BYTES / 2)
                main.writeText(kept)
            }
            if (epg.exists() && epg.length() > MAX_EPG_FILE_BYTES) {
                val kept = epg.readText().takeLast(MAX_EPG_FILE_BYTES / 2)
                epg.writeText(kept)
            }

            Log.i("StreamLog", "init OK — path=${main.absolutePath} writable=${main.canWrite()}")

            logRaw("──── StreamLog initialised at ${main.absolutePath} ────")
            logRaw("device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
        } catch (throwable: Throwable) {
            Log.e("StreamLog", "init FAILED", throwable)
            // Writes straight into the buffer, bypassing record(), so the failing file path is not
            // touched again.
            try {
                synchronized(lock) {
                    recentLines.addLast(
                        "${timeFormat.format(Date())} ERROR [StreamLog] init failed: " +
                            "${throwable.javaClass.simpleName}: ${throwable.message}"
                    )
                }
            } catch (_: Exception) {}
        }
    }

    /** Writes a session separator banner to the log. */
    fun startSession(label: String) {
        logRaw("════════════════════════════════════════")
        logRaw("  NEW SESSION  $label  (${Date()})")
        logRaw("════════════════════════════════════════")
    }

    /**
     * Log a Media3 PlaybackException with a distilled, human-readable summary:
     *   - The error code name and message
     *   - The direct cause, followed by up to five deeper causes, each on its own indented line
     */
    fun logPlaybackError(tag: String, error: PlaybackException) {
        val msg = buildString {
            append("PlaybackException: ")
            append("code=").append(error.errorCodeName).append(" (").append(error.errorCode).append(")")
            append(" message=").append(error.message ?: "(no message)")
            val firstCause = error.cause
            if (firstCause != null) {
                append("\n        cause: ")
                append(firstCause.javaClass.simpleName).append(": ")
                append(firstCause.message ?: "(no message)")
                var cause = firstCause.cause
                var depth = 0
                // Stops after the direct cause plus five deeper ones, so the entry stays bounded
                // even if the causes loop.
                while (cause != null && depth < 5) {
                    append("\n          → ")
                    append(cause.javaClass.simpleName).append(": ")
                    append(cause.message ?: "(no message)")
                    cause = cause.cause
                    depth++
                }
            }
        }
        this.error(tag, msg)
    }

    // ── Diagnostic read API ───────────────────────────────────────────────

    /**
     * Returns the full stream log (both main and EPG sections) formatted for
     * display in the diagnostic dialog. Uses the file contents when they are
     * longer than the in-memory buffer.
     */
    fun getDiagnosticsText(): String {
        // Read the main stream log from memory and from disk; the longer one is shown.
        val mainBuffer = synchronized(lock) { recentLines.joinToString("\n") }
        val mainFileText = try {
            mainLogFile?.takeIf { it.exists() }?.readText()?.takeLast(MAX_MAIN_FILE_BYTES) ?: ""
        } catch (e: Exception) {
            "(file read failed: ${e.javaClass.simpleName}: ${e.message})"
        }

        val epgText = getEpgText()
        val epgSection = epgText.takeIf { it.isNotBlank() }
            ?.let { "──── EPG diagnostic log ────\n$it\n\n──── Stream/player log ────\n" }
            ?: ""

        return when {
            // The file outlives restarts and the 500-line buffer, so whichever holds more text is
            // shown.
            mainFileText.length > mainBuffer.length -> epgSection + mainFileText
            mainBuffer.isNotBlank() -> epgSection + mainBuffer
            mainFileText.isBlank() -> {
                // Last-resort: show the diagnostic info so the user knows something is wrong
                // with the log pipeline rather than seeing a blank dialog.
                val path = mainLogFile?.absolutePath ?: "(no file)"
                val isWritable = mainLogFile?.canWrite() ?: false
                "(log empty)\npath: $path\nwritable: $isWritable\n" +
                    "If this dialog stays empty after playing a stream, the file isn't being written " +
                    "— let the developer know."
            }
            else -> epgSection + mainFileText
        }
    }

    /** Returns the EPG-only log excerpt. */
    fun getEpgText(): String {
        val epgBuffer = synchronized(lock) { epgLines.joinToString("\n") }
        val epgFileText = try {
            epgLogFile?.takeIf { it.exists() }?.readText()?.takeLast(MAX_EPG_FILE_BYTES) ?: ""
        } catch (e: Exception) {
            "(EPG file read failed: ${e.javaClass.simpleName}: ${e.message})"
        }
        // The file wins when it is longer or when the buffer is blank.
        return if (epgFileText.length > epgBuffer.length || epgBuffer.isBlank()) {
            epgFileText
        } else {
            epgBuffer
        }
    }

    /** Clears the in-memory buffer and both log files. */
    fun clear() {
        synchronized(lock) {
            recentLines.clear()
            epgLines.clear()
        }
        try { mainLogFile?.writeText("") } catch (_: Exception) {}
        try { epgLogFile?.writeText("")  } catch (_: Exception) {}
        // Logged after truncation so the emptied log shows that it was cleared.
        logRaw("──── log cleared ────")
    }

    /** Reduces a stream URL/text to a safe-to-share form by masking secrets. */
    fun maskUrl(url: String): String = maskStreamUrl(url)

    // ── ExoPlayer load-event helper ───────────────────────────────────────

    /**
     * Logs a Media3 [androidx.media3.exoplayer.source.LoadEventInfo] as a
     * single concise DBG line.
     *
     * @param tag The log tag.
     * @param info The load event info from Media3.
     * @param suffix Extra text appended to the line.
     */
    fun logLoadEvent(
        tag: String,
        info: LoadEventInfo,
        suffix: String = "",
    ) {
        val bytes = info.bytesLoaded
        val url   = info.uri.toString()
        val ms    = info.loadDurationMs
        // trim drops the trailing space when suffix is empty.
        debug(tag, "load uri=${maskUrl(url)} bytes=$bytes ms=$ms $suffix".trim())
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private fun logRaw(message: String) = record(message)

    /** Redacts the line and routes it into the main ring buffer, and also the EPG buffer if it contains "[EPG]". */
    private fun record(line: String) {
        // Redaction comes first so no unmasked secret reaches memory or disk.
        val sanitizedLine = redactSecrets(line)
        // Matches the "[EPG]" that formatLine produces for tag "EPG", or that text anywhere in the
        // message.
        val isEpgLine = sanitizedLine.contains("[EPG]")
        synchronized(lock) {
            // Drops the oldest line before appending, so a buffer never exceeds its cap.
            if (recentLines.size >= MAX_MAIN_LINES) recentLines.pollFirst()
            recentLines.addLast(sanitizedLine)
            if (isEpgLine) {
                if (epgLines.size >= MAX_EPG_LINES) epgLines.pollFirst()
                epgLines.addLast(sanitizedLine)
            }
        }
        // File writes hold the lock too, so a trim rewrite cannot drop a line that another thread
        // appends.
        synchronized(lock) {
            appendMainFile(sanitizedLine)
            if (isEpgLine) appendEpgFile(sanitizedLine)
        }
    }

    private fun formatLine(level: String, tag: String, message: String): String =
        "${synchronized(lock) { timeFormat.format(Date()) }} $level [$tag] $message"

    private fun redactSecrets(input: String): String {
        if (input.isBlank()) return input

        // URLs are masked before the key-value pass, which stops each value at whitespace, &, ;,
        // comma or a quote: "password=abc&x=1" becomes "password=***&x=1".
        var safe = input

        // Redact full URLs (including query strings that may contain secrets).
        safe = Regex("https?://\\S+", RegexOption.IGNORE_CASE).replace(safe) { match ->
            maskStreamUrl(match.value)
        }

        // Redact Bearer tokens in plain text.
        safe = Regex("(?i)(Authorization\\s*:\\s*Bearer\\s+)[^\\s;]+")
            .replace(safe) { match -> "${match.groupValues[1]}***" }

        // Redact key-value secrets like password=..., token: ...
        safe = Regex("(?i)((?:username|user|password|pass|token|mac|access_token|refresh_token)\\s*[=:]\\s*)[^\\s&;,'\"]+")
            .replace(safe) { match -> "${match.groupValues[1]}***" }

        return safe
    }

    private fun maskStreamUrl(url: String): String {
        if (url.isBlank()) return url
        return try {
            val hadQuery = url.contains('?')
            val noQuery = url.substringBefore('?')
            val parts = noQuery.split('/').toMutableList()

            // Xtream style: /streamType/username/password/id[.ext]
            if (parts.size >= 7 && parts[3].lowercase(Locale.US) in setOf("live", "movie", "series", "timeshift")) {
                // A URL with path /live/u/p/1.ts splits into seven parts (scheme, empty, host,
                // live, u, p, 1.ts), so the stream type is at index 3 and the credentials at 4 and
                // 5.
                parts[4] = "***"
                parts[5] = "***"
            }

            // Any query is replaced by "?…" and never kept.
            parts.joinToString("/") + if (hadQuery) "?…" else ""
        } catch (_: Exception) {
            // On failure the query is still dropped.
            url.substringBefore('?')
        }
    }

    private fun appendMainFile(line: String) {
        val file = mainLogFile ?: return
        try {
            FileWriter(file, true).use { it.write("$line\n") }
            // Halving leaves room for many appends before the next rewrite.
            if (file.length() > MAX_MAIN_FILE_BYTES) {
                val kept = file.readText().takeLast(MAX_MAIN_FILE_BYTES / 2)
                file.writeText(kept)
            }
        } catch (_: Exception) { /* best-effort */ }
    }

    private fun appendEpgFile(line: String) {
        val file = epgLogFile ?: return
        try {
            FileWriter(file, true).use { it.write("$line\n") }
            if (file.length() > MAX_EPG_FILE_BYTES) {
                val kept = file.readText().takeLast(MAX_EPG_FILE_BYTES / 2)
                file.writeText(kept)
            }
        } catch (_: Exception) { /* best-effort */ }
    }
}
