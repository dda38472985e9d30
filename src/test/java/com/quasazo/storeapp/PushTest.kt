/*
 * Feeds RemoteMessages straight into a created PushMessagingService and runs the queued
 * registration work through WorkManager's test driver. It then checks notifications, the debug log
 * text and the stored registration state. Together the tests cover gating on a session,
 * duplicates, foreground playback, token changes, retries and a session the server ends.
 */
package com.quasazo.storeapp

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.quasazo.storeapp.stubs.StoreServerStub
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM's part is played by handing the service RemoteMessages, the store server's by StoreServerStub. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = TestHost.start()
    private val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
    /**
     * Read anew on each access, so every assertion sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun tearDown() = TestHost.stop()

    /**
     * Each message carries type, push_id and order_id as data, with order_id empty unless one is
     * given.
     */
    private fun push(type: String, id: String, orderId: String = "") = service.onMessageReceived(
        RemoteMessage.Builder("$id@fcm.googleapis.com")
            .setData(mapOf("type" to type, "push_id" to id, "order_id" to orderId)).build(),
    )

    private fun log() = PushDebugLog.snapshot(app).getString("text")

    private fun registration() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bd-push-registration").get().single()

    /** Runs the queued registration off the main thread, where the worker waits for the FCM token. */
    private fun runRegistration(): WorkInfo {
        // With TestHost's SynchronousExecutor the worker runs to its end inside
        // setAllConstraintsMet, so after join its final state can be read.
        thread { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(registration().id) }.join()
        return registration()
    }

    @Test
    fun aPushWithASessionIsPostedOnItsChannelOnce() {
        push("new_order", "p-0")
        // Without a session the push is logged as ignored and nothing is posted.
        assertTrue(log().contains("| ignored | type=new_order | event#=") && log().contains("| disabled_or_no_session"))
        PushRegistration.session(app, "auth-1", "account-1")

        push("new_order", "p-1")
        assertEquals("bd_voice_new_order", notifications.single().channelId)
        assertTrue(log().contains("| received |") && log().contains("| notification_posted | type=new_order"))
        // The same push_id again is logged as a duplicate and coupon as an unknown type. Neither
        // posts, so one notification remains.
        push("new_order", "p-1")
        assertTrue(log().contains("| duplicate_push"))
        push("coupon", "p-2")
        assertTrue(log().contains("| unknown_type_or_missing_id"))
        assertEquals(1, notifications.size)

        // While muted, a push is still posted, but on the bd_silent channel.
        AppNotifications.settings(app).updateSetting("muted", true)
        push("urgent", "p-3")
        assertTrue(notifications.any { it.channelId == "bd_silent" })
    }

    @Test
    fun inTheForegroundTheNotificationIsSilentAndTheVoicePlaysOncePerOrder() {
        PushRegistration.session(app, "auth-1", "account-1")
        // Sets the foreground flag that a resumed MainActivity sets.
        PushRuntime.visible = true
        push("new_order", "p-1", "20261216000001")
        push("new_order", "p-2", "20261216000001")
        TestHost.idle()
        // Both pushes share an order_id. Both are posted on the voice channel but alert only
        // through a group summary, while the voice plays once and the second push is logged as
        // duplicate.
        assertTrue(notifications.all { it.channelId == "bd_voice_new_order" && it.groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY })
        assertEquals(2, Regex("foreground_silent_notification").findAll(log()).count())
        assertTrue(log().contains("| push_playback | type=new_order | event#=") && log().contains("| played\n"))
        assertTrue(log().contains("| duplicate\n"))
    }

    @Test
    fun aNewTokenTheServerHasNotAcceptedQueuesARegistration() {
        PushRegistration.session(app, "auth-1", "account-1")
        // A token the server has not accepted sets needs_sync and enqueues registration.
        service.onNewToken("token-2")
        assertEquals(WorkInfo.State.ENQUEUED, registration().state)
        val prefs = app.getSharedPreferences("push-registration", 0)
        assertTrue(prefs.getBoolean("needs_sync", false))

        // finish with true records token-2 for these credentials, so the same token arriving again
        // clears needs_sync.
        PushRegistration.finish(app, PushCredentialStore.read(app)!!, "token-2", true)
        service.onNewToken("token-2")
        assertFalse(prefs.getBoolean("needs_sync", true))
        // The repeated token must not drop the sync a new account's login has queued.
        PushRegistration.confirmLogin(app, "auth-2", "account-2", "token-2")
        service.onNewToken("token-2")
        assertTrue(prefs.getBoolean("needs_sync", false))
    }

    @Test
    fun theWorkerRegistersTheTokenAndRetriesWhenTheServerIsUnreachable() {
        StoreServerStub("auth-1").use { server ->
            PushRegistration.confirmLogin(app, "auth-1", "account-1", TestHost.FCM_TOKEN)
            // Against StoreServerStub("auth-1") the run succeeds, and the stub holds the token
            // under auth-1.
            assertEquals(WorkInfo.State.SUCCEEDED, runRegistration().state)
            assertEquals(TestHost.FCM_TOKEN, server.registrations["auth-1"])
            assertTrue(PushRegistration.status(app).getBoolean("registered"))
        }
        // Once use has closed the stub the server cannot be reached. The work is expected back in
        // ENQUEUED after one attempt, with network_or_token as the last error.
        PushRegistration.confirmLogin(app, "auth-1", "account-1", TestHost.FCM_TOKEN)
        val retried = runRegistration()
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        assertEquals("network_or_token", PushRegistration.status(app).getString("lastError"))
    }

    @Test
    fun theServerEndingTheSessionLogsOutAndTellsThePageOnce() {
        // Here the stub is built without auth-old. The registration run is expected to end the
        // session, clearing the credentials, the partner session, the login id and the
        // notifications.
        StoreServerStub().use {
            AppNotifications.settings(app).recordVerifiedLogin("account-1", "owner")
            PushRegistration.confirmLogin(app, "auth-old", "account-1", TestHost.FCM_TOKEN)
            PartnerSessionStore.write(app, JSONObject().put("sid", "s-1"))
            AppNotifications.notify(app, "delivery", 7, "새 주문", "1건")
            runRegistration()
        }
        assertNull(PushCredentialStore.read(app))
        assertNull(PartnerSessionStore.read(app))
        assertEquals("", AppNotifications.settings(app).loginId())
        assertTrue(notifications.isEmpty())
        assertEquals("다른 기기에서 로그인되어 로그아웃되었습니다.", SessionInvalidation.takeNotice(app))
        // The notice is handed out once, and a second take gives null.
        assertNull(SessionInvalidation.takeNotice(app))
    }
}
