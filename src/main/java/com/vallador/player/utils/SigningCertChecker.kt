/*
 * Compares the SHA-256 digest of the app's first signing certificate, written as colon-separated
 * uppercase hex, with a fixed expected string. On Android P and later, computeSigningHash reads
 * the signers from signingInfo, and before P it uses the deprecated signatures field. It returns
 * null when there is no signature or any lookup throws, and isSignedByExpected treats that null as
 * a mismatch.
 */
package com.vallador.player.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object SigningCertChecker {

    fun isSignedByExpected(context: Context): Boolean {
        val expected = "25:5B:5C:2A:87:9E:78:BA:EE:26:79:17:28:62:83:F9:A2:96:49:71:2D:89:53:77:DA:E7:7F:C9:E6:B4:F3:FD"
        if (expected.isBlank()) return true
        val actual = computeSigningHash(context) ?: return false
        // Ignoring case also accepts an expected value written in lowercase hex.
        return actual.equals(expected, ignoreCase = true)
    }

    fun computeSigningHash(context: Context): String? = try {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val pkg = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )
            pkg.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNATURES
            ).signatures
        }
        val sig = signatures?.firstOrNull()
        if (sig == null) null else MessageDigest.getInstance("SHA-256")
            .digest(sig.toByteArray())
            .joinToString(":") { "%02X".format(it) }
    } catch (_: Exception) {
        null
    }
}
