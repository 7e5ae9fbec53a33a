/*
 * Keeps the app's settings in one Preferences DataStore: the active login session, a list of saved
 * playlist connections with a default, player engines, subtitle, EPG and parental PIN values.
 * Reads come either as Flows mapped from dataStore.data, which emit again on every change, or as
 * suspend getters that take its first snapshot; every write goes through dataStore.edit. Session
 * fields, the OpenSubtitles pair and the JSON connection list pass through encryptPref before
 * storage and decryptPref after reading, while other values are stored as given. Connections are
 * matched by a provider, server and username identity after normalization, and connectionId turns
 * that same identity into the string stored as the default.
 */
package com.vallador.player.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.vallador.player.data.models.SavedConnection
import com.vallador.player.utils.KeystoreCipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Top-level property delegate that gives one DataStore for this name per process, so every flow
 * and edit in the repository, on any instance, reads and writes the same store.
 */
internal val Context.dataStore by preferencesDataStore(name = "xstream_prefs")

/**
 * Needs the Context only to reach the dataStore extension.
 */
class PreferencesRepository(private val context: Context) {

    // Shared Gson for the connection list, the category order and backups; it is internal so
    // writeUpdatedConnections can serialize with it.
    internal val gson = Gson()

    // The strings are the names stored on disk; renaming a key leaves values saved under the old
    // name unread.
    companion object {
        val KEY_SERVER                 = stringPreferencesKey("server_url")
        val KEY_USERNAME               = stringPreferencesKey("username")
        val KEY_PASSWORD               = stringPreferencesKey("password")
        val KEY_SAVED_CONNECTIONS      = stringPreferencesKey("saved_connections")
        val KEY_DEFAULT_CONNECTION_ID  = stringPreferencesKey("default_connection_id")
        val KEY_IS_LOGGED_IN           = booleanPreferencesKey("is_logged_in")
        val KEY_PLAYER_QUALITY         = stringPreferencesKey("player_quality")
        val KEY_BUFFER_SIZE            = intPreferencesKey("buffer_size")
        val KEY_STREAM_FORMAT          = stringPreferencesKey("stream_format")
        // Both PIN salt and hash pairs are stored as given, without encryptPref, and each pair is
        // written together in one edit.
        val KEY_PARENTAL_PIN_SALT      = stringPreferencesKey("parental_pin_salt")
        val KEY_PARENTAL_PIN_HASH      = stringPreferencesKey("parental_pin_hash")
        val KEY_PANEL_PARENTAL_PIN_SALT = stringPreferencesKey("panel_parental_pin_salt")
        val KEY_PANEL_PARENTAL_PIN_HASH = stringPreferencesKey("panel_parental_pin_hash")
        val KEY_PARENTAL_SETTINGS_LOCKED = booleanPreferencesKey("parental_settings_locked")
        val KEY_EPG_TIME_OFFSET_MINUTES = intPreferencesKey("epg_time_offset_minutes")
        val KEY_LIVE_CATEGORY_ORDER    = stringPreferencesKey("live_category_order")
        val KEY_PROVIDER_TYPE          = stringPreferencesKey("provider_type")
        val KEY_EPG_URL                = stringPreferencesKey("epg_url")
        val KEY_SUBTITLE_SIZE          = intPreferencesKey("subtitle_size")
        val KEY_SUBTITLE_COLOR         = intPreferencesKey("subtitle_color")
        val KEY_SUBTITLE_BG            = intPreferencesKey("subtitle_background")
        val KEY_SUBTITLE_LANGUAGE      = stringPreferencesKey("subtitle_language")
        val KEY_OPENSUBS_USERNAME      = stringPreferencesKey("opensubs_username")
        val KEY_OPENSUBS_TOKEN         = stringPreferencesKey("opensubs_token")
        val KEY_PLAYER_ENGINE_LIVE     = stringPreferencesKey("player_engine_live")
        val KEY_PLAYER_ENGINE_CATCHUP  = stringPreferencesKey("player_engine_catchup")
        val KEY_PLAYER_ENGINE_VOD      = stringPreferencesKey("player_engine_vod")
        val KEY_PLAYER_ENGINE_SERIES   = stringPreferencesKey("player_engine_series")
    }

    // Subtitle settings kept in memory so they can be read synchronously
    @Volatile var cachedSubtitleSize: Int = 1
    @Volatile var cachedSubtitleColor: Int = 0
    @Volatile var cachedSubtitleBg: Int = 1

    // Loads the cached subtitle fields from the first stored snapshot on an IO coroutine, so right
    // after construction they still hold the defaults 1, 0 and 1 until this read ends, and they
    // keep them if the read throws. These defaults match getSubtitleSize, getSubtitleColor and
    // getSubtitleBg.
    init {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = context.dataStore.data.first()
                cachedSubtitleSize  = prefs[KEY_SUBTITLE_SIZE]  ?: 1
                cachedSubtitleColor = prefs[KEY_SUBTITLE_COLOR] ?: 0
                cachedSubtitleBg    = prefs[KEY_SUBTITLE_BG]    ?: 1
            } catch (_: Exception) {}
        }
    }

    // A missing key maps to the default shown; the session flows pass an empty string to
    // decryptPref when nothing is saved.
    val isLoggedIn: Flow<Boolean>    = context.dataStore.data.map { it[KEY_IS_LOGGED_IN] ?: false }
    val currentServer: Flow<String>   = context.dataStore.data.map { decryptPref(it[KEY_SERVER] ?: "") }
    val currentUsername: Flow<String> = context.dataStore.data.map { decryptPref(it[KEY_USERNAME] ?: "") }
    val currentPassword: Flow<String> = context.dataStore.data.map { decryptPref(it[KEY_PASSWORD] ?: "") }
    // The whole list is stored as one encrypted JSON array. A missing key, a failed decrypt or
    // parse, or a null parse result all give an empty list, so callers that read, change and write
    // the list back start from empty in those cases.
    val savedConnections: Flow<List<SavedConnection>> =
        context.dataStore.data.map { prefs ->
            val raw = prefs[KEY_SAVED_CONNECTIONS] ?: return@map emptyList<SavedConnection>()
            try {
                gson.fromJson(decryptPref(raw), Array<SavedConnection>::class.java)?.toList() ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    val defaultConnectionId: Flow<String> = context.dataStore.data.map { it[KEY_DEFAULT_CONNECTION_ID] ?: "" }
    val bufferSize: Flow<Int>             = context.dataStore.data.map { it[KEY_BUFFER_SIZE] ?: 1 }
    val streamFormat: Flow<String>        = context.dataStore.data.map { it[KEY_STREAM_FORMAT] ?: "ts" }
    val epgTimeOffsetMinutes: Flow<Int>   = context.dataStore.data.map { it[KEY_EPG_TIME_OFFSET_MINUTES] ?: 0 }
    // Stored as plain JSON, unlike the connection list, with the same empty-list fallbacks.
    val liveCategoryOrder: Flow<List<String>> =
        context.dataStore.data.map { prefs ->
            val raw = prefs[KEY_LIVE_CATEGORY_ORDER] ?: return@map emptyList<String>()
            try {
                gson.fromJson(raw, Array<String>::class.java)?.toList() ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    /**
     * A blank hash counts as no PIN. Either the main or the panel PIN counts.
     */
    val parentalPinSet: Flow<Boolean>       = ParentalPinSetFlow(context.dataStore.data)
    val parentalSettingsLocked: Flow<Boolean> = context.dataStore.data.map { it[KEY_PARENTAL_SETTINGS_LOCKED] ?: false }

    // Writes the active session in one edit, then merges the same login into the saved connections
    // in a second, separate edit; it does not touch the list's order beyond moving this entry to
    // the front.
    suspend fun saveSession(
        server: String,
        username: String,
        password: String,
        providerType: String = "xtream",
        epgUrl: String = "",
    ) {
        val cleanServer = normalizeServer(server)
        context.dataStore.edit { prefs ->
            prefs[KEY_SERVER]       = encryptPref(cleanServer)
            prefs[KEY_USERNAME]     = encryptPref(username)
            prefs[KEY_PASSWORD]     = encryptPref(password)
            prefs[KEY_IS_LOGGED_IN] = true
            prefs[KEY_PROVIDER_TYPE] = providerType
            prefs[KEY_EPG_URL]      = encryptPref(epgUrl)
        }
        // Read after the session edit, which leaves the list key alone.
        val connections = savedConnections.first().toMutableList()
        // A probe that carries only identity fields, used to find and then remove an earlier entry
        // for the same provider, server and username.
        val incoming = SavedConnection(cleanServer, username, password, providerType = providerType)
        val existing = connections.firstOrNull { sameConnectionIdentity(it, incoming) }
        // New credentials and provider win; display name, VPN profile, refresh times, status and
        // counts carry over from the earlier entry, or become null and 0 when there is none. A
        // blank epgUrl keeps the earlier entry's EPG URL.
        val saved = SavedConnection(
            serverUrl = cleanServer,
            username = username,
            password = password,
            displayName = existing?.displayName,
            vpnProfileName = existing?.vpnProfileName,
            providerType = providerType,
            epgUrl = epgUrl.ifBlank { existing?.epgUrl },
            lastPlaylistRefreshAt = existing?.lastPlaylistRefreshAt ?: 0,
            lastEpgRefreshAt = existing?.lastEpgRefreshAt ?: 0,
            lastRefreshStatus = existing?.lastRefreshStatus,
            liveCount = existing?.liveCount,
            vodCount = existing?.vodCount,
            seriesCount = existing?.seriesCount,
        )
        // Drops every entry with this identity, not only the first, before putting the merged one
        // at the front; take(10) then keeps the ten newest, so with ten saved and a new login the
        // last entry is lost.
        connections.removeAll { sameConnectionIdentity(it, incoming) }
        connections.add(0, saved)
        val limited = connections.take(10)
        context.dataStore.edit {
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(limited))
            // A default is set only when none is stored or it is blank; an existing default stays
            // even when it names another connection.
            if (it[KEY_DEFAULT_CONNECTION_ID].isNullOrBlank()) {
                it[KEY_DEFAULT_CONNECTION_ID] = connectionId(saved)
            }
        }
    }

    // Unlike saveSession, stores the connection as passed apart from its normalized server,
    // carrying nothing over from an older entry, and puts it at the front.
    suspend fun saveConnection(connection: SavedConnection) {
        val clean = connection.copy(serverUrl = normalizeServer(connection.serverUrl))
        val list = savedConnections.first().toMutableList()
        list.removeAll { sameConnectionIdentity(it, clean) }
        list.add(0, clean)
        context.dataStore.edit {
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(list))
            if (it[KEY_DEFAULT_CONNECTION_ID].isNullOrBlank()) {
                it[KEY_DEFAULT_CONNECTION_ID] = connectionId(clean)
            }
        }
    }

    // Replaces the entry that matches oldConnection's identity in place, keeping its position, or
    // adds the new one at the front when none matches. The edit may give it the identity of
    // another entry, so the list is de-duplicated keeping the first in order: editing A in [A, B]
    // into B's identity gives [A', B] and then [A']. The default follows the edit when it held the
    // old ID or was blank.
    suspend fun updateConnection(oldConnection: SavedConnection, newConnection: SavedConnection) {
        val clean = newConnection.copy(serverUrl = normalizeServer(newConnection.serverUrl))
        val list = savedConnections.first().toMutableList()
        val i = list.indexOfFirst { sameConnectionIdentity(it, oldConnection) }
        if (i >= 0) list[i] = clean else list.add(0, clean)
        val deduped = mutableListOf<SavedConnection>()
        list.forEach { conn -> if (deduped.none { sameConnectionIdentity(it, conn) }) deduped.add(conn) }
        context.dataStore.edit {
            val oldId = connectionId(oldConnection)
            val newId = connectionId(clean)
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(deduped))
            val currentDefault = it[KEY_DEFAULT_CONNECTION_ID].orEmpty()
            if (currentDefault == oldId || currentDefault.isBlank()) it[KEY_DEFAULT_CONNECTION_ID] = newId
        }
    }

    // Removes every entry with this identity; if the default was its ID, the new first entry
    // becomes default, or the default turns blank when the list is now empty.
    suspend fun removeConnection(connection: SavedConnection) {
        val list = savedConnections.first().toMutableList()
        list.removeAll { sameConnectionIdentity(it, connection) }
        context.dataStore.edit {
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(list))
            val removedId = connectionId(connection)
            if (it[KEY_DEFAULT_CONNECTION_ID] == removedId) {
                it[KEY_DEFAULT_CONNECTION_ID] = list.firstOrNull()?.let(::connectionId) ?: ""
            }
        }
    }

    // The ID is stored even when no saved entry matches; a match at index 1 or later is moved to
    // the front, and a match at index 0 stays.
    suspend fun setDefaultConnection(connection: SavedConnection) {
        val id = connectionId(connection)
        val list = savedConnections.first().toMutableList()
        val i = list.indexOfFirst { connectionId(it) == id }
        if (i > 0) list.add(0, list.removeAt(i))
        context.dataStore.edit {
            it[KEY_DEFAULT_CONNECTION_ID] = id
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(list))
        }
    }

    // direction is an offset in positions, e.g. -1 moves one place up. The target is clamped to
    // the list, so index 1 with -3 goes to 0, while index 0 with -1, or an unknown connection,
    // returns without writing.
    suspend fun moveConnection(connection: SavedConnection, direction: Int) {
        val id = connectionId(connection)
        val list = savedConnections.first().toMutableList()
        val i = list.indexOfFirst { connectionId(it) == id }
        if (i < 0) return
        val target = (i + direction).coerceIn(0, list.lastIndex)
        if (target == i) return
        // After removeAt the target index still lands right in both directions: in four entries,
        // moving index 1 by +2 removes it and inserts it at 3, the end.
        list.add(target, list.removeAt(i))
        context.dataStore.edit { it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(list)) }
    }

    // Goes through saveSession, so the connection also moves to the front and its saved fields are
    // merged; a null provider counts as xtream and a null EPG URL as blank, which keeps the saved
    // one.
    suspend fun setActiveConnection(connection: SavedConnection) {
        saveSession(connection.serverUrl, connection.username, connection.password,
            connection.providerType ?: "xtream", epgUrl = connection.epgUrl ?: "")
    }

    // One snapshot, so server, username and password, in that order, come from the same stored
    // state.
    suspend fun getSession(): Triple<String, String, String> {
        val prefs = context.dataStore.data.first()
        return Triple(
            decryptPref(prefs[KEY_SERVER]   ?: ""),
            decryptPref(prefs[KEY_USERNAME] ?: ""),
            decryptPref(prefs[KEY_PASSWORD] ?: ""),
        )
    }

    // Provider type is stored without encryption; a missing value means xtream.
    suspend fun getProviderType(): String =
        context.dataStore.data.first()[KEY_PROVIDER_TYPE] ?: "xtream"

    suspend fun getEpgUrl(): String =
        decryptPref(context.dataStore.data.first()[KEY_EPG_URL] ?: "")

    // Removes only the login fields; provider type, EPG URL and saved connections stay, and
    // isLoggedIn then emits false.
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_SERVER); prefs.remove(KEY_USERNAME)
            prefs.remove(KEY_PASSWORD); prefs.remove(KEY_IS_LOGGED_IN)
        }
    }

    suspend fun getBufferSize(): Int =
        context.dataStore.data.first()[KEY_BUFFER_SIZE] ?: 1

    suspend fun setBufferSize(value: Int) {
        context.dataStore.edit { it[KEY_BUFFER_SIZE] = value }
    }

    suspend fun getStreamFormat(): String =
        context.dataStore.data.first()[KEY_STREAM_FORMAT] ?: "ts"

    suspend fun setStreamFormat(format: String) {
        context.dataStore.edit { it[KEY_STREAM_FORMAT] = format }
    }

    suspend fun getDefaultConnectionId(): String =
        context.dataStore.data.first()[KEY_DEFAULT_CONNECTION_ID] ?: ""

    suspend fun getEpgTimeOffsetMinutes(): Int =
        context.dataStore.data.first()[KEY_EPG_TIME_OFFSET_MINUTES] ?: 0

    suspend fun setEpgTimeOffsetMinutes(value: Int) {
        context.dataStore.edit { it.setEpgTimeOffsetMinutes(value) }
    }

    // Blank names are dropped and repeats keep their first position, e.g. ["A", "", "B", "A"] is
    // stored as ["A", "B"].
    suspend fun setLiveCategoryOrder(order: List<String>) {
        val clean = order.filter { it.isNotBlank() }.distinct()
        context.dataStore.edit { it[KEY_LIVE_CATEGORY_ORDER] = gson.toJson(clean) }
    }

    // With the key gone, liveCategoryOrder emits an empty list.
    suspend fun clearLiveCategoryOrder() {
        context.dataStore.edit { it.remove(KEY_LIVE_CATEGORY_ORDER) }
    }

    suspend fun getOpenSubsUsername(): String =
        decryptPref(context.dataStore.data.first()[KEY_OPENSUBS_USERNAME] ?: "")

    suspend fun getOpenSubsToken(): String =
        decryptPref(context.dataStore.data.first()[KEY_OPENSUBS_TOKEN] ?: "")

    // Username and token are written in one edit and cleared together by clearOpenSubsSession, so
    // they change as a pair.
    suspend fun saveOpenSubsSession(username: String, token: String) {
        context.dataStore.edit {
            it[KEY_OPENSUBS_USERNAME] = encryptPref(username)
            it[KEY_OPENSUBS_TOKEN] = encryptPref(token)
        }
    }

    suspend fun clearOpenSubsSession() {
        context.dataStore.edit { it.remove(KEY_OPENSUBS_USERNAME); it.remove(KEY_OPENSUBS_TOKEN) }
    }

    // Each salt and hash getter returns an empty string when its key is missing.
    suspend fun getParentalPinSalt(): String =
        context.dataStore.data.first()[KEY_PARENTAL_PIN_SALT] ?: ""

    suspend fun getParentalPinHash(): String =
        context.dataStore.data.first()[KEY_PARENTAL_PIN_HASH] ?: ""

    suspend fun getPanelParentalPinSalt(): String =
        context.dataStore.data.first()[KEY_PANEL_PARENTAL_PIN_SALT] ?: ""

    suspend fun getPanelParentalPinHash(): String =
        context.dataStore.data.first()[KEY_PANEL_PARENTAL_PIN_HASH] ?: ""

    suspend fun setPanelParentalPin(salt: String, hash: String) {
        context.dataStore.edit {
            it[KEY_PANEL_PARENTAL_PIN_SALT] = salt
            it[KEY_PANEL_PARENTAL_PIN_HASH] = hash
        }
    }

    /**
     * Unlike clearParentalPin, the parental settings lock stays as it is.
     */
    suspend fun clearPanelParentalPin() {
        context.dataStore.edit { clearPanelParentalPin(it) }
    }

    // Salt and hash change in one edit; unlike clearParentalPin, this leaves the settings lock as
    // it is.
    suspend fun setParentalPin(salt: String, hash: String) {
        context.dataStore.edit { it[KEY_PARENTAL_PIN_SALT] = salt; it[KEY_PARENTAL_PIN_HASH] = hash }
    }

    /**
     * Clearing the main PIN also unlocks the parental settings.
     */
    suspend fun clearParentalPin() {
        context.dataStore.edit {
            it.remove(KEY_PARENTAL_PIN_SALT); it.remove(KEY_PARENTAL_PIN_HASH)
            it[KEY_PARENTAL_SETTINGS_LOCKED] = false
        }
    }

    suspend fun setParentalSettingsLocked(locked: Boolean) {
        context.dataStore.edit { it[KEY_PARENTAL_SETTINGS_LOCKED] = locked }
    }

    suspend fun getParentalSettingsLocked(): Boolean =
        context.dataStore.data.first()[KEY_PARENTAL_SETTINGS_LOCKED] ?: false

    fun connectionId(connection: SavedConnection): String {
        val providerType = normalizedProvider(connection.providerType)
        val parts = listOf(providerType, normalizeServer(connection.serverUrl)).toMutableList()
        if (providerType != "m3u") parts += connection.username.trim()
        return parts.joinToString("|")
    }

    // Passwords and other fields are ignored, so changing a password keeps the identity; for m3u
    // the username is ignored too.
    internal fun sameConnectionIdentity(a: SavedConnection, b: SavedConnection): Boolean {
        val aType = normalizedProvider(a.providerType)
        val bType = normalizedProvider(b.providerType)
        if (aType != bType) return false
        if (normalizeServer(a.serverUrl) != normalizeServer(b.serverUrl)) return false
        return aType == "m3u" || a.username.trim() == b.username.trim()
    }

    // Any value other than exactly "m3u", including null or "M3U", counts as xtream.
    private fun normalizedProvider(value: String?): String =
        if (value == "m3u") "m3u" else "xtream"

    private fun normalizeServer(server: String): String {
        val trimmed = server.trim()
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
        return withScheme.trimEnd('/')
    }

    // Lowercases and accepts only exo, vlc or auto; anything else, null included, becomes auto,
    // e.g. "VLC" gives "vlc" and "x" gives "auto".
    private fun cleanEngine(value: String?) =
        value?.lowercase()?.takeIf { it == "exo" || it == "vlc" || it == "auto" } ?: "auto"

    // Matched case-insensitively; movie, movies and vod share the VOD setting, and unknown types
    // get auto without reading the store.
    suspend fun getPlayerEngineForStreamType(streamType: String): String = when (streamType.lowercase()) {
        "live" -> getLivePlayerEngine()
        "movie", "movies", "vod" -> getVodPlayerEngine()
        "series" -> getSeriesPlayerEngine()
        "catchup" -> getCatchupPlayerEngine()
        else -> "auto"
    }

    // Live and catchup default to vlc, VOD and series to exo; a stored value outside the accepted
    // set reads as auto.
    suspend fun getLivePlayerEngine() =
        cleanEngine(context.dataStore.data.first()[KEY_PLAYER_ENGINE_LIVE] ?: "vlc")

    suspend fun setLivePlayerEngine(engine: String) {
        context.dataStore.edit { it[KEY_PLAYER_ENGINE_LIVE] = cleanEngine(engine) }
    }

    suspend fun getCatchupPlayerEngine() =
        cleanEngine(context.dataStore.data.first()[KEY_PLAYER_ENGINE_CATCHUP] ?: "vlc")

    suspend fun setCatchupPlayerEngine(engine: String) {
        context.dataStore.edit { it[KEY_PLAYER_ENGINE_CATCHUP] = cleanEngine(engine) }
    }

    suspend fun getVodPlayerEngine() =
        cleanEngine(context.dataStore.data.first()[KEY_PLAYER_ENGINE_VOD] ?: "exo")

    suspend fun setVodPlayerEngine(engine: String) {
        context.dataStore.edit { it[KEY_PLAYER_ENGINE_VOD] = cleanEngine(engine) }
    }

    suspend fun getSeriesPlayerEngine() =
        cleanEngine(context.dataStore.data.first()[KEY_PLAYER_ENGINE_SERIES] ?: "exo")

    suspend fun setSeriesPlayerEngine(engine: String) {
        context.dataStore.edit { it[KEY_PLAYER_ENGINE_SERIES] = cleanEngine(engine) }
    }

    // The only route to KeystoreCipher in this code: a value written with encryptPref must be read
    // with decryptPref, and internal visibility lets writeUpdatedConnections use them.
    internal fun encryptPref(value: String): String = KeystoreCipher.encrypt(value)
    internal fun decryptPref(value: String): String = KeystoreCipher.decrypt(value)

    suspend fun getSubtitleSize(): Int =
        context.dataStore.data.first()[KEY_SUBTITLE_SIZE] ?: 1

    // The cache changes before the edit, so synchronous readers see the new size even before the
    // write completes.
    suspend fun setSubtitleSize(size: Int) {
        cachedSubtitleSize = size
        context.dataStore.edit { it[KEY_SUBTITLE_SIZE] = size }
    }

    suspend fun getSubtitleColor(): Int =
        context.dataStore.data.first()[KEY_SUBTITLE_COLOR] ?: 0

    suspend fun setSubtitleColor(color: Int) {
        cachedSubtitleColor = color
        context.dataStore.edit { it[KEY_SUBTITLE_COLOR] = color }
    }

    suspend fun getSubtitleBg(): Int =
        context.dataStore.data.first()[KEY_SUBTITLE_BG] ?: 1

    suspend fun setSubtitleBg(bg: Int) {
        cachedSubtitleBg = bg
        context.dataStore.edit { it[KEY_SUBTITLE_BG] = bg }
    }

    // Defaults to "en"; unlike size, color and background, the language has no cached copy.
    suspend fun getSubtitleLanguage(): String =
        context.dataStore.data.first()[KEY_SUBTITLE_LANGUAGE] ?: "en"

    suspend fun setSubtitleLanguage(lang: String) {
        context.dataStore.edit { it.setSubtitleLanguage(lang) }
    }

    // The backup holds the decrypted connection list, credentials included, with schema, version,
    // export time and current default ID; the returned text itself does not go through
    // encryptPref.
    suspend fun exportPlaylistBackupJson(): String {
        val connections = savedConnections.first()
        val defaultId = getDefaultConnectionId()
        val backup = PlaylistBackup(
            defaultConnectionId = defaultId,
            connections = connections,
        )
        return gson.toJson(backup)
    }

    // Returns how many connections were stored. Blank text, a null parse, a schema other than the
    // export's or an empty list throws IllegalArgumentException before anything is written, and
    // malformed JSON throws from fromJson.
    suspend fun importPlaylistBackupJson(json: String, replaceExisting: Boolean = true): Int {
        val trimmed = json.trim()
        if (trimmed.isBlank()) throw IllegalArgumentException("Backup text is empty")

        val parsed = gson.fromJson(trimmed, PlaylistBackup::class.java)
            ?: throw IllegalArgumentException("Invalid backup")

        if (parsed.schema != "xstream_playlist_backup")
            throw IllegalArgumentException("This is not an XStream playlist backup")

        val imported = parsed.connections
            .map { it.copy(serverUrl = normalizeServer(it.serverUrl)) }
            .filter { it.serverUrl.isNotBlank() }

        if (imported.isEmpty()) throw IllegalArgumentException("Backup has no playlists")

        // Replace mode keeps only the backup; merge mode drops current entries matching each
        // incoming identity and appends the incoming one at the end, after the kept ones.
        val merged = if (replaceExisting) {
            imported
        } else {
            val current = savedConnections.first().toMutableList()
            imported.forEach { incoming ->
                current.removeAll { sameConnectionIdentity(it, incoming) }
                current.add(incoming)
            }
            current
        }

        // Keeps the first entry per connectionId, then ten entries; in merge mode eight kept plus
        // five new gives 13, so the last three imported ones are cut.
        val deduped = mutableListOf<SavedConnection>()
        merged.forEach { conn ->
            if (deduped.none { connectionId(it) == connectionId(conn) }) deduped.add(conn)
        }
        val finalList = deduped.take(10)
        val importedIds = finalList.map { connectionId(it) }.toSet()
        // The backup's default is used only when it is among the stored IDs; otherwise the first
        // stored entry, or blank, becomes default.
        val defaultId = if (parsed.defaultConnectionId in importedIds) parsed.defaultConnectionId
        else finalList.firstOrNull()?.let(::connectionId) ?: ""

        context.dataStore.edit {
            it[KEY_SAVED_CONNECTIONS] = encryptPref(gson.toJson(finalList))
            it[KEY_DEFAULT_CONNECTION_ID] = defaultId
        }
        return finalList.size
    }

    // Field names are the JSON keys of the backup format, and schema is the value
    // importPlaylistBackupJson checks.
    private data class PlaylistBackup(
        val schema: String = "xstream_playlist_backup",
        val version: Int = 1,
        val exportedAt: Long = System.currentTimeMillis(),
        val defaultConnectionId: String = "",
        val connections: List<SavedConnection> = emptyList(),
    )
}
