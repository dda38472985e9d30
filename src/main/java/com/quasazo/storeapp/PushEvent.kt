/*
 * Describes one push type and derives its channel id, e.g. "bd_voice_urgent".
 */
package com.quasazo.storeapp

data class PushEvent(
    val type: String,
    val alert: String,
    val message: String,
    val sound: Int,
) {
    val channel get() = "bd_voice_$type"
    val orderChannel get() = type == "new_order" || type == "new_call"
}
