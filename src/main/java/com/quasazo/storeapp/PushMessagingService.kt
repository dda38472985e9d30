/*
 * Receives Firebase Cloud Messaging callbacks. Token changes go to PushRegistration. Each incoming
 * message passes a series of gates before a notification is posted, and every drop is logged
 * through PushDebugLog with its reason. A message is dropped when no session credential is stored,
 * when its type is not in PushEventCatalog, when it has no id, or when PushRuntime.first reports
 * the id as already seen.
 */
package com.quasazo.storeapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushDebugLog.record(this, "token_changed")
        PushRegistration.tokenChanged(this, token)
    }

    override fun onDeletedMessages() {
        // Only writes a log entry marked as needing a resync; nothing is fetched again here.
        PushDebugLog.record(this, "fcm_deleted_messages", result = "resync_required")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]
        // A blank push_id counts as missing, so FCM's message id is used instead. If both are
        // missing, the message is dropped at the id check below.
        val pushId = data["push_id"]?.takeIf { it.isNotBlank() } ?: message.messageId
        val channel = message.notification?.channelId
        PushDebugLog.record(
            this, "received", type, pushId, channel,
            if (message.notification != null) "notification_and_data" else "data_only"
        )
        if (PushCredentialStore.read(this) == null) {
            PushDebugLog.record(this, "ignored", type, pushId, channel, "disabled_or_no_session")
            return
        }
        val event = PushEventCatalog.resolve(type.orEmpty())
        if (event == null || pushId.isNullOrBlank()) {
            PushDebugLog.record(this, "ignored", type, pushId, channel, "unknown_type_or_missing_id")
            return
        }
        // A false result is logged as a duplicate, so the same push id never produces a second
        // notification.
        if (!PushRuntime.first(this, pushId)) {
            PushDebugLog.record(this, "ignored", type, pushId, channel, "duplicate_push")
            return
        }
        PushRuntime.channels(this)
        PushSoundDiagnostics.received(this, event.type, message.notification?.channelId)
        PushRuntime.received(data)
        // The body comes from the data "body" field first, then the notification body, then the
        // event's default message. The title falls back to a fixed string.
        AppNotifications.notifyPush(
            this, event, pushId, data,
            message.notification?.title ?: "샘플마켓",
            data["body"] ?: message.notification?.body ?: event.message
        )
    }
}
