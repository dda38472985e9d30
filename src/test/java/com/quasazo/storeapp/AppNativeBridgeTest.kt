/*
 * Calls the AppNative object that a set-up MainActivity registered on its WebView, as page script
 * would, and checks both return values and the window events it posts. Events are read back as the
 * last evaluated JavaScript after the main looper idles. The tests cover settings import, voice
 * statuses, notification gating, login, the partner session, tapped pushes and diagnostics.
 */
package com.quasazo.storeapp

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quasazo.storeapp.TestHost.idle
import com.quasazo.storeapp.TestHost.webView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The store page's part, played by calling the object it reaches as window.AppNative. */
@RunWith(RobolectricTestRunner::class)
class AppNativeBridgeTest {
    private val app = TestHost.start()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var page: AppNativeBridge.AppNative

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        page = shadowOf(activity.get().webView()).getJavascriptInterface("AppNative") as AppNativeBridge.AppNative
    }

    @After fun tearDown() = TestHost.stop()

    /** The last window event the page got, after the main thread has run. */
    private fun event(): String {
        // Idles first because AppNative posts each event to the main thread before evaluating it.
        // orEmpty covers a WebView that has evaluated nothing yet.
        idle()
        return shadowOf(activity.get().webView()).lastEvaluatedJavascript.orEmpty()
    }

    private fun sound(call: () -> Unit): String {
        call()
        // Picks the status word from the last bh:sound event, for example queued from
        // {"event":"orderCancelled","status":"queued"}. The !! fails the test when no status was
        // dispatched.
        return Regex("\"status\":\"(\\w+)\"").find(event())!!.groupValues[1]
    }

    @Test
    fun settingsAreImportedOnceThenChangedAndSaved() {
        // reviewEnabled holds a string and riderDeparted is a key the store rejects (see the last
        // assertion), yet the import is expected to succeed, with reviewEnabled left true.
        val imported = JSONObject(page.bootstrap("""{"pickupEnabled":false,"reviewEnabled":"no","riderDeparted":false}""", true))
        assertFalse(imported.getBoolean("pickupEnabled"))
        assertTrue(imported.getBoolean("reviewEnabled") && imported.getBoolean("assignmentEnabled"))
        assertEquals(13, imported.length() - 1)
        // A second bootstrap changes nothing: pickupEnabled stays false, and auto-login stays on
        // even though this call passes false.
        assertTrue(JSONObject(page.bootstrap("""{"pickupEnabled":true}""", false)).let { !it.getBoolean("pickupEnabled") })
        assertTrue(page.autoLogin())

        assertEquals("played", sound { page.play("delivery", "order:A") })
        assertTrue(JSONObject(page.updateSetting("muted", true)).getBoolean("muted"))
        // A new NativeSettingsStore on the same context sees the change, so updateSetting
        // persisted it.
        assertTrue(NativeSettingsStore(app).snapshot().getBoolean("muted"))
        assertEquals("muted_or_disabled", sound { page.play("delivery", "order:B") })
        page.updateSetting("muted", false)
        // The muted sound was cut off, so the next one plays instead of queueing.
        assertEquals("played", sound { page.play("delivery", "order:C") })
        assertEquals(page.settings(), NativeSettingsStore(app).snapshot().toString())
        assertEquals("Unknown setting", assertThrows(IllegalArgumentException::class.java) { page.updateSetting("riderDeparted", true) }.message)
    }

    @Test
    fun voicesPlayOncePerKeyQueueAndPreview() {
        assertEquals("played", sound { page.play("delivery", "order:1") })
        // Under TestHost each voice lasts two seconds, so order:1 is still playing here. A
        // repeated key is reported as duplicate and a new one as queued.
        assertEquals("duplicate", sound { page.play("delivery", "order:1") })
        assertEquals("queued", sound { page.play("orderCancelled", "cancel:1") })
        assertEquals("duplicate", sound { page.play("orderCancelled", "cancel:1") })
        assertEquals("unknown_type", sound { page.play("nothing", "x:1") })
        assertEquals("sound_unavailable", sound { page.play("review", "review:1") })
        // A preview is expected to play at once, even while a voice plays and another waits.
        assertEquals("played", sound { page.preview("arrival") })
        page.stopSound()
        // stopSound is expected to clear the queue as well, so pickup plays straight away instead
        // of waiting behind cancel:1.
        assertEquals("played", sound { page.play("pickup", "pickup:1") })
    }

    @Test
    fun notificationsForThePageNeedALoginAndThePermission() {
        // Before any login, notify answers logged_out. The type is only checked after that, as the
        // next call shows.
        assertEquals("logged_out", page.notify("delivery", 7, "새 주문", "1건"))
        page.previewLogin("owner")
        assertEquals("unknown_type", page.notify("nothing", 7, "새 주문", "1건"))
        assertEquals("posted", page.notify("delivery", 7, "새 주문", "1건"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("bd_voice_new_order", posted.channelId)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("permission_denied", page.notify("delivery", 8, "새 주문", "1건"))
    }

    @Test
    fun loginGivesTheContextThenSavesTheAccountAndConfirmsThePushSession() {
        page.loginContext()
        // The login context may arrive from another thread, so this polls for up to 50 × 20 ms = 1
        // s, idling the main looper on each check.
        repeat(50) { if (!event().contains("bh:login-context")) Thread.sleep(20) }
        // Cuts the detail out of window.dispatchEvent(new CustomEvent('bh:login-context', {detail:
        // {...}})), taking the text after "detail: " and before the final "}))".
        val context = JSONObject(event().substringAfter("detail: ").substringBeforeLast("}))"))
        assertEquals(app.getSharedPreferences("installation-device", 0).getString("id", null), context.getJSONObject("device").getString("id"))
        assertEquals(TestHost.FCM_TOKEN, context.getString("push_token"))

        page.previewLogin("trial")
        page.loginSucceeded("auth-1", "account-1", "owner", true, TestHost.FCM_TOKEN)
        assertEquals("owner", AppNotifications.settings(app).loginId())
        assertTrue(page.autoLogin())
        assertEquals("auth-1", PushCredentialStore.read(app)!!.getString("token"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bd-push-registration").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun partnerSessionIsKeptEncryptedAndLogoutClearsEverything() {
        page.loginSucceeded("auth-1", "account-1", "owner", true, null)
        page.saveSession("""{"sid":"secret-session"}""")
        assertEquals("secret-session", JSONObject(page.session()!!).getString("sid"))
        assertFalse(app.getSharedPreferences("partner-api-session", 0).getString("session", "")!!.contains("secret-session"))
        page.notify("delivery", 7, "새 주문", "1건")

        page.logout()
        idle()
        assertNull(page.session())
        assertNull(PushCredentialStore.read(app))
        assertEquals("", AppNotifications.settings(app).loginId())
        assertFalse(page.autoLogin())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // A logout the page asks for leaves no session notice, unlike the one the server forces in
        // PushTest.
        assertNull(page.sessionNotice())
    }

    @Test
    fun aTappedPushIsKeptForThePageUntilItConsumesIt() {
        val tap = Intent(app, MainActivity::class.java).putExtra("type", "new_order").putExtra("push_id", "p-1")
        // newIntent hands the tap to the running activity, and the page is expected to get a
        // bh:push-refresh event.
        activity.newIntent(Intent(tap).putExtra("order_id", "20261216000001"))
        val pending = page.pendingPush()!!
        assertEquals("20261216000001", JSONObject(pending).getString("order_id"))
        assertTrue(event().contains("bh:push-refresh"))

        activity.newIntent(Intent(tap).putExtra("order_id", "1234"))
        // A newer tap replaces the pending push. Here order_id 1234 is not carried over.
        assertFalse(JSONObject(page.pendingPush()!!).has("order_id"))
        activity.newIntent(Intent(tap).putExtra("type", "settled"))
        assertEquals("p-1", JSONObject(page.pendingPush()!!).getString("push_id"))
        // The older snapshot no longer matches the pending push, so consuming it leaves that push
        // in place until the current one is passed.
        page.consumePush(pending)
        assertTrue(page.pendingPush() != null)
        page.consumePush(page.pendingPush()!!)
        assertNull(page.pendingPush())
        assertTrue(JSONObject(page.diagnostics()).getString("text").contains("| notification_opened | type=unknown |"))
    }

    @Test
    fun diagnosticsReportNewestFirstAndCopyAndClear() {
        PushDebugLog.record(app, "first_step", "new_order", "p-1")
        PushDebugLog.record(app, "second_step", "new_order", "p-1")
        val text = JSONObject(page.diagnostics()).getString("text")
        // The index of second_step must be non-negative and below that of first_step, so the
        // newest entry comes first.
        assertTrue(text.indexOf("second_step") in 0 until text.indexOf("first_step"))
        assertTrue(text.contains("소리 상태:") && text.contains("토큰 등록: false"))
        page.copyDiagnostics()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("second_step"))
        page.clearDiagnostics()
        assertEquals(0, JSONObject(page.diagnostics()).getInt("count"))
    }
}
