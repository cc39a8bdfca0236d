// Stand-in for Google Play Billing (com.android.billingclient.api): the served library needs the Play Store billing service, which is not here; purchases and products of the unpaid stand-in store.
package com.android.billingclient.api

class Purchase internal constructor(
    val products: List<String>,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
    val quantity: Int,
    val orderId: String?,
    val purchaseToken: String
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
}
