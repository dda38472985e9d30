/*
 * Hosts a merchant web app in a Compose-managed WebView and connects it to the app's push and
 * permission helpers. onCreate prepares push channels, records the launch, captures the starting
 * intent and syncs registration before building the UI. The WebView reference is shared between
 * the Compose callbacks, which set and clear it, and the back-press handler, which reads it. Back
 * presses go to the page's own navigation first, then to WebView history, and finally to an exit
 * dialog. Lifecycle callbacks keep PushRuntime.visible true between onStart and onStop, and
 * re-sync registration and permissions on each resume.
 */
package com.quasazo.storeapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quasazo.storeapp.ui.theme.StoreAppTheme

class MainActivity : ComponentActivity() {

    /**
     * Set in configureWebView and cleared in onWebViewRelease, so it is null before the WebView
     * exists and after it is released; the back handler ignores presses while it is null.
     */
    private var merchantWebView: WebView? = null
    private lateinit var startupPermissions: StartupPermissions

    private fun requestAlertPermission() {
        startupPermissions.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be created before onResume and the bridge callback call start(), because the
        // lateinit field would throw if read earlier.
        startupPermissions = StartupPermissions(this)
        PushRuntime.channels(this)
        PushDebugLog.record(this, "app_opened", result = "diagnostics_enabled")
        // Handles only the launching intent; intents delivered later go through onNewIntent.
        PushRuntime.capture(this, intent)
        PushRegistration.sync(this)
        enableEdgeToEdge()

        // 🔥 뒤로가기: 웹 화면 안에서 먼저 처리하고, 안 되면 히스토리 이동 또는 종료 확인
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val webView = merchantWebView ?: return

                    // The script tries three steps in order: close an open sheet in bh-layer,
                    // click an orders or menu back button in bh-screen, or click the home tab when
                    // not in login mode and home is not already active. It returns true as soon as
                    // one step is taken.
                    webView.evaluateJavascript("""
                        (function () {
                            const layer = document.getElementById('bh-layer');
                            const close = layer && layer.querySelector(
                                '[data-action="closesheet"]'
                            );

                            if (close) {
                                close.click();
                                return true;
                            }

                            const screen = document.getElementById('bh-screen');
                            const back = screen && screen.querySelector(
                                'button[data-page="orders"], button[data-page="menu"]'
                            );

                            if (back) {
                                back.click();
                                return true;
                            }

                            const root = document.getElementById('bh-ui');
                            const home = document.querySelector(
                                '#bh-nav button[data-page="home"]'
                            );

                            if (
                                root &&
                                !root.classList.contains('login-mode') &&
                                home &&
                                !home.classList.contains('active')
                            ) {
                                home.click();
                                return true;
                            }

                            return false;
                        })();
                    """.trimIndent()) { result ->
                        if (result != "true") {
                            // evaluateJavascript passes the result as a JSON string, so a handled
                            // press arrives as "true". A false or null result falls through to
                            // WebView history, and then to the exit dialog when there is no
                            // history.
                            if (webView.canGoBack()) {
                                webView.goBack()
                            } else {
                                showExitDialog()
                            }
                        }
                    }
                }
            }
        )

        setContent {
            StoreAppTheme {

                // ✅ 스플래시 상태
                var isLoading by remember { mutableStateOf(true) }

                // The container stays white while the splash shows, then switches to the theme
                // background.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = if (isLoading) Color.White else MaterialTheme.colorScheme.background
                ) { innerPadding ->

                    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

                        // 🌐 WebView
                        MerchantWebView(
                            modifier = Modifier.fillMaxSize(),
                            onFirstLoaded = {
                                isLoading = false
                            },
                            configureWebView = { webView ->
                                merchantWebView = webView
                                AppNativeBridge.install(
                                    webView = webView,
                                    requestNotificationPermission = { requestAlertPermission() }
                                )
                            },
                            onWebViewRelease = {
                                PushRuntime.detach()
                                merchantWebView = null
                            }
                        )

                        // 🔥 스플래시 (WebView 위에 겹쳐 표시)
                        if (isLoading) {
                            // Drawn after the WebView inside the same Box, so it covers the page
                            // until the first load finishes.
                            StoreSplashScreen()
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        PushRuntime.visible = true
    }

    override fun onStop() {
        // Cleared before super.onStop, so PushRuntime stops treating the screen as visible before
        // the activity fully stops.
        PushRuntime.visible = false
        AppNotifications.stop()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the original launch intent.
        setIntent(intent)
        PushRuntime.capture(this, intent)
    }

    override fun onResume() {
        super.onResume()

        PushSoundDiagnostics.capturePosted(this)
        PushRegistration.sync(this)
        
        // 권한 요청은 decor view post 이후에 실행
        window.decorView.post {
            // Runs on every resume, not only the first, and is posted to the decor view so it runs
            // after resume returns rather than during it.
            startupPermissions.start()
        }
    }

    // 🔥 종료 다이얼로그
    private fun showExitDialog() {
        // Confirming calls finish(); cancelling has no listener and only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("앱 종료")
            .setMessage("가맹점 앱을 종료하시겠습니까?")
            .setPositiveButton("종료") { _, _ -> finish() }
            .setNegativeButton("취소", null)
            .show()
    }
}
