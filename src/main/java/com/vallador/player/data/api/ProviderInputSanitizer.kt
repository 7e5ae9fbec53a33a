/*
 * Turns text a user pasted for a provider into usable values: a base URL of scheme plus authority,
 * a full URL, or login credentials, and it maps raw error text to short user-facing messages.
 * Every input path starts with firstUrlOrText, which picks out the first http(s) token, then
 * cutAtMarkers, which cuts off quotes and curl header fragments, then ensureHttpUrl, which adds a
 * scheme when none is given. cleanXtreamLogin runs the same text through both query parsing and
 * cleanServerBase, so credentials embedded in a pasted URL can fill blank fields. The object holds
 * no state.
 */
package com.vallador.player.data.api

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object ProviderInputSanitizer {
    data class ProviderLogin(
        val serverUrl: String,
        val username: String,
        val password: String,
        val wasRecoveredFromUrl: Boolean = false
    )

    fun cleanServerBase(raw: String): String {
        val trimmed = firstUrlOrText(raw).cutAtMarkers(stopAtGetApi = true)
        val withScheme = ensureHttpUrl(trimmed)
        val parsed = runCatching { URI(withScheme) }.getOrNull()
        /**
         * If URI parsing failed, the scheme is taken from the string prefix instead.
         */
        val scheme = parsed?.scheme ?: when {
            withScheme.startsWith("https://", ignoreCase = true) -> "https"
            else -> "http"
        }
        val authority = parsed?.rawAuthority

        if (!authority.isNullOrBlank()) {
            return "$scheme://$authority".trimEnd('/')
        }

        /**
         * Fallback for an unparseable URI or an empty authority: strip the scheme and cut at the
         * first '/' or '?'.
         */
        return withScheme
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore('?')
            .trim()
            .let { "$scheme://$it" }
            .trimEnd('/')
    }

    /**
     * Typed fields take priority over values from the URL query. wasRecoveredFromUrl is true
     * whenever the URL held a non-blank username or password, even if the typed values were the
     * ones used.
     */
    fun cleanXtreamLogin(rawServer: String, rawUsername: String, rawPassword: String): ProviderLogin {
        val text = firstUrlOrText(rawServer)
        val query = parseQuerySafely(text)

        val urlUsername = query["username"].orEmpty().trim()
        val urlPassword = query["password"].orEmpty().trim()

        val username = rawUsername.trim().ifBlank { urlUsername }
        val password = rawPassword.trim().ifBlank { urlPassword }
        val base = cleanServerBase(text)

        return ProviderLogin(
            serverUrl = base,
            username = username,
            password = password,
            wasRecoveredFromUrl = urlUsername.isNotBlank() || urlPassword.isNotBlank()
        )
    }

    fun cleanFullUrl(raw: String): String {
        return ensureHttpUrl(firstUrlOrText(raw).cutAtMarkers(stopAtGetApi = false)).trim()
    }

    /**
     * The first matching branch wins, so order matters: "401 timeout" reports a rejected login,
     * and "invalid host" hits the auth branch before the host branch. Text that matches nothing is
     * returned unchanged.
     */
    fun friendlyError(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return "Connection failed — no response from provider"

        val lower = text.lowercase(Locale.US)
        return when {
            "429" in lower || "too many" in lower || Regex("\\brate").containsMatchIn(lower) ->
                "Provider blocked too many requests. Wait a minute, then try again."
            "401" in lower || "403" in lower || "auth" in lower || "invalid" in lower ->
                "Login rejected by provider. Check username, password, portal token, or account status."
            "unknownhost" in lower || "cannot reach" in lower || "host" in lower ->
                "Cannot reach server. Check the server URL and port."
            "timeout" in lower || "timed out" in lower ->
                "Server is taking too long to respond. Try again or test the provider later."
            "no data" in lower || "empty" in lower ->
                "Server responded but returned no playlist data. Check account status or provider type."
            else -> text
        }
    }

    /**
     * Quotes and spaces are stripped both before and after the match, because the token runs up to
     * whitespace and may end in a quote.
     */
    private fun firstUrlOrText(raw: String): String {
        val trimmed = raw.trim().trim('"', '\'', ' ')
        val match = Regex("""https?://\S+""", RegexOption.IGNORE_CASE).find(trimmed)?.value
        return (match ?: trimmed).trim().trim('"', '\'', ' ')
    }

    // Cuts pasted text at quotes or at curl-style header fragments.
    private fun String.cutAtMarkers(stopAtGetApi: Boolean): String {
        var value = trim().trim('"', '\'', ' ')

        val markers = listOf(
            "%22",
            "\"",
            "'",
            "\\",
            " %5C",
            "%5C",
            " -H ",
            "%20-H%20",
            " --header",
            " Authorization:",
            "%20Authorization:",
            " User-Agent:",
            "%20User-Agent:"
        )

        // Markers are applied in list order, each one searched in the already shortened text. A
        // marker at index 0 is not cut, so the value is not emptied to "".
        for (marker in markers) {
            val index = value.indexOf(marker, ignoreCase = true)
            if (index > 0) {
                value = value.substring(0, index)
            }
        }

        // stopAtGetApi trims trailing '/', '?' and '&' for base-URL use; otherwise only trailing
        // quotes and spaces are removed.
        return value.trim().let { clean ->
            if (stopAtGetApi) clean.trimEnd('/', '?', '&') else clean.trimEnd('"', '\'', ' ')
        }
    }

    private fun parseQuerySafely(url: String): Map<String, String> {
        val cleaned = firstUrlOrText(url).cutAtMarkers(stopAtGetApi = true)
        val uri = runCatching { URI(ensureHttpUrl(cleaned)) }.getOrNull() ?: return emptyMap()
        val afterQuestion = uri.rawQuery.orEmpty()

        if (afterQuestion.isBlank()) return emptyMap()

        // Keys are lowercased and both keys and values are decoded. Blank pairs are skipped, a
        // pair without '=' gets an empty value, and for duplicate keys toMap keeps the last one.
        return afterQuestion
            .split('&')
            .mapNotNull { pair ->
                if (pair.isBlank()) return@mapNotNull null
                val key = pair.substringBefore('=').decode().lowercase(Locale.US)
                val value = pair.substringAfter('=', "").decode()
                key to value
            }
            .toMap()
    }

    /**
     * Malformed escapes fall back to the raw text. URLDecoder also turns '+' into a space.
     */
    private fun String.decode(): String {
        return runCatching {
            URLDecoder.decode(this, "UTF-8")
        }.getOrDefault(this)
    }

    private fun ensureHttpUrl(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "http://$trimmed"
        }
    }
}
