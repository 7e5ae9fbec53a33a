/*
 * Encrypts and decrypts short strings with an AES-GCM key kept in the Android Keystore, storing
 * the result as text: the prefix, then the Base64 IV and the Base64 ciphertext joined by a colon.
 * Both directions get the key from loadOrCreateKey, so whichever is called first generates the key
 * under the fixed alias. Encrypt returns blank, already-prefixed or pre-API-23 input unchanged,
 * and returns the plaintext if anything fails. Decrypt returns unprefixed text unchanged and
 * returns an empty string when it cannot decrypt.
 */
package com.vallador.player.utils

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeystoreCipher {
    private const val keystoreProvider = "AndroidKeyStore"
    private const val keyAlias = "xstream_player_prefs_v1"
    private const val encryptedPrefix = "enc:v1:"
    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_BYTES = 12

    private fun loadOrCreateKey(): SecretKey {
        val keystore =
            KeyStore.getInstance(keystoreProvider).apply {
                load(null)
            }
        // A missing alias yields null and a non-secret entry fails the cast, so both cases fall
        // through to generating a new key.
        val existing = keystore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
        if (existing?.secretKey != null) {
            return existing.secretKey
        }

        val keyGenerator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                keystoreProvider,
            )
        val spec =
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    fun encrypt(value: String): String {
        if (value.isBlank()) return value
        // Because of the prefix check, calling encrypt on an already stored value leaves it as it
        // is instead of encrypting it twice.
        if (value.startsWith(encryptedPrefix)) return value
        // Keystore-backed AES keys need API 23, so on older devices the value is stored as plain
        // text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return value

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
            val ivB64 = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val cipherB64 =
                Base64.encodeToString(
                    cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP,
                )
            "$encryptedPrefix$ivB64:$cipherB64"
        } catch (_: Exception) {
            // Any failure stores the value unencrypted instead of losing it.
            value
        }
    }

    fun decrypt(value: String): String {
        if (value.isBlank() || !value.startsWith(encryptedPrefix)) return value
        // On older devices an encrypted value cannot be read back, so it yields an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return ""

        return try {
            val payload = value.removePrefix(encryptedPrefix)
            // Base64 never contains a colon, so "enc:v1:AAA=:BBB=" becomes payload "AAA=:BBB=" and
            // splits into IV "AAA=" and ciphertext "BBB=".
            val parts = payload.split(':', limit = 2)
            if (parts.size != 2) return ""

            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val cipherBytes = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                loadOrCreateKey(),
                GCMParameterSpec(GCM_TAG_BITS, iv),
            )
            // doFinal checks the GCM tag, so tampered data or a replaced key throws and the catch
            // below returns an empty string.
            String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
