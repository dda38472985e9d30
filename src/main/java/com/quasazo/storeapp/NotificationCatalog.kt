/*
 * Defines the store's alert types and the settings that switch them. types maps every event name,
 * including two aliases, to an AlertType. settings reduces that map to one entry per settingKey,
 * and NativeSettingsStore builds its rows and JSON keys from that list.
 */
package com.quasazo.storeapp

object NotificationCatalog {
    const val ROLE = "store"
    /**
     * linkedMapOf keeps insertion order, so the alias keys come last. getValue throws unless the
     * aliased key was inserted first.
     */
    val types: Map<String, AlertType> = linkedMapOf(
        "delivery" to AlertType("delivery", "deliveryEnabled", "새 주문!", R.raw.voice_new_order, "sounds/voice_new_order.mp3"),
        "orderAccepted" to AlertType("orderAccepted", "deliveryEnabled", "주문 접수 완료", R.raw.order_new, "sounds/order_new.mp3"),
        "pickup" to AlertType("pickup", "pickupEnabled", "픽업 주문", R.raw.order_new, "sounds/order_new.mp3"),
        "dineIn" to AlertType("dineIn", "dineInEnabled", "매장 식사", R.raw.order_new, "sounds/order_new.mp3"),
        "orderCancelled" to AlertType("orderCancelled", "orderCancelledEnabled", "주문 취소!", R.raw.voice_order_cancelled, "sounds/voice_order_cancelled.mp3"),
        "riderRequest" to AlertType("riderRequest", "riderRequestEnabled", "라이더 요청!", R.raw.voice_urgent, "sounds/voice_urgent.mp3"),
        "assignment" to AlertType("assignment", "assignmentEnabled", "라이더 출발!", R.raw.voice_rider_to_store, "sounds/voice_rider_to_store.mp3"),
        "arrival" to AlertType("arrival", "arrivalEnabled", "라이더 도착", R.raw.rider_arriving, "sounds/rider_arriving.mp3"),
        "pickupCompleted" to AlertType("pickupCompleted", "pickupCompletedEnabled", "픽업 완료!", R.raw.voice_delivering, "sounds/voice_delivering.mp3"),
        "deliveryCompleted" to AlertType("deliveryCompleted", "deliveryCompletedEnabled", "배달 완료!", R.raw.voice_delivered, "sounds/voice_delivered.mp3"),
        "review" to AlertType("review", "reviewEnabled", "리뷰", null, null),
        "discount" to AlertType("discount", "discountEnabled", "즉시할인", null, null),
        "news" to AlertType("news", "newsEnabled", "소식", null, null),
        "benefits" to AlertType("benefits", "benefitsEnabled", "혜택", null, null)
    ).also {
        // Aliases sharing the same alert type.
        it["riderDeparted"] = it.getValue("assignment")
        it["riderArriving"] = it.getValue("arrival")
    }
    /**
     * Keeps the first AlertType in insertion order for each settingKey. Aliases point at objects
     * already present, so they never add entries, and types with a shared key collapse to the
     * earliest one.
     */
    val settings: List<AlertType> = types.values.distinctBy { it.settingKey }
}
