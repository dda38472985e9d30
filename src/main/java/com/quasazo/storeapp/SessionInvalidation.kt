/*
 * Ends a session and hands a server message to the page exactly once.
 */
package com.quasazo.storeapp

import android.content.Context

object SessionInvalidation {
  fun invalidate(c: Context, message: String) {
    logout(c)
    c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE).edit()
      .putString("session_notice", message.take(500)).apply()
    PushRuntime.received(emptyMap())
  }

  /**
   * The clean-up of a session's end, shared by the server's invalidation and the page's own logout.
   */
  fun logout(c: Context) {
    PushRegistration.clear(c)
    PartnerSessionStore.clear(c)
    AppNotifications.stop()
    AppNotifications.settings(c).logout()
    AppNotifications.cancelEventNotifications(c)
  }

  fun takeNotice(c: Context): String? {
    val p = c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE)
    val value = p.getString("session_notice", null)
    // Read-once: the notice is removed when returned, so a second call gives null.
    if (value != null) p.edit().remove("session_notice").apply()
    return value
  }
}
