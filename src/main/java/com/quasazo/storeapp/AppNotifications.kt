/*
 * Posts tagged app notifications and plays in-app alert sounds for catalog event types.
 * playForeground runs its checks and playback inside tasks posted to a main-looper Handler: it
 * drops repeated event keys, honours app and device sound settings, and queues sounds that arrive
 * while one is already playing. playNext drains that queue after each completion or error, and
 * settingsChanged cuts off a sound whose type has just been muted. notify posts one notification
 * per event type on a per-type channel and returns a status string, while notifyPush logs every
 * outcome and, when the app is visible, posts silently and hands the sound to playForeground.
 */
package com.quasazo.storeapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.ArrayDeque

internal object AppNotifications {
    private const val TAG = "quasazo-events"
    /**
     * Created lazily by settings() and then kept for the life of the process.
     */
    private var db: NativeSettingsStore? = null
    private var player: MediaPlayer? = null
    private var playingType: AlertType? = null
    /**
     * Maps each dedupe key to the elapsedRealtime of its successful start; insertion order makes
     * the first key the oldest, which the 500-entry eviction relies on.
     */
    private val playedEvents = LinkedHashMap<String, Long>()
    /**
     * FIFO of sounds waiting for the current player to finish, capped at 32 entries by
     * playForeground.
     */
    private val pendingSounds = ArrayDeque<PendingSound>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Synchronized so two threads cannot build two stores; the application context keeps the
     * cached store from holding an Activity.
     */
    @Synchronized
    internal fun settings(context: Context): NativeSettingsStore =
        db ?: NativeSettingsStore(context.applicationContext).also { db = it }

    /**
     * The status reaches callback asynchronously on the main thread, for example "played",
     * "queued", "duplicate", "muted_or_disabled" or "audio_error"; a blank eventKey turns
     * duplicate detection off.
     */
    fun playForeground(context: Context, event: String, preview: Boolean = false, eventKey: String = "", callback: (String) -> Unit) {
        // Logs get a "preview_" prefix, but the callback always receives the bare status.
        fun complete(status: String) {
            PushSoundDiagnostics.recordPlayback(context, (if (preview) "preview_" else "") + status)
            PushDebugLog.record(
                context, "playback", event, result = (if (preview) "preview_" else "") + status
            )
            callback(status)
        }
        main.post {
            // A preview discards queued sounds, and because it skips the queueing branch below, it
            // also interrupts whatever is playing.
            if (preview) pendingSounds.clear()
            val type = NotificationCatalog.types[event]
            val now = SystemClock.elapsedRealtime()
            // Keys played within the last two minutes are treated as duplicates
            playedEvents.entries.removeAll { now - it.value > 120_000L }
            // Example: two non-preview calls with key "new_order:17" less than 120000 ms apart
            // give "played" and then "duplicate"; a key still waiting in the queue also counts as
            // a duplicate.
            val key = eventKey.take(240)
            if (!preview && key.isNotBlank()) {
                if (playedEvents.containsKey(key)) return@post complete("duplicate")
                if (pendingSounds.any { it.key == key }) return@post complete("duplicate")
            }
            if (type == null) return@post complete("unknown_type")
            if (!settings(context).canSound(type)) return@post complete("muted_or_disabled")
            if (type.soundRes == null) return@post complete("sound_unavailable")
            if (!preview) {
                // Maps the alert name back to its push event so the device channel can be checked;
                // alerts without a push event skip this check.
                val pushEvent = PushEventCatalog.events.values.firstOrNull { it.alert == event }
                if (pushEvent != null && !PushSoundDiagnostics.canPlay(context, pushEvent.channel)) {
                    return@post complete("device_sound_disabled")
                }
            }
            // Only one player exists at a time, and later non-preview sounds wait their turn; the
            // 33rd waiting sound is rejected.
            if (!preview && player != null) {
                if (pendingSounds.size >= 32) return@post complete("queue_full")
                pendingSounds.addLast(PendingSound(context.applicationContext, event, key))
                return@post complete("queued")
            }
            // Releases any previous player before a preview replaces it.
            stopOnMain()
            val next = runCatching {
                // create can return null or throw; both cases end as "audio_error".
                MediaPlayer.create(context.applicationContext, type.soundRes, attributes(), AudioManager.AUDIO_SESSION_ID_GENERATE)
            }.getOrNull() ?: return@post complete("audio_error")
            player = next; playingType = type
            next.setOnCompletionListener {
                PushDebugLog.record(context, "playback_completed", event)
                // The identity check lets a listener from an already replaced player do nothing.
                if (player === it) { stopOnMain(); playNext() }
            }
            next.setOnErrorListener { mp, what, extra ->
                PushDebugLog.record(context, "playback_error", event, result = "decoder_${what}_$extra")
                if (player === mp) { stopOnMain(); playNext() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and playNext runs once.
                true
            }
            runCatching { next.start() }
                .onSuccess {
                    if (!preview && key.isNotBlank()) {
                        // A key is recorded only after start succeeds, so a failed play can be
                        // retried with the same key; at 500 entries the oldest key is evicted.
                        if (playedEvents.size >= 500) playedEvents.remove(playedEvents.keys.first())
                        playedEvents[key] = now
                    }
                    complete("played")
                }
                .onFailure { stopOnMain(); complete("audio_error") }
        }
    }
    fun stop() { main.post { pendingSounds.clear(); stopOnMain() } }
    private fun playNext() {
        // Once popped, the entry is no longer in pendingSounds, so its own key does not match the
        // queue duplicate check. Any status other than "played" or "queued" moves straight on to
        // the next entry, so a muted or duplicate item cannot stall the queue.
        val next = pendingSounds.pollFirst() ?: return
        playForeground(next.context, next.event, false, next.key) { status ->
            PushSoundDiagnostics.recordPlayback(next.context, status)
            if (status != "played" && status != "queued") playNext()
        }
    }
    /**
     * stop() may throw in some player states; release still runs. Clearing playingType turns
     * settingsChanged into a no-op.
     */
    private fun stopOnMain() { player?.let { runCatching { it.stop() }; it.release() }; player = null; playingType = null }
    internal fun settingsChanged(context: Context) {
        main.post {
            val type = playingType ?: return@post
            // The next queued sound runs its own canSound check, so muted types queued behind it
            // are skipped too.
            if (!settings(context).canSound(type)) { stopOnMain(); playNext() }
        }
    }

    /**
     * Runs on the caller's thread and returns its status synchronously, unlike playForeground.
     */
    fun notify(context: Context, event: String, notificationId: Int, title: String, body: String): String {
        val app = context.applicationContext
        val type = NotificationCatalog.types[event] ?: return "unknown_type"
        if (settings(app).loginId().isBlank()) return "logged_out"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return "permission_denied"
        val manager = app.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return "notifications_disabled"

        val sound = settings(app).canSound(type) && type.soundRes != null
        val soundUri = type.soundRes?.let { Uri.parse("android.resource://${app.packageName}/raw/${app.resources.getResourceEntryName(it)}") }
        val deliveryEvent = type.event == "delivery"
        // Delivery events reuse channels created by PushRuntime.channels: the new_order channel
        // when sound is allowed, otherwise bd_silent.
        if (deliveryEvent) PushRuntime.channels(app)
        val channelId = if (deliveryEvent) {
            if (sound) PushEventCatalog.events.getValue("new_order").channel else "bd_silent"
        } else "event_${type.event}_v1_${if (sound) "sound" else "silent"}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !deliveryEvent) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "${type.label}${if (sound) " · 소리" else " · 무음"}", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "예시상점 ${type.label}"
                    setSound(if (sound) soundUri else null, attributes())
                    enableVibration(false)
                }
            )
        }
        val intent = Intent(app, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        // Using notificationId as the request code gives each notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes it for a reused id.
        val open = PendingIntent.getActivity(app, notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(app, channelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title.take(200))
            .setContentText(body.take(2000))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(2000)))
            .setContentIntent(open)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Before Android O the sound is set on the notification itself, because channels do not
        // exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setSound(if (sound) soundUri else null)
        // The TAG tag is what cancelEventNotifications later matches on.
        return runCatching { manager.notify(TAG, notificationId, builder.build()); "posted" }.getOrElse { "notification_error" }
    }

    /**
     * Returns nothing; each blocked, posted or failed outcome is written to PushDebugLog.
     */
    internal fun notifyPush(context: Context, event: PushEvent, id: String, data: Map<String, String>, title: String, body: String) {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            PushDebugLog.record(app, "notification_blocked", event.type, id, event.channel, "permission_denied")
            return
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) {
            PushDebugLog.record(app, "notification_blocked", event.type, id, event.channel, "notifications_disabled")
            return
        }
        val type = NotificationCatalog.types[event.alert]
        // An alert name missing from the catalog is treated as muted and routed to bd_silent.
        val alert = type != null && settings(app).canSound(type)
        val channel = if (alert) event.channel else "bd_silent"
        PushDebugLog.record(app, "notification_build", event.type, id, channel, if (alert) "sound_enabled" else "app_muted")
        val intent = Intent(app, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("type", event.type)
            putExtra("push_id", id)
            data["order_id"]?.let { putExtra("order_id", it) }
            data["settle_id"]?.let { putExtra("settle_id", it) }
        }
        // id.hashCode() serves as both request code and notification id, so a repeated push id
        // replaces its earlier notification.
        val open = PendingIntent.getActivity(app, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title.take(200))
            .setContentText(body.take(2000))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(2000)))
            .setContentIntent(open)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setOnlyAlertOnce(true)
            .setPriority(if (event.orderChannel) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        val foreground = PushRuntime.visible
        // While the app is visible the notification stays silent and the sound is played in-app
        if (foreground) builder.setSilent(true)
        // Before Android O the sound comes from event.sound, and only when the system, not the
        // app, plays it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && alert && !foreground) {
            builder.setSound(Uri.parse("android.resource://${app.packageName}/${event.sound}"))
        }
        runCatching { manager.notify(TAG, id.hashCode(), builder.build()) }
            .onSuccess {
                PushDebugLog.record(app, "notification_posted", event.type, id, channel, if (foreground) "foreground_silent_notification" else "system_handles_sound")
                // While visible with sound blocked by device or channel settings, the event is
                // only logged and nothing plays.
                if (foreground && alert && !PushSoundDiagnostics.canPlay(app, channel)) {
                    PushDebugLog.record(app, "playback_blocked", event.type, id, channel, "device_or_channel_settings")
                }
                if (foreground && alert && PushSoundDiagnostics.canPlay(app, channel)) {
                    // New orders are keyed by order id, so repeated pushes for order "A12" within
                    // two minutes play once under "new_order:A12"; other pushes are keyed by push
                    // id.
                    val key = if (event.type == "new_order" && !data["order_id"].isNullOrBlank()) "new_order:${data["order_id"]}" else "push:$id"
                    playForeground(app, event.alert, false, key) { status ->
                        PushSoundDiagnostics.recordPlayback(app, status)
                        PushDebugLog.record(app, "push_playback", event.type, id, channel, status)
                    }
                }
            }
            .onFailure { PushDebugLog.record(app, "notification_error", event.type, id, channel, it.javaClass.simpleName) }
    }

    internal fun cancelEventNotifications(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Cancels only notifications tagged TAG, which both notify and notifyPush use.
        manager.activeNotifications.filter { it.tag == TAG }.forEach { manager.cancel(TAG, it.id) }
    }

    /**
     * Shared by the MediaPlayer and the notification channels, so in-app and system playback use
     * the same usage category.
     */
    private fun attributes() = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /**
     * context always holds an application context, as playForeground queues it.
     */
    private data class PendingSound(val context: Context, val event: String, val key: String)
}
