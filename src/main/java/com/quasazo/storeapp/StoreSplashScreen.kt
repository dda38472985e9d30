/*
 * Draws a full-screen white splash with the logo centred. The logo is an extension on
 * BoxWithConstraintsScope so that it can read the box's maxHeight.
 */
package com.quasazo.storeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * Covers the WebView in white with the logo in the middle until the first page has loaded.
 */
@Composable
fun StoreSplashScreen() {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        splashLogo()
    }
}

@Composable
fun BoxWithConstraintsScope.splashLogo() {
    // Width is 55% of the box. Bottom padding of 10% of the box height lifts the centred logo
    // above the middle: on an 800dp box, 80dp of padding shifts it up about 40dp.
    Image(
        painterResource(R.drawable.splash_logo),
        "해오름",
        Modifier.padding(bottom = maxHeight * 0.1f).fillMaxWidth(0.55f),
        contentScale = ContentScale.Fit,
    )
}
