package com.quasazo.storeapp

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration, so PushRegistration's WorkManager.getInstance initialises it on demand.
 */
class StoreApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
