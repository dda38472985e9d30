/*
 * install ties PushRuntime to the WebView and then registers one AppNative instance for the page.
 * Each AppNative method forwards to a store or service with the application context and answers at
 * once, with a string, a Boolean or nothing. Answers that come back through callbacks are posted
 * to the main thread and raised on window instead: bh:sound carries playback status and
 * bh:login-context carries the login context.
 */
package com.quasazo.storeapp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * The store page's one way into native code: the JavaScript interface "AppNative". Each method hands on to the
 * native function that does the work; JSON crosses as text. Answers that come later reach the page as window events.
 */
object AppNativeBridge {
    /**
     * Must run before the page loads, because an object added with addJavascriptInterface only
     * shows up in JavaScript from the next page load on.
     */
    fun install(webView: WebView, requestNotificationPermission: () -> Unit) {
        PushRuntime.attach(webView)
        webView.addJavascriptInterface(AppNative(webView, requestNotificationPermission), "AppNative")
    }

    internal class AppNative(private val webView: WebView, private val requestNotificationPermission: () -> Unit) {
        /**
         * Every store and service below receives this application context, not the WebView's own
         * context.
         */
        private val context = webView.context.applicationContext
        private fun store() = AppNotifications.settings(context)

        private fun dispatch(name: String, detail: JSONObject) {
            // JavascriptInterface methods run on a WebView background thread, while
            // evaluateJavascript needs the main thread, hence the post. The detail is inlined as a
            // JSON literal, but the name is pasted raw between quotes, so only the fixed names in
            // this class are passed. For example, bh:sound with
            // {"event":"delivery","status":"played"} becomes window.dispatchEvent(new
            // CustomEvent('bh:sound', {detail: {"event":"delivery","status":"played"}})).
            webView.post { webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('$name', {detail: $detail}))", null) }
        }

        private fun sound(event: String) = { status: String ->
            dispatch("bh:sound", JSONObject().put("event", event).put("status", status))
        }

        @JavascriptInterface
        fun bootstrap(settingsJson: String?, autoLogin: Boolean): String =
            store().bootstrap(settingsJson?.let(::JSONObject), autoLogin).toString()

        @JavascriptInterface
        fun settings(): String = store().snapshot().toString()

        @JavascriptInterface
        fun updateSetting(key: String, value: Boolean): String {
            // Write, then notify AppNotifications, then read back, so the returned snapshot shows
            // the stored state after the change.
            store().updateSetting(key, value)
            AppNotifications.settingsChanged(context)
            return store().snapshot().toString()
        }

        @JavascriptInterface
        fun play(event: String, eventKey: String) =
            AppNotifications.playForeground(context, event, eventKey = eventKey, callback = sound(event))

        @JavascriptInterface
        fun preview(event: String) = AppNotifications.playForeground(context, event, preview = true, callback = sound(event))

        @JavascriptInterface
        fun stopSound() = AppNotifications.stop()

        @JavascriptInterface
        fun notify(event: String, notificationId: Int, title: String, body: String): String =
            AppNotifications.notify(context, event, notificationId, title, body)

        @JavascriptInterface
        fun loginContext() = DeviceIdentity.loginContext(context) { dispatch("bh:login-context", it) }

        @JavascriptInterface
        fun loginSucceeded(authToken: String, accountId: String, loginId: String, autoLogin: Boolean, pushToken: String?) {
            store().recordVerifiedLogin(accountId, loginId)
            store().setAutoLogin(autoLogin)
            PushRegistration.confirmLogin(context, authToken, accountId, pushToken)
        }

        @JavascriptInterface
        fun previewLogin(loginId: String) = store().recordPreviewLogin(loginId)

        @JavascriptInterface
        fun autoLogin(): Boolean = store().autoLogin()

        @JavascriptInterface
        fun saveSession(json: String) = PartnerSessionStore.write(context, JSONObject(json))

        @JavascriptInterface
        fun session(): String? = PartnerSessionStore.read(context)?.toString()

        @JavascriptInterface
        fun logout() = SessionInvalidation.logout(context)

        @JavascriptInterface
        fun sessionNotice(): String? = SessionInvalidation.takeNotice(context)

        @JavascriptInterface
        fun pendingPush(): String? = PushRuntime.pending(context)?.toString()

        @JavascriptInterface
        fun consumePush(expected: String) = PushRuntime.consume(context, expected)

        @JavascriptInterface
        fun diagnostics(): String = PushDebugLog.snapshot(context).toString()

        @JavascriptInterface
        fun copyDiagnostics() = PushDebugLog.copy(context)

        @JavascriptInterface
        fun clearDiagnostics() = PushDebugLog.clear(context)

        @JavascriptInterface
        fun requestNotificationPermission() {
            // The name here refers to the constructor's lambda, not this method. It is posted
            // because the call arrives off the main thread.
            webView.post { requestNotificationPermission.invoke() }
        }
    }
}
