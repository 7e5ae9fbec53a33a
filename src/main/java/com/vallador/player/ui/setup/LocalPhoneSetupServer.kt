/*
 * Runs a small HTTP server on the local network so a phone browser can send playlist details to
 * the TV. start() opens a socket on a free port, builds setupUrl from the first usable IPv4
 * address and the pairing code, and starts an accept loop that gives each connection its own
 * thread. handleClient reads one request, routes GET to the form and POST /save to parsing, checks
 * the pairing code, and passes a built SavedConnection to onPlaylistReceived. The running flag and
 * serverSocket are shared by start(), the accept loop and stop(); stop() closes the socket so the
 * loop can end.
 */
package com.vallador.player.ui.setup

import com.vallador.player.data.api.XtreamM3uDetector
import com.vallador.player.data.models.SavedConnection
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * A tiny local web server for playlist setup.
 *
 * It lets the user finish setup on their phone using a normal browser:
 * http://TV_LOCAL_IP:PORT/setup?code=PAIRING_CODE
 */
class LocalPhoneSetupServer(
    private val onPlaylistReceived: (SavedConnection) -> Unit
) {
    /**
     * Fixed for the lifetime of this instance; both the form page and the save request are checked
     * against it.
     */
    val pairingCode: String = generateCode()
    /**
     * Stays empty until start() has run.
     */
    var setupUrl: String = ""
        private set

    /**
     * Read by the accept loop on its own thread, so it is atomic rather than a plain Boolean.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var serverThread: Thread? = null

    /**
     * A second call while running returns the existing URL without opening another socket. Port 0
     * asks the OS for any free port, and the loopback fallback is reachable only from the TV
     * itself.
     */
    fun start(): String {
        if (running.get()) return setupUrl
        val socket = ServerSocket(0)
        serverSocket = socket
        val port = socket.localPort
        val address = findLocalIpv4Address() ?: "127.0.0.1"
        setupUrl = "http://$address:$port/setup?code=$pairingCode"
        // Set before the thread starts so the loop condition is already true on its first check.
        running.set(true)
        serverThread = thread(isDaemon = true, name = "XStreamPhoneSetupServer") {
            while (running.get() && !socket.isClosed) {
                try {
                    val client = socket.accept()
                    // Handle each client on its own thread so accept() is not blocked.
                    thread(isDaemon = true, name = "XStreamPhoneSetupClient") {
                        client.use {
                            // Errors from a single request are swallowed so one bad client cannot
                            // end the server. use closes the connection after the reply, matching
                            // the Connection: close header.
                            runCatching { handleClient(it.getInputStream().buffered(), it.getOutputStream()) }
                        }
                    }
                } catch (_: Exception) {
                    // While still running, a failed accept just tries again. After stop() closes
                    // the socket, the while condition ends the loop.
                    if (running.get()) continue
                }
            }
        }
        return setupUrl
    }

    /**
     * Does not wait for client threads; requests already in progress finish on their own threads.
     */
    fun stop() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        serverThread = null
    }

    /**
     * nextInt(900_000) gives 0..899999, so the code is always six digits, from 100000 to 999999.
     */
    private fun generateCode(): String = (100_000 + SecureRandom().nextInt(900_000)).toString()

    /**
     * Picks the first IPv4 address, in interface enumeration order, that is neither loopback nor
     * link-local. Returns null when there is none or when enumeration throws.
     */
    private fun findLocalIpv4Address(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun handleClient(input: InputStream, output: OutputStream) {
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        // An empty connection or a read error returns without writing any response.
        val requestLine = try { reader.readLine() ?: "" } catch (_: IOException) { return }
        if (requestLine.isBlank()) return

        val headers = mutableMapOf<String, String>()
        var line: String?
        var contentLength = 0
        while (true) {
            line = try { reader.readLine() } catch (_: IOException) { null }
            // A blank line ends the header block; end of stream ends it too.
            if (line.isNullOrBlank()) break
            val idx = line.indexOf(':')
            if (idx > 0) {
                // Header names are lowercased so lookups ignore case. A repeated header keeps its
                // last value, and a non-numeric Content-Length becomes 0.
                val key = line.substring(0, idx).lowercase(Locale.US)
                val value = line.substring(idx + 1).trim()
                headers[key] = value
                if (key == "content-length") contentLength = value.toIntOrNull() ?: 0
            }
        }

        val method = requestLine.substringBefore(' ').uppercase(Locale.US)
        // For "GET /setup?code=123456 HTTP/1.1" the path is "/setup" and the query is
        // "code=123456". A request line with no space falls back to path "/".
        val path = requestLine.substringAfter(' ', "/").substringBefore(' ').substringBefore('?')
        val query = parseParams(requestLine.substringAfter(' ', "/").substringBefore(' ').substringAfter('?', ""))

        val response = when {
            method == "GET" && (path == "/" || path == "/setup") -> {
                // A missing code gives null, which never equals the pairing code, so the result is
                // 403.
                if (query["code"] != pairingCode) html(403, errorPage("Invalid pairing code."))
                else html(200, setupPage(pairingCode))
            }
            method == "POST" && path == "/save" -> {
                val body = if (contentLength > 0) buildString {
                    // The buffer is capped at 8192 chars and reused. For a length of 20000, the
                    // loop reads chunks until 20000 chars have arrived or the stream ends.
                    val chars = CharArray(minOf(contentLength, 8192))
                    var read = 0
                    while (read < contentLength) {
                        val more = try { reader.read(chars, 0, minOf(chars.size, contentLength - read)) } catch (_: IOException) { -1 }
                        if (more <= 0) break
                        append(chars, 0, more)
                        read += more
                    }
                } else ""
                val form = parseParams(body)
                if ((form["code"] ?: "") != pairingCode) {
                    html(403, errorPage("Invalid pairing code."))
                } else {
                    // Null means a required field for the chosen type was blank.
                    val saved = form.toSavedConnectionOrNull()
                    if (saved == null) {
                        html(400, errorPage("Missing required playlist details."))
                    } else {
                        // Runs on the client thread before the success page is written.
                        onPlaylistReceived(saved)
                        html(200, successPage())
                    }
                }
            }
            else -> html(404, errorPage("Not found."))
        }
        writeHtml(output, response.first, response.second)
    }

    /**
     * "a=1&b" gives {a="1", b=""}, and for repeated keys associate keeps the last one. URLDecoder
     * turns '+' into a space and throws on a malformed % escape; runCatching in start() catches
     * that, and no response is sent.
     */
    private fun parseParams(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split('&').filter { it.isNotBlank() }.associate {
            val key = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            decode(key) to decode(value)
        }
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    private fun Map<String, String>.toSavedConnectionOrNull(): SavedConnection? {
        // Any type other than "m3u", including a missing one, takes the Xtream branch.
        val type = (this["type"] ?: "").lowercase(Locale.US)
        val name = (this["name"] ?: "").trim().ifEmpty { null }
        return if (type == "m3u") {
            val m3u = (this["m3uUrl"] ?: "").trim()
            if (m3u.isBlank()) return null
            val cleanM3u = ensureHttpUrl(m3u)
            // When the detector yields credentials, the M3U link is stored as an Xtream connection
            // built from them instead of as a plain M3U.
            val credentials = XtreamM3uDetector.detect(cleanM3u)
            if (credentials != null) {
                SavedConnection(
                    displayName = name,
                    serverUrl = credentials.serverUrl,
                    username = credentials.username,
                    password = credentials.password,
                    providerType = "xtream",
                    lastRefreshStatus = "Imported from M3U link; using faster Xtream API mode"
                )
            } else {
                // Empty or blank XMLTV input becomes a null epgUrl; otherwise it gets the same
                // scheme fix as the playlist URL.
                SavedConnection(
                    displayName = name,
                    serverUrl = cleanM3u,
                    username = "m3u",
                    password = "",
                    providerType = "m3u",
                    epgUrl = (this["xmltvUrl"] ?: "").trim().ifEmpty { null }?.let(::ensureHttpUrl)
                )
            }
        } else {
            val serverUrl = (this["serverUrl"] ?: "").trim()
            val username = (this["username"] ?: "").trim()
            val password = (this["password"] ?: "").trim()
            // All three fields are required; a blank one gives null, which becomes a 400 reply.
            if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) return null
            SavedConnection(displayName = name, serverUrl = ensureHttpUrl(serverUrl), username = username, password = password, providerType = "xtream")
        }
    }

    private fun ensureHttpUrl(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) trimmed else "http://$trimmed"
    }

    private fun writeHtml(output: OutputStream, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // A status not listed here still gets the text "OK".
        val statusText = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            else -> "OK"
        }
        // Content-Length is the UTF-8 byte count of the body, so multibyte characters are counted
        // correctly.
        val headers = "HTTP/1.1 $status $statusText\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        try {
            output.write(headers.toByteArray(Charsets.UTF_8))
            output.write(bytes)
            output.flush()
        } catch (_: IOException) {}
    }

    /**
     * Returns a status and body pair that handleClient passes on to writeHtml.
     */
    private fun html(status: Int, body: String) = status to body

    /**
     * The code goes into a hidden field so the POST to /save carries it back. sync() shows only
     * the input row for the selected type.
     */
    private fun setupPage(code: String): String = """
        <!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>
        <title>XStream Player Setup</title>
        <style>
        body{font-family:system-ui,Arial;background:#10141f;color:#fff;margin:0;padding:24px} .card{max-width:560px;margin:auto;background:#182033;border-radius:18px;padding:22px;box-shadow:0 8px 30px #0008}
        input,select,button{width:100%;box-sizing:border-box;margin:8px 0;padding:13px;border-radius:10px;border:1px solid #33405e;background:#0d1320;color:#fff;font-size:16px}
        button{background:#2f6fed;border:0;font-weight:700}.hint{color:#b8c1d9;font-size:14px}.row{display:none}.row.on{display:block}
        </style></head><body><div class='card'>
        <h2>Add playlist to XStream Player</h2><p class='hint'>Code: <b>$code</b>. Submit only on your private home Wi${'\u2011'}Fi.</p>
        <form method='post' action='/save'>
        <input type='hidden' name='code' value='$code'>
        <label>Playlist type</label><select name='type' id='type' onchange='sync()'><option value='xtream'>Xtream / Portal</option><option value='m3u'>M3U + XMLTV</option></select>
        <input name='name' placeholder='Playlist name, optional'>
        <div id='xtream' class='row on'><input name='serverUrl' placeholder='Server URL, e.g. http://host:port'><input name='username' placeholder='Username'><input name='password' placeholder='Password' type='password'></div>
        <div id='m3u' class='row'><input name='m3uUrl' placeholder='M3U playlist URL'><input name='xmltvUrl' placeholder='XMLTV EPG URL, optional'></div>
        <button type='submit'>Save to TV</button></form>
        <p class='hint'>The TV app must remain on the phone setup screen until you save.</p>
        </div><script>function sync(){var t=document.getElementById('type').value;document.getElementById('xtream').className='row '+(t==='xtream'?'on':'');document.getElementById('m3u').className='row '+(t==='m3u'?'on':'');}</script></body></html>
    """.trimIndent()

    private fun successPage(): String = """
        <!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{font-family:system-ui,Arial;background:#10141f;color:#fff;padding:32px}.card{max-width:560px;margin:auto;background:#182033;border-radius:18px;padding:24px}</style></head><body><div class='card'><h2>Playlist sent</h2><p>You can return to your TV now.</p></div></body></html>
    """.trimIndent()

    /**
     * The message is inserted as-is; every call here passes a fixed string.
     */
    private fun errorPage(message: String): String = """
        <!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{font-family:system-ui,Arial;background:#10141f;color:#fff;padding:32px}.card{max-width:560px;margin:auto;background:#3a1c24;border-radius:18px;padding:24px}</style></head><body><div class='card'><h2>Setup error</h2><p>$message</p></div></body></html>
    """.trimIndent()
}
