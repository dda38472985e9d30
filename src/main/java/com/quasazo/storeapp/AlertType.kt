/*
 * Bundles an event with its setting key, label and optional sound sources.
 */
package com.quasazo.storeapp

import androidx.annotation.RawRes

data class AlertType(
    val event: String,
    val settingKey: String,
    val label: String,
    @RawRes val soundRes: Int?,
    val asset: String?,
)
