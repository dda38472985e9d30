package com.quasazo.storeapp

import android.content.Context

object SessionInvalidation {
  fun invalidate(c: Context, message: String) {
    PushRegistration.clear(c)
    PartnerSessionStore.clear(c)
    AppNotifications.stop()
    AppNotifications.settings(c).logout()
    AppNotifications.cancelEventNotifications(c)
    c.getSharedPreferences("push-runtime", 0).edit()
      .putString("session_notice", message.take(500)).apply()
    PushRuntime.received(emptyMap())
  }

  fun takeNotice(c: Context): String? {
    val p = c.getSharedPreferences("push-runtime", 0)
    val value = p.getString("session_notice", null)
    // The notice is returned only once; later calls get null.
    if (value != null) p.edit().remove("session_notice").apply()
    return value
  }
}
