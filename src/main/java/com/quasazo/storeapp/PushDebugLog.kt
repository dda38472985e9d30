/*
 * Keeps a bounded, rolling log of push-notification steps in private shared preferences and turns
 * it into a readable report. record sanitizes each field, hashes the event id and appends one JSON
 * row. retained reads the stored array back and drops rows older than seven days or beyond the
 * newest 200. snapshot joins those rows with sound diagnostics, registration status and app
 * version into text, and copy puts that text on the clipboard; record, clear and snapshot are
 * synchronized on the object.
 */
package com.quasazo.storeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object PushDebugLog {
    private const val PREFS = "push-diagnostics"
    private const val MAX = 200
    private const val AGE = 7 * 24 * 60 * 60 * 1000L

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null becomes empty, the value is cut to 80 characters, and anything other than letters,
     * digits, underscore, dot, colon or hyphen becomes an underscore, so "new order/2" is stored
     * as "new_order_2".
     */
    private fun code(value: String?) = value.orEmpty()
        .take(80)
        .replace(Regex("[^A-Za-z0-9_.:-]"), "_")

    /**
     * Keeps only the first 6 bytes of the SHA-256 digest, which gives 12 lowercase hex characters,
     * so rows for one event can be matched without storing the raw id; a null or blank id gives an
     * empty string.
     */
    private fun fingerprint(id: String?): String {
        if (id.isNullOrBlank()) return ""
        return MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .take(6)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun retained(c: Context): List<JSONObject> {
        // Stored text that doesn't parse counts as an empty log, not an error.
        val source = runCatching {
            JSONArray(prefs(c).getString("rows", "[]") ?: "[]")
        }.getOrElse { JSONArray() }
        // AGE is 604,800,000 ms. A row without "at" reads as 0 and falls before the cutoff, so
        // every kept row has a timestamp for snapshot's getLong.
        val cutoff = System.currentTimeMillis() - AGE
        return buildList {
            for (i in 0 until source.length()) {
                source.optJSONObject(i)?.let(::add)
            }
        }.filter { it.optLong("at") >= cutoff }.takeLast(MAX)
    }

    @Synchronized
    fun record(c: Context, stage: String, type: String? = null, id: String? = null, channel: String? = null, result: String = "") {
        runCatching {
            // A type known to neither catalog is logged as "unknown"; otherwise the given type is
            // kept. A failure while building or saving the row is ignored.
            val row = JSONObject()
                .put("at", System.currentTimeMillis())
                .put("stage", code(stage))
                .put(
                    "type",
                    if (PushEventCatalog.resolve(type.orEmpty()) == null &&
                        !NotificationCatalog.types.containsKey(type.orEmpty())
                    ) "unknown" else type,
                )
                .put("event", fingerprint(id))
                .put("channel", code(channel))
                .put("result", code(result))
                .put("foreground", PushRuntime.visible)
            // At most 199 older rows plus the new one keep the log at 200 entries; apply saves
            // asynchronously.
            val next = retained(c).takeLast(MAX - 1) + row
            prefs(c).edit().putString("rows", JSONArray(next).toString()).apply()
        }
    }

    @Synchronized
    fun clear(c: Context) {
        prefs(c).edit().remove("rows").apply()
    }

    @Synchronized
    fun snapshot(c: Context): JSONObject {
        PushSoundDiagnostics.capturePosted(c)
        val rows = retained(c)
        // Failures fall back to an error marker or an empty object, and the missing registration
        // flags then print as false.
        val status = runCatching { PushSoundDiagnostics.snapshot(c) }
            .getOrElse { JSONObject().put("error", "diagnostics_unavailable") }
        val registration = runCatching { PushRegistration.status(c) }.getOrElse { JSONObject() }
        val version = runCatching {
            c.packageManager.getPackageInfo(c.packageName, 0).versionName
        }.getOrNull()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
        val text = buildString {
            append("FCM 진단 · ").append(c.packageName).append(" · ").append(version)
                .append(" · Android ").append(Build.VERSION.RELEASE).append('\n')
            append("생성: ").append(formatter.format(Date())).append('\n')
            append("FCM 설정: ").append(registration.optBoolean("configured")).append(" / 토큰 등록: ")
                .append(registration.optBoolean("registered")).append('\n')
            append("소리 상태: ").append(status.toString(2)).append("\n\n")
            append("최근 200건·7일. received=앱 직접 수신, notification_opened=알림 클릭.\n")
            append("백그라운드에서 Android가 직접 표시한 알림은 앱 수신 로그가 없을 수 있습니다. 로그 없음만으로 미수신을 판단하지 마세요.\n")
            append("notification_observed는 앱을 열 때 확인한 개별 알림입니다. posted_at은 알림 게시 시각, channel은 실제 사용 채널입니다.\n")
            append("이미 누르거나 지운 알림은 확인할 수 없습니다. 게시 시각은 서버 발송 시각과 다를 수 있습니다.\n")
            append("played는 재생 시작 요청이며 실제 들렸다는 보장은 아닙니다.\n\n")
            if (rows.isEmpty()) append("기록 없음. 업데이트 후 시험 알림을 보내주세요.\n")
            // Rows print newest first, each with its time, foreground state and sanitized fields.
            rows.asReversed().forEach { row ->
                append(formatter.format(Date(row.getLong("at")))).append(" | ")
                    .append(if (row.optBoolean("foreground")) "앱 사용 중" else "백그라운드").append(" | ")
                    .append(row.optString("stage")).append(" | type=")
                    .append(row.optString("type")).append(" | event#=")
                    .append(row.optString("event")).append(" | channel=")
                    .append(row.optString("channel")).append(" | ")
                    .append(row.optString("result")).append('\n')
            }
        }
        return JSONObject().put("text", text).put("count", rows.size)
    }

    fun copy(c: Context) {
        c.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(
                ClipData.newPlainText(
                    "FCM 진단 로그",
                    snapshot(c).getString("text"),
                ),
            )
    }
}
