/*
 * Passes the purchase list on to callAcknowledgePurchase; a null list throws NullPointerException.
 */
package com.obraro.legendsofraavana

import com.android.billingclient.api.Purchase

suspend fun MainActivity.checkPurchaseListAndAcknowledge(purchaseList: MutableList<Purchase>?) {
    callAcknowledgePurchase(purchaseList!!)
}
