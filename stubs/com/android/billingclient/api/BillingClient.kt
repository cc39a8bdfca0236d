// Stand-in for Google Play Billing (com.android.billingclient.api): the served library needs the Play Store billing service, which is not here; answers as an unpaid store.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * Connects at once; owned purchases are those a test added through [StandInBilling]; a billing
 * flow always ends as cancelled by the user, with no purchase.
 */
class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = this
        fun enableAutoServiceReconnection(): Builder = this
        fun build(): BillingClient = BillingClient(listener)
    }

    var connectionState: Int = ConnectionState.DISCONNECTED
        private set

    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTING
        // Binding to the store service takes a moment, so setup finishes after the first screen is up.
        Handler(Looper.getMainLooper()).postDelayed({
            connectionState = ConnectionState.CONNECTED
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }, 100)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), StandInBilling.ownedPurchases()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        post { purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

class BillingResult internal constructor(val responseCode: Int)
