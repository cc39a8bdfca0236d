/*
 * Declares the billing state an implementer keeps: a Play Billing client, pending-purchase
 * settings, a connection-state listener and a retry counter, plus a builder for the
 * purchases-updated listener from a Context.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.InAppBillingClient

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

interface GameBillingClient{
    var billingClient: BillingClient?
    var pendingPurchasesParams: PendingPurchasesParams?
    var billingClientStateListener: BillingClientStateListener?
    var billingConnectionRetries: Int
    fun getPurchaseUpdateListener(context: Context): PurchasesUpdatedListener
}
