/*
 * Describes this device for login: a stable per-installation ID, model, OS and app version, plus a
 * push token when one is known. The reply callback runs once, with the fresh Firebase token, or
 * the last saved one on failure or after 2.5 seconds.
 */
package com.quasazo.storeapp

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object DeviceIdentity {
    /**
     * Synchronized so concurrent first calls can't store different IDs; check makes a failed
     * commit throw instead of returning an unsaved ID.
     */
    @Synchronized private fun id(c: Context): String {
        val p = c.getSharedPreferences("installation-device", Context.MODE_PRIVATE)
        return p.getString("id", null) ?: UUID.randomUUID().toString().also {
            check(p.edit().putString("id", it).commit())
        }
    }
    fun loginContext(c: Context, reply: (JSONObject) -> Unit) {
        val base = JSONObject().put("id", id(c)).put("model", Build.MODEL)
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("app_version", c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "1.0")
        val sent = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val prefs = c.getSharedPreferences("push-registration", Context.MODE_PRIVATE)
        val saved = prefs.getString("token", null)
        // Replies only once: whichever of the timeout, the token result or the failure comes first.
        fun send(t: String?) {
            if (!sent.compareAndSet(false, true)) return
            reply(JSONObject().put("device", base).also { jo -> if (!t.isNullOrBlank()) jo.put("push_token", t) })
        }
        handler.postDelayed({ send(saved) }, 2500)
        // With no Firebase app, this replies at once without a token, and the pending timeout then
        // returns early.
        if (FirebaseApp.getApps(c).isEmpty()) return send(null)
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { t -> prefs.edit().putString("token", t).apply(); send(t) }
            .addOnFailureListener { send(saved) }
    }
}
