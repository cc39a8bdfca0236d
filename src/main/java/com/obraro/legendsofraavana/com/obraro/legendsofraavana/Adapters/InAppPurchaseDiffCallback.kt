/*
 * Lets DiffUtil match purchase rows by sku, and redraw a matched row only when equals finds that
 * its item changed.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Adapters

import androidx.recyclerview.widget.DiffUtil
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.data.InAppPurchaseItem

object InAppPurchaseDiffCallback : DiffUtil.ItemCallback<InAppPurchaseItem>() {
    override fun areItemsTheSame(oldItem: InAppPurchaseItem, newItem: InAppPurchaseItem): Boolean {
        // Equal skus mean one row even when other fields differ; areContentsTheSame then decides
        // whether that row is redrawn.
        return oldItem.sku == newItem.sku
    }

    override fun areContentsTheSame(oldItem: InAppPurchaseItem, newItem: InAppPurchaseItem): Boolean {
        return oldItem == newItem
    }

}
