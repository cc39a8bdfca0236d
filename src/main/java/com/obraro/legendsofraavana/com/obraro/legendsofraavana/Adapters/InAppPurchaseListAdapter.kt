/*
 * Shows in-app purchase items in a RecyclerView list. Each row inflates one card binding and fills
 * its image, title, description and price from an InAppPurchaseItem. ListAdapter diffs each
 * submitted list with InAppPurchaseDiffCallback. When a row's buy button is tapped, the registered
 * click listener is told first, then selectedItem is set to that row's item, and the card
 * background is reset to the translucent colour. clearAnyContext drops the held context and
 * listener; bind dereferences context with !!, so binding rows after that call throws.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.data.InAppPurchaseItem
import com.obraro.legendsofraavana.databinding.InappPurchaseItemViewBinding

class InAppPurchaseListAdapter(context: Context?):
    ListAdapter<InAppPurchaseItem, InAppPurchaseListAdapter.InAppPurchaseListViewHolder>(InAppPurchaseDiffCallback) {

    /**
     * While this is null, whether not yet set or cleared by clearAnyContext, buy taps do nothing.
     */
    private var mItemClickListenener: InAppPurchaseItemViewClickListener? = null
    /**
     * Nullable so clearAnyContext can release it; bind and the click handler read it through !!.
     */
    private var context: Context? = context
    /**
     * Holds the item of the last row whose buy button was tapped while a listener was set; nothing
     * in this adapter resets it.
     */
    var selectedItem: InAppPurchaseItem? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): InAppPurchaseListViewHolder {
        val binding = InappPurchaseItemViewBinding.inflate(
            LayoutInflater.from(parent.context)
        )
        return InAppPurchaseListViewHolder(binding)
    }

    override fun onBindViewHolder(holder: InAppPurchaseListViewHolder, position: Int) {
        // getItem reads from the list most recently submitted to the ListAdapter.
        val current = getItem(position)
        holder.bind(current)
    }

    /**
     * The adapter's owner implements this to react to buy taps; it receives the holder and that
     * holder's adapter position at tap time.
     */
    interface InAppPurchaseItemViewClickListener {
        fun onClick(viewHolder: InAppPurchaseListViewHolder, position: Int)
    }

    fun setViewHolderClickListener(clickListener: InAppPurchaseItemViewClickListener?) {
        this.mItemClickListenener = clickListener
    }

    /**
     * Inner so the holder can reach the adapter's context, listener and selectedItem.
     */
    inner class InAppPurchaseListViewHolder(private val binding: InappPurchaseItemViewBinding)
        : RecyclerView.ViewHolder(binding.root) {
        var currentInAppItem: InAppPurchaseItem? = null
            private set
        /**
         * Empty until the first bind, then holds the sku of the bound item.
         */
        var sku_id: String = ""
        // views for InAppPurchaseItem
        val skuImage: ImageView = binding.skuImage
        val skuTitle: TextView = binding.skuTitle
        val skuDescription: TextView = binding.skuDescription
        val skuPriceTextView: TextView = binding.skuPrice
        val skuBuyButton: Button = binding.skuBuyButton

        /**
         * Holders are recycled, so every bind overwrites all fields and registers a fresh click
         * listener for the new item.
         */
        fun bind(inAppPurchaseItem: InAppPurchaseItem){
            sku_id = inAppPurchaseItem.sku
            skuImage.setImageResource(inAppPurchaseItem.imgId)
            skuTitle.setText(inAppPurchaseItem.title)
            skuDescription.setText(inAppPurchaseItem.description)
            skuPriceTextView.setText(inAppPurchaseItem.formatedPrice)
            currentInAppItem = inAppPurchaseItem
            // Resetting the colour on every bind stops a recycled card from keeping a colour set
            // for an earlier item.
            setPurchaseItemBackgroundColor(
                context!!.resources.getColor(R.color.translucent, context!!.theme),
                R.color.translucent
            )
            val adapter = this@InAppPurchaseListAdapter
            val holder = this
            skuBuyButton.setOnClickListener {
                if (mItemClickListenener != null) {
                    // adapterPosition is read at tap time, so it reflects moves since binding; it
                    // is RecyclerView.NO_POSITION (-1) if the row is being removed.
                    mItemClickListenener!!.onClick(holder, holder.adapterPosition)
                    // This runs after the listener returns, so inside onClick selectedItem still
                    // holds the previous selection.
                    adapter.selectedItem = holder.currentInAppItem
                    holder.setPurchaseItemBackgroundColor(context!!.resources.getColor(R.color.translucent, context!!.theme), R.color.translucent)
                }
            }

        }
        /**
         * colorId is passed straight to setCardBackgroundColor, so it must be a resolved colour
         * value, not a resource id.
         */
        fun setPurchaseItemBackgroundColor(colorId: Int, alternateColorId: Int = R.color.translucent) {
            binding.root.setCardBackgroundColor(colorId)
        }
    }

    /**
     * Call this when the owner is torn down; afterwards bind throws on context!! and taps are
     * ignored.
     */
    fun clearAnyContext(){
        context = null
        mItemClickListenener = null
    }
}
