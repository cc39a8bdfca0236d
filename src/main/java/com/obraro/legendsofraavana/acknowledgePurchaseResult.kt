/*
 * Acknowledges a purchase with the activity's billing client, suspending until its BillingResult
 * arrives.
 */
package com.obraro.legendsofraavana

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.acknowledgePurchase

suspend fun MainActivity.acknowledgePurchaseResult(acknowledgePurchaseParamBuilder: AcknowledgePurchaseParams.Builder): BillingResult? {
    // With no client, this returns null before the builder is built.
    val client = billingClient ?: return null
    val acknowledgePurchaseParams = acknowledgePurchaseParamBuilder.build()
    return client.acknowledgePurchase(acknowledgePurchaseParams)
}
