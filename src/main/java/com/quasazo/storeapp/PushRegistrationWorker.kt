/*
 * A WorkManager job that posts the current FCM token to the server using the stored session
 * credential. It records the outcome through PushRegistration.finish and maps the HTTP result to
 * WorkManager success, failure or retry. The credential is snapshotted at the start and checked
 * again after the token fetch, so a session replaced in the meantime is not registered.
 * Authentication rejections log the user out, but only if the snapshotted session is still
 * current.
 */
package com.quasazo.storeapp

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PushRegistrationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val c = applicationContext
        // Without a credential there is nothing to register. Returning success prevents retries.
        val snapshot = PushCredentialStore.read(c) ?: return Result.success()
        if (!c.getSharedPreferences("push-registration", Context.MODE_PRIVATE).getBoolean("needs_sync", false)) return Result.success()
        // An uninitialized Firebase app fails permanently instead of retrying.
        if (FirebaseApp.getApps(c).isEmpty()) return Result.failure()

        var connection: HttpURLConnection? = null
        return try {
            // Blocks for up to 20 seconds. A timeout or error lands in the catch block and is
            // retried.
            val token = Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
            if (isStopped) return Result.success()
            val current = PushCredentialStore.read(c)
            if (current?.optString("token") != snapshot.optString("token")) return Result.success()

            connection = (URL("https://store.example/ajax/api.partner.php?act=pushreg").openConnection() as HttpURLConnection).apply {
                // Redirects are not followed. A 3xx status matches none of the failure cases below
                // and is retried.
                instanceFollowRedirects = false
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 12_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                // The header carries the session credential's token, while the body carries the
                // FCM token.
                setRequestProperty("X-BD-Token", snapshot.getString("token"))
            }
            val version = c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "1.0"
            connection.outputStream.use { stream ->
                JSONObject()
                    .put("token", token).put("platform", "android").put("app_version", version)
                    .toString().toByteArray(Charsets.UTF_8).let(stream::write)
            }
            val status = connection.responseCode
            // errorStream can be null, which leaves the body empty and json null.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Example: status 200 with {"ok":false} is not a success. It falls through to the else
            // branch and is retried.
            val success = status in 200..299 && json?.optBoolean("ok") == true
            // An error object without a code yields an empty string rather than the HTTP fallback.
            val code = json?.optJSONObject("error")?.optString("code")
                ?: "HTTP_$status"
            // finish runs before the auth check, so the failure is recorded even when the session
            // is then invalidated.
            PushRegistration.finish(c, snapshot, token, success, if (success) "" else code)
            // Server rejected the session: log out unless the session changed meanwhile.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                code == "AUTH_INVALID" ||
                code == "AUTH_REQUIRED"
            ) {
                // Invalidates only while the snapshotted session is still the stored one.
                if (PushCredentialStore.read(c)?.optString("token") == snapshot.optString("token")) {
                    SessionInvalidation.invalidate(c, json?.optJSONObject("error")
                        ?.optString("message")
                        ?: "로그인이 만료되었습니다. 다시 로그인해주세요.")
                }
                return Result.failure()
            }
            when {
                success -> Result.success()
                // 401 has already returned above, so in practice only 403 reaches this branch.
                status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN -> Result.failure()
                // Other 4xx statuses are permanent failures, except 429, which is retried.
                status in 400..499 && status != 429 -> Result.failure()
                else -> Result.retry()
            }
        } catch (_: Exception) {
            // Any exception, including a failed token fetch, is recorded with an empty token.
            // Since success is false, finish does not apply its newer-token check.
            PushRegistration.finish(c, snapshot, "", false, "network_or_token")
            Result.retry()
        } finally {
            connection?.disconnect()
        }
    }
}
