package com.quasazo.storeapp

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The store's pages in a WebView. configureWebView gets the view before the first load; onFirstLoaded is called once,
 * when the first page has finished.
 */
@Composable
fun MerchantWebView(
    modifier: Modifier,
    onFirstLoaded: () -> Unit,
    configureWebView: (WebView) -> Unit,
    onWebViewRelease: () -> Unit,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    private var loaded = false
                    override fun onPageFinished(view: WebView, url: String?) {
                        if (!loaded) { loaded = true; onFirstLoaded() }
                    }
                }
                configureWebView(this)
                loadUrl("https://store.example/")
            }
        },
        onRelease = { webView ->
            onWebViewRelease()
            webView.destroy()
        },
    )
}
