/*
 * Launches MainActivity with TestHost's device state and checks four things: its startup work, the
 * order of back handling, the one-time permission request, and that leaving the screen stops the
 * voice.
 */
package com.quasazo.storeapp

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import com.quasazo.storeapp.TestHost.idle
import com.quasazo.storeapp.TestHost.shows
import com.quasazo.storeapp.TestHost.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() { TestHost.start() }
    @After fun tearDown() = TestHost.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun launchLoadsTheStorePageUnderTheSplashUntilTheFirstPageFinishes() {
        val activity = launch().get()
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("bd_silent") + PushEventCatalog.events.values.map { it.channel }))
        // Seven ids in all, bd_silent included.
        assertEquals(7, channels.size)
        assertTrue(PushDebugLog.snapshot(activity).getString("text").contains("| app_opened |"))
        val webView = activity.webView()
        assertEquals("https://store.example/", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AppNative"))
        // The splash element stays until the first onPageFinished. Robolectric's WebView only
        // records loadUrl, so the test reports the finish itself below.
        assertTrue(activity.shows("해오름"))

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://store.example/")
        idle()
        assertFalse(activity.shows("해오름"))
    }

    @Test
    fun backGoesToThePageFirstThenHistoryThenTheExitDialog() {
        val activity = launch().get()
        val web = shadowOf(activity.webView())
        activity.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page through a script that mentions bh-layer. Answering true means
        // the page handled it, so there is neither a goBack nor a dialog.
        assertTrue(web.lastEvaluatedJavascript.contains("bh-layer"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        web.pushEntryToHistory("https://store.example/")
        web.pushEntryToHistory("https://store.example/orders")
        // With two history entries and the page answering false, back goes back one page.
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        // Now at the first entry, a false answer opens the exit dialog, and its positive button
        // finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("종료", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeAsksForTheNotificationPermissionOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = launch()
        // With the permission denied, launching asks for it once.
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        controller.pause().resume()
        idle()
        // Pausing and resuming makes no new request: the last request is still the same object.
        assertTrue(request === shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun leavingTheScreenStopsTheVoice() {
        val controller = launch()
        val webView = controller.get().webView()
        val page = shadowOf(webView).getJavascriptInterface("AppNative") as AppNativeBridge.AppNative
        fun play(key: String): String {
            page.play("delivery", key)
            idle()
            return shadowOf(webView).lastEvaluatedJavascript
        }
        assertTrue(play("order:1").contains("\"status\":\"played\""))
        // The two-second voice from TestHost is still playing, so the next key queues.
        assertTrue(play("order:2").contains("\"status\":\"queued\""))
        assertTrue(PushRuntime.visible)

        // Stopping the activity is expected to clear visibility and stop the voice, so order:3
        // plays instead of queueing behind order:2.
        controller.pause().stop()
        assertFalse(PushRuntime.visible)
        assertTrue(play("order:3").contains("\"status\":\"played\""))
    }
}
