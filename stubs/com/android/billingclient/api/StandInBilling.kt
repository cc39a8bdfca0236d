// Stand-in for Google Play Billing (com.android.billingclient.api): the served library needs the Play Store billing service, which is not here; holds the unpaid store's catalogue and the purchases a test adds.
package com.android.billingclient.api

/**
 * Test controller of the stand-in store. Only tests call it: nothing in the app may add purchases.
 */
object StandInBilling {
    internal val catalogue = listOf(
        ProductDetails("com.obraro.legendsofraavana.brahmaarmour", "Brahma Armour",
            "Unlimited Brahma armour", ProductDetails.OneTimePurchaseOfferDetails("₹80.00")),
        ProductDetails("com.obraro.legendsofraavana.firearrow", "Fire Arrows",
            "Unlimited fire arrows", ProductDetails.OneTimePurchaseOfferDetails("₹80.00")),
        ProductDetails("com.obraro.legendsofraavana.brahmaarmourandfirearrow", "Brahma Armour and Fire Arrows",
            "Unlimited Brahma armour and fire arrows", ProductDetails.OneTimePurchaseOfferDetails("₹150.00"))
    ).associateBy { it.productId }

    private val owned = mutableListOf<Purchase>()
    private var count = 0

    /** Makes the store own a purchase of [productId] (state PURCHASED or PENDING) and returns it. */
    @Synchronized
    fun addOwnedPurchase(productId: String, purchaseState: Int = Purchase.PurchaseState.PURCHASED,
                         acknowledged: Boolean = false, quantity: Int = 1): Purchase {
        count++
        val purchase = Purchase(listOf(productId), purchaseState, acknowledged, quantity,
            "GPA.0000-0000-0000-$count", "token-$count")
        owned.add(purchase)
        return purchase
    }

    /** The purchases the store owns now (acknowledged ones show isAcknowledged; consumed ones are gone). */
    @Synchronized
    fun ownedPurchases(): MutableList<Purchase> = owned.toMutableList()

    @Synchronized
    fun reset() {
        owned.clear()
        count = 0
    }

    @Synchronized
    internal fun acknowledge(purchaseToken: String) {
        val i = owned.indexOfFirst { it.purchaseToken == purchaseToken }
        if (i >= 0) with(owned[i]) {
            owned[i] = Purchase(products, purchaseState, true, quantity, orderId, purchaseToken)
        }
    }

    @Synchronized
    internal fun consume(purchaseToken: String) {
        owned.removeAll { it.purchaseToken == purchaseToken }
    }
}
