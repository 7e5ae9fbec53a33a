/*
 * Small UI and formatting helpers: toast calls in extension, top-level and object forms that all
 * end in Context.showToast, an epoch-seconds date formatter, and a host extractor for server URLs.
 */
package com.vallador.player.utils

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.showToast(msg: String, isLong: Boolean = false) {
    Toast.makeText(
        /* context = */ this,
        /* text = */ msg,
        /* duration = */ if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
    ).show()
}

/**
 * requireContext throws when the fragment is not attached, so call this only while it is attached.
 */
fun Fragment.showFragmentToast(msg: String, isLong: Boolean = false) {
    requireContext().showToast(
        msg = msg,
        isLong = isLong
    )
}

fun formatDate(epochSeconds: Long): String {
    if (epochSeconds == 0L) return "N/A"
    return try {
        // Seconds are scaled to the milliseconds Date expects, so 1700000000 becomes
        // 1700000000000; zero or a formatting failure gives N/A.
        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(epochSeconds * 1000))
    } catch (_: Exception) { "N/A" }
}

/**
 * Extract host from server URL.
 * "http://server.example:8080" → "server.example"
 */
fun String.extractHost(): String {
    return removePrefix("http://")
        .removePrefix("https://")
        .split(":", "/")
        .first()
}

/** Non-extension form of [Context.showToast]. */
fun showToast(context: Context, msg: String) = context.showToast(msg)

/** Object form of the helpers above. */
object CommonUtils {
    fun showToast(context: Context, msg: String, isLong: Boolean = false) = context.showToast(msg, isLong)

    fun fragmentToast(fragment: Fragment, msg: String) = fragment.showFragmentToast(msg)
}
