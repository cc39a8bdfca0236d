/*
 * Consumes a purchase with the activity's billing client only when its state is PURCHASED,
 * suspending for the ConsumeResult.
 */
package com.obraro.legendsofraavana

import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.consumePurchase

suspend fun MainActivity.consumePurchaseResult(purchase: Purchase, consumeParams: ConsumeParams): ConsumeResult? {
    return if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
        val client = billingClient ?: return null
        client.consumePurchase(consumeParams)
    } else {
        // Any other purchase state, or a missing client, yields null.
        null
    }
}
