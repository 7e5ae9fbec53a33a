/*
 * Persists crash and error reports as text files. install puts an uncaught-exception handler in
 * front of the one already registered, and logException records caught errors the same way. Both
 * go through writeCrashLog, which builds a header, a memory snapshot and a stack trace, masks
 * stream URL segments, writes one file name into every directory from getLogDirs and then trims
 * old files. listCrashFiles merges those directories and sorts them newest-first, and the trimming
 * step relies on that order.
 */
package com.vallador.player.utils

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Crash & error logger for XStream.
 *
 * Install once at app startup: CrashLogger.install(applicationContext)
 *
 * Crash logs are written to each of:
 *   {externalFilesDir and filesDir}/crash_logs/crash-{timestamp}.txt
 */
object CrashLogger {

    /**
     * The cap counts files across all directories together, and every log is written to each
     * directory. With two directories this keeps about five reports.
     */
    private const val MAX_LOG_FILES = 10
    private const val CRASH_LOG_DIR  = "crash_logs"

    // ─── Public API ───────────────────────────────────────────────────────

    /** Install the global uncaught-exception handler. */
    fun install(context: Context) {
        val appCtx = context.applicationContext
        // The existing handler is captured before it is replaced, so handleUncaught can pass the
        // crash on to it.
        val prev   = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            handleUncaught(appCtx, prev, t, e)
        }
    }

    /**
     * Log a non-fatal exception manually.
     * Use this for caught exceptions you want to persist to disk.
     */
    fun logException(context: Context, label: String, throwable: Throwable) {
        // Any failure, including the check in writeCrashLog, is swallowed, so logging never throws
        // to the caller.
        runCatching {
            val appCtx = context.applicationContext
            writeCrashLog(appCtx, Thread.currentThread(), throwable, label)
        }
    }

    /** Returns all crash log files sorted newest-first. */
    fun listCrashFiles(context: Context): List<File> = getLogDirs(context)
        .flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("crash-") }
                .orEmpty()
        }
        .sortedByDescending { it.lastModified() }

    /** Returns the first crash log directory. */
    fun getLatestLogFile(context: Context): File =
        getLogDirs(context).first()

    /** Deletes all stored crash logs. */
    fun clearLogs(context: Context) {
        // Every file in the directories is deleted, not only those named crash-.
        getLogDirs(context).forEach { dir ->
            dir.listFiles()?.forEach { file ->
                runCatching { file.delete() }
            }
        }
    }

    // ─── Internal ─────────────────────────────────────────────────────────

    private fun handleUncaught(
        context:  Context,
        prev:     Thread.UncaughtExceptionHandler?,
        thread:   Thread,
        e:        Throwable
    ) {
        // A failed write is swallowed so that the crash still reaches the previous handler or the
        // kill below.
        runCatching { writeCrashLog(context, thread, e, "uncaught") }
        // Without a previous handler, terminate the process ourselves
        if (prev == null) {
            // killProcess normally ends the process at once; exitProcess runs only if execution
            // continues past it.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
        // Delegate to previous handler
        prev.uncaughtException(thread, e)
    }

    private fun writeCrashLog(
        context:   Context,
        thread:    Thread,
        throwable: Throwable,
        label:     String
    ) {
        // The name has millisecond precision and Locale.US digits, so two reports in the same
        // millisecond share one file name and the later one overwrites the earlier.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date())
        val filename  = "crash-$timestamp.txt"

        val sw = StringWriter()
        val pw = PrintWriter(sw)

        // ─── Header ─────────────────────────────────────────────────────
        pw.println("XStream Player — crash log")
        pw.println("Type:    $label")
        pw.println("Time:    ${Date()}")
        pw.println("Thread:  ${thread.name}")
        pw.println("Device:  ${Build.MANUFACTURER} ${Build.MODEL}")
        pw.println("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        @Suppress("DEPRECATION")
        pw.println("Pkg:     ${context.packageName}")

        // Version info
        try {
            // If the package lookup fails, the Version line is left out and the log is still
            // written.
            val pi  = context.packageManager.getPackageInfo(context.packageName, 0)
            pw.println("Version: ${pi.versionName}")
        } catch (_: Exception) {
        }

        // Memory snapshot
        val rt  = Runtime.getRuntime()
        // Integer division by 1024*1024 truncates, so 52,000,000 bytes reports as 49MB.
        val usedMb  = (rt.totalMemory() - rt.freeMemory()) / 1_048_576
        val totalMb = rt.totalMemory() / 1_048_576
        val maxMb   = rt.maxMemory()   / 1_048_576
        pw.println("Memory:  used=${usedMb}MB total=${totalMb}MB max=${maxMb}MB")
        pw.println()

        // ─── Stack trace ─────────────────────────────────────────────────
        pw.println("──── STACK TRACE ────")
        throwable.printStackTrace(pw)
        pw.flush()

        val finalTrace = sw.toString().maskStreamUrls()
        var wroteLog = false

        // ─── Persist to disk ──────────────────────────────────────────────
        getLogDirs(context).forEach { dir ->
            runCatching {
                File(dir, filename).writeText(finalTrace)
                wroteLog = true
            }
        }
        // Throws IllegalStateException when no directory accepted the file; both callers wrap this
        // call in runCatching.
        check(wroteLog) { "Unable to write crash log" }

        // ─── Trim old log files ───────────────────────────────────────────
        try {
            val files = listCrashFiles(context)
            // The list is newest-first, so drop removes only the oldest entries: with 13 files,
            // the last 3 are deleted.
            if (files.size > MAX_LOG_FILES) {
                files.drop(MAX_LOG_FILES).forEach { f ->
                    runCatching { f.delete() }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The external directory can be null, so it is filtered out; distinctBy stops a double write
     * when both paths match, and missing crash_logs folders are created here.
     */
    private fun getLogDirs(context: Context): List<File> {
        val appCtx = context.applicationContext
        return listOf(
            appCtx.getExternalFilesDir(null),
            appCtx.filesDir
        )
            .filterNotNull()
            .distinctBy { it.absolutePath }
            .map { baseDir -> File(baseDir, CRASH_LOG_DIR).apply { if (!exists()) mkdirs() } }
    }

    // Hides the two path segments after /live, /movie, /series or /timeshift in stream URLs
    private fun String.maskStreamUrls(): String = replace(
        Regex("""(/(?:live|movie|series|timeshift))/([^/\s?'"]+)/([^/\s?'"]+)/"""),
        "$1/***/***/"
    )
}
