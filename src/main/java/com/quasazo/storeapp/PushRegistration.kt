/*
 * Tracks whether the current FCM token is registered with the server for the stored session
 * credential. session and confirmLogin store the credential. tokenChanged marks a sync as needed
 * when the token differs from the one the server last accepted. sync enqueues a unique WorkManager
 * job that runs PushRegistrationWorker, and the worker reports its result back through finish.
 * State is split between PushCredentialStore and the "push-registration" preferences, and the
 * synchronized methods serialize their updates. clear cancels the job and wipes both.
 */
package com.quasazo.storeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PushRegistration {
    private const val WORK = "bd-push-registration"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("push-registration", Context.MODE_PRIVATE)

    @Synchronized
    fun session(c: Context, token: String, account: String) {
        val current = PushCredentialStore.read(c)
        // Same token and same account: returns without touching the registered flag.
        if (current?.optString("token") == token && current.optString("account") == account) return
        // PushRuntime is cleared only on a switch between accounts. With no stored credential the
        // chain yields null, so nothing is cleared.
        if (current?.optString("account").let { it != null && it != account }) PushRuntime.clear(c)
        PushCredentialStore.write(c, JSONObject().put("token", token).put("account", account))
        // This only resets the registered flag and does not set needs_sync, so calling session
        // alone never triggers a sync.
        prefs(c).edit().putBoolean("registered", false).apply()
    }

    @Synchronized
    fun confirmLogin(c: Context, authToken: String, account: String, sentToken: String?) {
        // session may return early when nothing changed, but the flags below still force a new
        // registration job.
        session(c, authToken, account)
        prefs(c).edit()
            .putBoolean("registered", false)
            .putBoolean("needs_sync", true)
            .putString("last_error", "")
            .apply()
        sync(c)
    }

    fun sync(c: Context) {
        // Nothing is enqueued without needs_sync, a stored credential, or an initialized Firebase
        // app.
        if (!prefs(c).getBoolean("needs_sync", false) || PushCredentialStore.read(c) == null) return
        if (FirebaseApp.getApps(c).isEmpty()) return
        val work = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any queued or running job under the same name, so only the latest
        // request proceeds.
        WorkManager.getInstance(c).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, work)
    }

    fun tokenChanged(c: Context, token: String) {
        // Compares with the token the server last accepted, not the last token received. A sync
        // still pending, e.g. for a newly logged-in account, stays pending.
        val sameServerToken = prefs(c).getString("registered_token", null) == token
        // The inner apply is Kotlin's scope function on the editor, and the outer apply() writes
        // the edits asynchronously. The token itself is stored in every case.
        prefs(c).edit()
            .putString("token", token)
            .apply {
                if (!sameServerToken) putBoolean("needs_sync", true).putBoolean("registered", false)
            }
            .apply()
        if (!sameServerToken) sync(c)
    }

    fun registered(c: Context): Boolean =
        prefs(c).getBoolean("registered", false) && PushCredentialStore.read(c) != null

    fun status(c: Context): JSONObject = JSONObject()
        .put("registered", registered(c))
        .put("configured", FirebaseApp.getApps(c).isNotEmpty())
        .put("lastRegisteredAt", prefs(c).getLong("last_success", 0))
        .put("lastError", prefs(c).getString("last_error", ""))

    @Synchronized
    fun clear(c: Context) {
        WorkManager.getInstance(c).cancelUniqueWork(WORK)
        PushCredentialStore.clear(c)
        prefs(c).edit().clear().apply()
        PushRuntime.clear(c)
    }

    @Synchronized
    fun finish(
        c: Context,
        credential: JSONObject,
        token: String,
        success: Boolean,
        error: String = "",
    ) {
        // Drop results that belong to a session which has since been replaced.
        val current = PushCredentialStore.read(c)
        // A cleared or replaced credential no longer matches the snapshot's token, so that result
        // is discarded.
        if (current?.optString("token") != credential.optString("token")) return
        // A newer push token arrived while this registration was in flight.
        val latestPushToken = prefs(c).getString("token", null)
        // Example: the job registers token A while tokenChanged stores B. The success is
        // discarded, and needs_sync stays true so the job for B proceeds. Failures are never
        // dropped here.
        if (success && !latestPushToken.isNullOrBlank() && latestPushToken != token) return
        val editor = prefs(c).edit()
            .putBoolean("needs_sync", !success)
            .putString("last_error", error)
        if (success) editor
            .putBoolean("registered", true)
            .putString("registered_token", token)
            .putString("token", token)
            .putLong("last_success", System.currentTimeMillis())
        else editor.putBoolean("registered", false)
        editor.apply()
    }
}
