/*
 * Forwards the updated purchase list unchanged to callAcknowledgePurchase.
 */
package com.obraro.legendsofraavana

import com.android.billingclient.api.Purchase

suspend fun MainActivity.onPurchaseUpdated(purchases: MutableList<Purchase>) {
    callAcknowledgePurchase(purchases)
}
