// Stand-in for Google Play Billing KTX (com.android.billingclient.api suspend extensions): the served library needs the Play Store billing service, which is not here; answers at once, off the main thread too.
@file:JvmName("BillingClientKotlinKt")
package com.android.billingclient.api

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

/** Details of the asked products found in the stand-in catalogue; other ids are left out. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK),
        params.productList.mapNotNull { StandInBilling.catalogue[it.productId] })

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    StandInBilling.acknowledge(params.purchaseToken)
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    StandInBilling.consume(params.purchaseToken)
    return ConsumeResult(BillingResult(BillingClient.BillingResponseCode.OK), params.purchaseToken)
}
