/*
 * Pulls a server base URL and login from a playlist URL. detect first adds an http scheme when
 * none is given. It then reads username, password and output from the query string. If either
 * credential is missing, it looks for them in path segments under series, live or movie, and
 * returns null when neither source gives both.
 */
package com.vallador.player.data.api

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object XtreamM3uDetector {

    fun ensureHttpUrl(value: String): String {
        val trimmed = value.trim()
        return when {
            trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }
    }

    fun detect(rawUrl: String): XtreamM3uCredentials? {
        val normalized = ensureHttpUrl(rawUrl)
        // A malformed URL returns null instead of throwing.
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: "http"
        // With no authority there is no server to report; the raw form keeps the port as written.
        val authority = uri.rawAuthority ?: return null
        val rawQuery = uri.rawQuery.orEmpty()

        val queryParams = parseQuery(rawQuery)
        // Blank values count as missing, so username= falls through to the path lookup.
        val username = queryParams["username"]?.trim()?.takeIf { it.isNotBlank() }
        val password = queryParams["password"]?.trim()?.takeIf { it.isNotBlank() }
        val output = queryParams["output"]?.trim()?.takeIf { it.isNotBlank() }

        if (username != null && password != null) {
            return XtreamM3uCredentials(
                serverUrl = "$scheme://$authority".trimEnd('/'),
                username = username,
                password = password,
                output = output
            )
        }

        // Fallback: credentials embedded in the path, e.g. /live/<user>/<pass>/...
        val segments = uri.path.orEmpty()
            .trimStart('/')
            .split('/')
            .filter { it.isNotBlank() }

        // Example: /live/bob/secret/1.ts gives user bob and pass secret; the root match ignores
        // case.
        if (segments.size >= 3) {
            val first = segments[0].lowercase(Locale.US)
            val isKnownRoot = first == "series" || first == "live" || first == "movie"
            if (isKnownRoot) {
                val guessedUser = segments[1].trim()
                val guessedPass = segments[2].trim()
                if (guessedUser.isNotBlank() && guessedPass.isNotBlank()) {
                    return XtreamM3uCredentials(
                        serverUrl = "$scheme://$authority".trimEnd('/'),
                        username = guessedUser,
                        password = guessedPass,
                        output = null
                    )
                }
            }
        }

        return null
    }

    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split('&')
            .mapNotNull { pair ->
                if (pair.isBlank()) return@mapNotNull null
                val key = decode(pair.substringBefore('=').lowercase(Locale.US))
                // A pair without = maps to an empty value, and a repeated key keeps its last
                // value.
                val value = decode(pair.substringAfter('=', ""))
                key to value
            }
            .toMap()
    }

    private fun decode(raw: String): String {
        // Undecodable input, such as a stray %, is kept as it is rather than failing the parse.
        return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrElse { raw }
    }
}
