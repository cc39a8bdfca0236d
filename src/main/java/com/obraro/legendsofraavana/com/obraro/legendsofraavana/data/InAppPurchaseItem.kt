/*
 * Holds one purchasable item's SKU, image resource, title, description and formatted price; only
 * the price has no default.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.data

import androidx.annotation.DrawableRes
import com.obraro.legendsofraavana.R

data class InAppPurchaseItem(
    val sku: String = "0",
    @DrawableRes val imgId: Int = R.drawable.brahma_armour_button,
    val title: String = "Title",
    val description: String = "Description",
    val formatedPrice: String
)
