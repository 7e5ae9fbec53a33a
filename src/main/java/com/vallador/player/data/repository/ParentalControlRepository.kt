/*
 * Stores and checks a parental-control PIN and tracks which sections, categories and items are
 * locked. A PIN can be set by the user or supplied by the panel. Each one is saved through
 * PreferencesRepository as a random 16-byte salt and a PBKDF2 hash, both in hex, and checkPin
 * accepts a match against either. Per-item locks are DAO rows keyed by strings from the
 * companion's key helpers, and allLockKeys exposes them only while a PIN is set. The companion's
 * helpers decide whether a category is gated by combining explicit lock keys with a name-based
 * adult heuristic.
 */
package com.vallador.player.data.repository

import com.vallador.player.XStreamApp
import com.vallador.player.data.db.ParentalLockDao
import com.vallador.player.data.db.ParentalLockEntity
import com.vallador.player.data.models.Category
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class ParentalControlRepository(
    private val prefs: PreferencesRepository = XStreamApp.instance.preferencesRepository
) {
    /**
     * Taken from the app singleton, like the default prefs, so XStreamApp.instance must be
     * initialised before this class is constructed.
     */
    private val dao: ParentalLockDao = XStreamApp.instance.parentalLockDao


    val isPinSet: Flow<Boolean> = prefs.parentalPinSet
    val settingsLocked: Flow<Boolean> = prefs.parentalSettingsLocked

    // Locks only take effect while a PIN is set.
    val allLockKeys: Flow<Set<String>> = combine(
        dao.getAllLockKeys(),
        isPinSet
    ) { lockedKeys, pinSet ->
        if (pinSet) lockedKeys.toSet() else emptySet<String>()
    }

    /**
     * True when either the local or the panel hash is non-blank; the salts are not consulted here.
     */
    suspend fun hasPin(): Boolean =
        prefs.getParentalPinHash().isNotBlank() ||
            prefs.getPanelParentalPinHash().isNotBlank()

    /**
     * The stored lock flag alone has no effect: with no PIN of either kind this returns false.
     */
    suspend fun isSettingsLocked(): Boolean = hasPin() && prefs.getParentalSettingsLocked()

    fun lockKeysBySection(section: String): Flow<List<String>> = dao.getLockKeysBySection(section)

    // Accepts either the local PIN or the one provided by the panel.
    suspend fun checkPin(pin: String): Boolean {
        // The local PIN is tried first, then the panel one. When neither pair has both salt and
        // hash stored, every PIN is rejected.
        val salt = prefs.getParentalPinSalt()
        val hash = prefs.getParentalPinHash()
        // The entry is re-derived with the stored salt and compared as a 64-character hex string,
        // the form setPin and setPanelPinFromPanel save.
        if (salt.isNotBlank() && hash.isNotBlank() && hash(pin, salt.hexToBytes()) == hash) return true

        val panelSalt = prefs.getPanelParentalPinSalt()
        val panelHash = prefs.getPanelParentalPinHash()
        return panelSalt.isNotBlank() && panelHash.isNotBlank() && hash(pin, panelSalt.hexToBytes()) == panelHash
    }

    suspend fun setPin(pin: String) {
        // Throws IllegalArgumentException for anything but 4 to 8 digits, before anything is
        // stored.
        require(isValidPin(pin)) { "PIN must be 4 to 8 digits" }
        // A fresh salt on each call means setting the same PIN twice stores two different hashes.
        val salt = SecureRandom().let { random ->
            ByteArray(16).also { random.nextBytes(it) }
        }
        prefs.setParentalPin(salt.toHex(), hash(pin, salt))
    }

    suspend fun setPanelPinFromPanel(pin: String?) {
        val clean = pin?.trim().orEmpty()
        // A null or invalid panel PIN clears the stored panel PIN instead of keeping the old one.
        // For example, " 12a4 " trims to "12a4", fails the digit check and is cleared.
        if (!isValidPin(clean)) {
            prefs.clearPanelParentalPin()
            return
        }
        val salt = SecureRandom().let { random ->
            ByteArray(16).also { random.nextBytes(it) }
        }
        prefs.setPanelParentalPin(salt.toHex(), hash(clean, salt))
    }

    suspend fun setSettingsLocked(locked: Boolean) {
        prefs.setParentalSettingsLocked(locked)
    }

    suspend fun toggleLocked(
        key: String,
        contentType: String,
        targetType: String,
        targetId: String,
        displayName: String
    ): Boolean {
        // Returns the new state: false after unlocking and true after locking. contentType becomes
        // the row's section, which is the value lockKeysBySection filters on.
        return if (dao.isLocked(key)) {
            dao.unlock(key)
            false
        } else {
            dao.lock(
                ParentalLockEntity(
                    lockKey = key,
                    section = contentType,
                    itemType = targetType,
                    itemId = targetId,
                    itemName = displayName
                )
            )
            true
        }
    }

    companion object {
        /**
         * For example, liveKey(7) is "live_7" and categoryKey("vod", "12") is "category_vod_12",
         * the form shouldGateCategory looks up.
         */
        fun liveKey(categoryId: Int): String = "live_$categoryId"
        fun vodKey(categoryId: Int): String = "vod_$categoryId"
        fun seriesKey(categoryId: Int): String = "series_$categoryId"
        fun categoryKey(section: String, categoryId: String): String =
            "category_${section}_$categoryId"

        /**
         * A process-wide cache keyed "section|name"; the first string stored for a key is the one
         * returned on later calls.
         */
        private val categoryNames = ConcurrentHashMap<String, String>()

        /**
         * One shared label per section and name, e.g. sharedCategoryName("series", "Drama") gives
         * the "Drama" held under "series|Drama".
         */
        fun sharedCategoryName(section: String, name: String): String =
            categoryNames.getOrPut("$section|$name") { name }

        /** The app's own live rows ("__xstream_live_recent", "__xstream_live_favourites"). */
        fun isGlobalLiveCategory(category: Category): Boolean =
            category.categoryId.startsWith("__xstream_live_")

        /** A category without a name is hidden in every section. */
        fun isGlobalHiddenCategoryName(name: String): Boolean = name.isBlank()

        /**
         * isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
         */
        fun isValidPin(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }

        fun shouldGateCategory(
            section: String,
            category: Category?,
            lockedKeys: Set<String>
        ): Boolean {
            // A null category is never gated.
            val categoryId = category?.categoryId ?: return false
            val explicitlyLocked = lockedKeys.contains(categoryKey(section, categoryId))
            // Any category with a non-zero parentId is gated, even when it is not locked and its
            // name is not adult.
            val likelySubCategory = category.parentId != 0
            return explicitlyLocked || likelySubCategory || isAdultCategoryName(category.categoryName)
        }

        fun shouldGateCategory(
            section: String,
            categoryId: String,
            categoryName: String?,
            lockedKeys: Set<String>
        ): Boolean {
            // Unlike the Category overload, this one does not look at parentId.
            return lockedKeys.contains(categoryKey(section, categoryId)) || isAdultCategoryName(categoryName)
        }

        // Heuristic: matches adult keywords both as separate words and inside the compacted name.
        fun isAdultCategoryName(name: String?): Boolean {
            // Separators become spaces so both the word checks and the compact checks see them.
            // Trace for "Movies_For-Adults": normalized is "movies for adults", compact is
            // "moviesforadults" and words is {movies, for, adults}, so "adults" in words matches.
            val normalized = (name ?: "").lowercase()
                .replace('_', ' ')
                .replace('-', ' ')
                .replace('.', ' ')
                .replace('|', ' ')
            // '+' is kept so that, for example, "18+ Only" compacts to "18+only" and matches
            // "18+".
            val compact = normalized.filter { it.isLetterOrDigit() || it == '+' }
            val words = normalized
                .split(Regex("""\s+|/|\\|:|;|,|\(|\)|\[|\]|\{|\}"""))
                .filter { it.isNotBlank() }
                .toSet()
            return "adult" in words ||
                "adults" in words ||
                compact.contains("foradults") ||
                "18+" in compact ||
                "+18" in compact ||
                "18plus" in compact ||
                "plus18" in compact ||
                "adult18" in compact ||
                compact == "18" ||
                "18" in words ||
                "xxx" in words ||
                "xxx" in compact ||
                "porn" in words ||
                "porno" in words ||
                "pornography" in words ||
                "porn" in compact ||
                "sex" in words ||
                "sexy" in words ||
                "sex" in compact ||
                "erotic" in words ||
                "erotica" in words ||
                "erotic" in compact ||
                "adulto" in words ||
                "adultos" in words ||
                "adulte" in words ||
                "adulti" in words ||
                "adulto" in compact ||
                "adultos" in compact ||
                "playboy" in words ||
                "playboy" in compact ||
                "private" in words ||
                "private" in compact ||
                "hot" in words ||
                "blue" in words
        }

        private fun hash(pin: String, salt: ByteArray): String {
            // 12,000 iterations with 256-bit output give 32 bytes, which is 64 hex characters.
            val spec = PBEKeySpec(pin.toCharArray(), salt, 12_000, 256)
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
            return hash.toHex()
        }

        /**
         * %02x formats a Byte as unsigned, so -1 becomes "ff" and every byte takes exactly two
         * characters.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

        /**
         * Reads two characters per byte, so "0a1f" becomes [0x0a, 0x1f]; an odd trailing character
         * is ignored.
         */
        private fun String.hexToBytes(): ByteArray {
            return ByteArray(length / 2) { index ->
                substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }
}
