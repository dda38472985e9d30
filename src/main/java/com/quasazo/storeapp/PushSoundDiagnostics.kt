/*
 * Gathers diagnostics on whether push notifications can make a sound: capturePosted logs each
 * newly seen active notification once to PushDebugLog, canPlay checks device and channel settings,
 * and snapshot collects volume, Do Not Disturb state, active notifications and per-channel sound
 * sources into one JSON object. recordPlayback and received write into the same "push-runtime"
 * preferences file PushRuntime uses, and snapshot reads last_playback back from it. Notifications
 * on "rider_location" are left out of the active lists.
 */
package com.quasazo.storeapp

import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PushSoundDiagnostics {
  /**
   * Keys already logged, in insertion order so the oldest can be evicted; held in memory only, so
   * empty after each process start.
   */
  private val observed = LinkedHashSet<String>()

  fun capturePosted(c: Context) {
    // Any exception while reading active notifications is swallowed, so this diagnostic cannot
    // fail its caller.
    runCatching {
      val manager = c.getSystemService(NotificationManager::class.java)
      manager.activeNotifications.forEach { item ->
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) item.notification.channelId else "legacy"
        if (channel == "rider_location") return@forEach
        // The post time is part of the key, so the same tag and id posted again is logged as new.
        val key = "${item.tag}:${item.id}:${item.postTime}:$channel"
        val fresh = synchronized(observed) {
          val added = observed.add(key)
          // Caps the set at 200: a 201st key evicts the oldest, which could be logged again if it
          // is still active.
          if (observed.size > 200) observed.remove(observed.first())
          added
        }
        if (fresh) {
          val postedAt = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US).format(Date(item.postTime))
          PushDebugLog.record(c, "notification_observed", id = key, channel = channel, result = "posted_at_$postedAt")
        }
      }
    }
  }

  fun canPlay(c: Context, channelId: String): Boolean {
    val audio = c.getSystemService(AudioManager::class.java)
    val manager = c.getSystemService(NotificationManager::class.java)
    // A silent or vibrate ringer mode, notification volume 0, or any interruption filter other
    // than ALL means no sound.
    if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
      manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = manager.getNotificationChannel(channelId) ?: return false
      // From Android 8 the channel also decides: missing, importance below DEFAULT, or no sound
      // URI means no sound.
      if (channel.importance < NotificationManager.IMPORTANCE_DEFAULT || channel.sound == null) return false
    }
    return manager.areNotificationsEnabled()
  }

  fun recordPlayback(c: Context, status: String) {
    c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE).edit().putString("last_playback", status).apply()
  }

  fun received(c: Context, type: String, channel: String?) {
    c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE).edit()
      .putString("last_type", type)
      .putString("last_server_channel", channel ?: "default")
      .apply()
  }

  @Throws(JSONException::class)
  fun snapshot(c: Context): JSONObject {
    val audio = c.getSystemService(AudioManager::class.java)
    val manager = c.getSystemService(NotificationManager::class.java)
    val channels = JSONArray()
    val activeChannels = JSONArray()
    manager.activeNotifications.forEach { item ->
      val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) item.notification.channelId else "legacy"
      if (channel == "rider_location") return@forEach
      activeChannels.put(JSONObject()
        .put("postedAt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date(item.postTime)))
        .put("channel", channel))
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Includes rider_location and other channels, so any channel with a current notification is
      // reported besides the bd_voice_ ones.
      val activeIds = manager.activeNotifications.mapTo(mutableSetOf()) { it.notification.channelId }
      val appChannels = manager.notificationChannels.filter { it.id.startsWith("bd_voice_") || it.id in activeIds }
      appChannels.forEach { channel ->
        val event = PushEventCatalog.events.values.firstOrNull { it.channel == channel.id }
        // Same android.resource URI form PushRuntime gives the channel at creation; null when no
        // catalog event uses this channel id.
        val expected = event?.let {
          Uri.parse("android.resource://${c.packageName}/raw/${c.resources.getResourceEntryName(it.sound)}")
        }
        val actual = channel.sound
        // Checked in order, so a sound equal to the expected URI counts as app_voice although it
        // is also an android.resource URI.
        val source = when {
          actual == null -> "silent"
          actual == expected -> "app_voice"
          RingtoneManager.isDefault(actual) -> "system_default"
          actual.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE -> "resource_other"
          else -> "device_selected"
        }
        val readable = actual?.let {
          // True only if the URI opens for reading; an exception or a null descriptor both give
          // false.
          runCatching { c.contentResolver.openAssetFileDescriptor(it, "r")?.use { true } == true }.getOrDefault(false)
        } ?: false
        channels.put(JSONObject()
          .put("name", channel.name.toString())
          .put("id", channel.id)
          .put("importance", channel.importance)
          .put("hasSound", actual != null)
          .put("recent", channel.id in activeIds)
          .put("soundSource", source)
          .put("soundReadableByApp", readable)
          .put("expectedVoice", event?.let { c.resources.getResourceEntryName(it.sound) }.orEmpty())
          .put("matchesExpectedVoice", if (expected == null) JSONObject.NULL else actual == expected))
      }
    }
    val prefs = c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE)
    return JSONObject()
      .put("volume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
      .put("maxVolume", audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))
      .put("soundMode", audio.ringerMode == AudioManager.RINGER_MODE_NORMAL)
      .put("dnd", manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL)
      .put("activeNotifications", activeChannels)
      .put("channels", channels)
      .put("lastPlayback", prefs.getString("last_playback", ""))
  }
}
