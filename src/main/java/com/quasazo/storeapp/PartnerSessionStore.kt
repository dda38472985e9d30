/*
 * Persists one JSON session object in SharedPreferences, encrypted with AES-GCM under an
 * AndroidKeyStore key that is created on first use. write encrypts the JSON and stores the IV and
 * ciphertext as Base64 fields of an envelope. read reverses this, and clear removes the stored
 * value.
 */
package com.quasazo.storeapp

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object PartnerSessionStore {
    private const val PREFS = "partner-api-session"
    private const val ALIAS = "quasazo-partner-api-v1"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the existing key under ALIAS if present; otherwise it generates a GCM key with no
     * padding under that alias.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    @Synchronized
    fun read(context: Context): JSONObject? {
        // Returns null when nothing has been stored.
        val raw = prefs(context).getString("session", null) ?: return null
        // Any failure, such as malformed JSON, a missing key or a failed GCM tag check, clears the
        // whole preferences file synchronously and returns null.
        return runCatching {
            val envelope = JSONObject(raw)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP))
            )
            JSONObject(
                String(
                    cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
                    Charsets.UTF_8
                )
            )
        }.getOrElse { prefs(context).edit().clear().commit(); null }
    }

    @Synchronized
    fun write(context: Context, value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher supplies one, which is read back from cipher.iv for the
        // envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        // commit writes synchronously; a false result makes check throw IllegalStateException.
        check(prefs(context).edit().putString("session", JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .toString()).commit())
    }

    /**
     * Removes every entry in the preferences file; the keystore key is left in place.
     */
    @Synchronized
    fun clear(context: Context) { prefs(context).edit().clear().commit() }
}
