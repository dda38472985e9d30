/*
 * Fixes the set of known push types, each with its alert key, message text and voice sound
 * resource.
 */
package com.quasazo.storeapp

object PushEventCatalog {
    /**
     * linkedMapOf keeps the entries in the order listed here.
     */
    val events = linkedMapOf(
        "new_order" to PushEvent("new_order", "delivery", "새 주문!", R.raw.voice_new_order),
        "order_cancelled" to PushEvent(
            "order_cancelled", "orderCancelled", "주문 취소!",
            R.raw.voice_order_cancelled,
        ),
        "rider_to_store" to PushEvent(
            "rider_to_store", "assignment", "라이더 출발!",
            R.raw.voice_rider_to_store,
        ),
        "delivering" to PushEvent("delivering", "pickupCompleted", "픽업 완료!", R.raw.voice_delivering),
        "urgent" to PushEvent("urgent", "riderRequest", "라이더 요청!", R.raw.voice_urgent),
        "delivered" to PushEvent(
            "delivered", "deliveryCompleted", "배달 완료!",
            R.raw.voice_delivered,
        ),
    )

    /**
     * Returns null for any type not listed, which PushDebugLog logs as "unknown" unless
     * NotificationCatalog has it.
     */
    fun resolve(type: String) = events[type]
}
