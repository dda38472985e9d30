/*
 * Keeps one JSON session object in private shared preferences, encrypted with AES-GCM under a key
 * held in the Android Keystore. write encrypts the JSON text and stores the IV and ciphertext as
 * Base64 fields of a small wrapper object, and read reverses those steps. Any failure while
 * parsing or decrypting wipes the preferences and yields null. All three public methods are
 * synchronized on the object, so reads, writes and clears never interleave.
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

internal object PushCredentialStore {
    private const val PREFS = "push-api-session"
    private const val ALIAS = "quasazo-push-api-v1"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reuses the key stored under ALIAS, or creates a GCM-only AES key on first use that later
     * calls then find.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .run {
                init(spec)
                generateKey()
            }
    }

    @Synchronized
    fun read(context: Context): JSONObject? {
        // With nothing stored yet, read returns null without loading or creating the key.
        val raw = prefs(context).getString("session", null) ?: return null
        return runCatching {
            val saved = JSONObject(raw)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(
                    128,
                    Base64.decode(saved.getString("iv"), Base64.NO_WRAP),
                ),
            )
            JSONObject(String(cipher.doFinal(Base64.decode(saved.getString("data"), Base64.NO_WRAP)), Charsets.UTF_8))
        }.getOrElse {
            // A wrapper that can't be parsed or decrypted, for example after the key is gone, is
            // dropped so later reads return null at once.
            prefs(context).edit().clear().commit()
            null
        }
    }

    @Synchronized
    fun write(context: Context, value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates one; it is read back from cipher.iv and stored
        // beside the data because read needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        // commit writes synchronously, and check throws IllegalStateException if the value was not
        // saved.
        check(
            prefs(context).edit().putString(
                "session",
                JSONObject()
                    .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .toString(),
            ).commit(),
        )
    }

    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }
}
