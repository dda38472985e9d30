/*
 * Hands tapped push notifications to a WebView page: capture stores one pending JSON record in the
 * "push-runtime" preferences and fires a 'bh:push-refresh' DOM event, and the page then reads it
 * with pending and removes it with consume. The WebView is held weakly between attach and detach,
 * so signals are dropped while no page is attached. first remembers push ids across restarts, and
 * channels builds notification channels from PushEventCatalog.
 */
package com.quasazo.storeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONObject

object PushRuntime {
  @Volatile var visible = false
  private var view = WeakReference<WebView?>(null)
  private fun prefs(c: Context) = c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE)
  fun attach(web: WebView) { view = WeakReference(web) }
  fun detach() { view.clear() }
  fun channels(c: Context) {
    // Notification channels exist only from Android 8 (API 26), so earlier versions skip setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = c.getSystemService(NotificationManager::class.java)
    createChannel(manager, "bd_silent", "앱에서 끈 알림음", null, false)
    PushEventCatalog.events.values.forEach { spec ->
      createChannel(manager, spec.channel, spec.message, soundUri(c, spec.sound), spec.orderChannel)
    }
    // These ids are removed after the catalog channels are created, so they no longer appear among
    // the app's channels.
    manager.deleteNotificationChannel("bd_order")
    manager.deleteNotificationChannel("bd_general")
    manager.deleteNotificationChannel("bd_pending_order_repeat")
  }
  private fun createChannel(manager: NotificationManager, id: String, name: String, sound: Uri?, order: Boolean) {
    val importance = if (order) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
    val channel = NotificationChannel(id, name, importance)
    channel.setSound(sound, AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build())
    channel.enableVibration(true)
    channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    manager.createNotificationChannel(channel)
  }
  private fun soundUri(c: Context, resId: Int): Uri =
    Uri.parse("android.resource://${c.packageName}/raw/${c.resources.getResourceEntryName(resId)}")
  // Remembers handled push ids; the set is reset once it grows past 500 entries.
  @Synchronized fun first(c: Context, id: String): Boolean {
    if (id.isBlank() || id.length > 200) return false
    val p = prefs(c)
    val seen = (p.getStringSet("seen", emptySet()) ?: emptySet()).toMutableSet()
    // add returns false for an id already stored, so a repeated push yields false; the copy above
    // is needed because a set from getStringSet must not be changed in place.
    if (!seen.add(id)) return false
    // Example: the 501st distinct id empties the set and keeps only itself, so earlier ids count
    // as new again.
    if (seen.size > 500) { seen.clear(); seen.add(id) }
    p.edit().putStringSet("seen", seen).apply()
    return true
  }
  fun received(@Suppress("UNUSED_PARAMETER") data: Map<String,String>) {
    // evaluateJavascript must run on the WebView's thread, hence post; the reference is read again
    // in case the page was detached meanwhile.
    view.get()?.post { view.get()?.evaluateJavascript("window.dispatchEvent(new Event('bh:push-refresh'))", null) }
  }
  fun capture(c: Context, intent: Intent?) {
    if (intent == null) return
    val type = intent.getStringExtra("type") ?: return
    PushDebugLog.record(c, "notification_opened", type, intent.getStringExtra("push_id"), result = "tap_not_receive")
    if (PushEventCatalog.resolve(type) == null) return
    val p = JSONObject()
      .put("type", type)
      .put("push_id", intent.getStringExtra("push_id").orEmpty())
    val orderId = intent.getStringExtra("order_id").orEmpty()
    // Only exactly 14 digits are kept, e.g. "12345678901234"; anything else leaves order_id out of
    // the record.
    if (Regex("[0-9]{14}").matches(orderId)) p.put("order_id", orderId)
    if (type == "settled") p.put("settle_id", intent.getStringExtra("settle_id").orEmpty())
    // Overwrites any earlier pending record, so only the latest tap waits for the page.
    prefs(c).edit().putString("pending", p.toString()).apply()
    received(emptyMap())
  }
  @Synchronized fun pending(c: Context): JSONObject? =
    prefs(c).getString("pending", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
  @Synchronized fun consume(c: Context, expected: String) {
    val p = prefs(c)
    // Removes only when the stored record still serializes to expected, so a newer record written
    // by capture meanwhile is kept.
    if (pending(c)?.toString() == expected) p.edit().remove("pending").apply()
  }
  /**
   * Wipes the whole "push-runtime" file, including seen ids and the keys PushSoundDiagnostics and
   * SessionInvalidation store there.
   */
  fun clear(c: Context) { prefs(c).edit().clear().apply() }
}
