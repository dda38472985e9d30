package com.quasazo.storeapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Asks for the notification permission on API 33 and up. start() runs on every resume and whenever the page asks,
 * so the request is made at most once per activity: a denial closes the dialog, resumes the activity and would
 * otherwise ask again.
 */
class StartupPermissions(private val activity: ComponentActivity) {
    private var asked = false
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || asked) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        asked = true
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
