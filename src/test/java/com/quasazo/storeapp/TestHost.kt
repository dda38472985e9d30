/*
 * start rebuilds the shared device and app state before every test and returns the application,
 * and stop drops the Firebase instances afterwards. idle, webView and shows are helpers the tests
 * use to run posted main-thread work, find the WebView and look for composed elements.
 */
package com.quasazo.storeapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.quasazo.storeapp.stubs.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Plays the device's part in the runs: the keystore, the granted notification permission, WorkManager, and Firebase
 * as the deployment configures it, with a token that Play services issued earlier in Firebase's own cache.
 */
object TestHost {
    const val FCM_TOKEN = "fcm-token-from-play-services"
    private const val SENDER = "123456789012"

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Installed before any encrypted store is opened. install adds the provider only once per
        // JVM.
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        // SynchronousExecutor makes enqueued work run on the thread that starts it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        val cached = JSONObject().put("token", FCM_TOKEN).put("appVersion", "1").put("timestamp", System.currentTimeMillis())
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|$SENDER|*", cached.toString()).commit()
        FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:$SENDER:android:0123456789abcdef").setProjectId("storeapp-run")
                .setApiKey("AIzaSyA-local-run-key-0000000000000000").setGcmSenderId(SENDER).build(),
        )
        // A new process starts without the app objects' state, which Robolectric keeps between tests.
        fun field(name: String) = AppNotifications::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Reflection sets AppNotifications' static db to null and empties playedEvents, so keys
        // played in one test do not count as duplicates in the next.
        field("db").set(null, null)
        (field("playedEvents").get(null) as MutableMap<*, *>).clear()
        // The looper is idled right after stop, so nothing left on the main looper reaches the
        // next test.
        AppNotifications.stop()
        idle()
        PushRuntime.visible = false
        // Every media source reports 2,000 ms and prepares at once, so a voice outlasts idle's 100
        // ms and a second voice queues behind it.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2_000, 0) }
        return app
    }

    /**
     * FirebaseApp.initializeApp throws if the default app already exists, so clearing the
     * instances lets the next start initialise it again.
     */
    fun stop() = FirebaseApp.clearInstancesForTest()

    /**
     * Advances the main looper's clock by 100 ms, running the tasks due in that window.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth-first: the view itself comes first, then each child's subtree in order.
     */
    private fun View.tree(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())

    /**
     * Throws NoSuchElementException when the window holds no WebView.
     */
    fun Activity.webView() = window.decorView.tree().filterIsInstance<WebView>().first()

    /** Whether the composed screen shows an element with this content description. */
    fun Activity.shows(description: String): Boolean {
        fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        // Searches the unmerged semantics tree of the first Compose root, so descriptions inside
        // merged nodes are found too.
        return window.decorView.tree().filterIsInstance<RootForTest>().first().semanticsOwner.unmergedRootSemanticsNode.all()
            .any { description in it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }
    }
}
