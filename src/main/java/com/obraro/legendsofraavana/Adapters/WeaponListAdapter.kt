/*
 * Shows weapon entries in a RecyclerView as cards with an image and a quantity, and uses
 * WeaponDiffCallback to work out list changes. Each holder dims out-of-stock entries and paints
 * the card gold when the item equals the adapter-wide selectedItem. A click goes to the registered
 * listener first, and only then updates selectedItem. clearAnyContext drops the context and the
 * listener, so later binds skip card colors and clicks do nothing.
 */
package com.obraro.legendsofraavana.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.databinding.WeaponlistItemViewBinding
import java.util.Locale

class WeaponListAdapter : ListAdapter<WeaponListItem, WeaponListAdapter.WeaponListViewHolder> {
    private var context: Context? = null
    private var mItemClickListenener: ItemViewClickListener? = null
    /**
     * Shared by all holders: written in onClick and read in bind. Changing it does not rebind any
     * rows.
     */
    var selectedItem: WeaponListItem? = null

    constructor(context: Context?) : super(WeaponDiffCallback) {
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeaponListViewHolder {
        val binding = WeaponlistItemViewBinding.inflate(
            LayoutInflater.from(parent.context)
        )
        return WeaponListViewHolder(binding)
    }

    override fun onBindViewHolder(holder: WeaponListViewHolder, position: Int) {
        val item = getItem(position)

        holder.bind(item)
    }

    fun setViewHolderClickListener(ItemClickListenener: ItemViewClickListener?) {
        mItemClickListenener = ItemClickListenener
    }

    /**
     * After this call, bind leaves card backgrounds unchanged and onClick ignores clicks.
     */
    fun clearAnyContext() {
        context = null
        mItemClickListenener = null
    }

    interface ItemViewClickListener {
        fun onClick(viewHolder: WeaponListViewHolder, position: Int)
    }

    inner class WeaponListViewHolder(private val binding: WeaponlistItemViewBinding) :
        RecyclerView.ViewHolder(binding.root),View.OnClickListener{
        val weaponImage: ImageView
        val weaponQuantity: TextView

        var currentWeaponItem: WeaponListItem? = null
            private set


        override fun onClick(v: View) {
            if (mItemClickListenener != null) {
                mItemClickListenener!!.onClick(this, adapterPosition)
                // Set after the listener runs, so the listener still sees the previous selection
                // here.
                selectedItem=currentWeaponItem;
            }



        }

        fun bind(weaponListItem: WeaponListItem) {
            weaponImage.setImageResource(weaponListItem.weaponImage)
            weaponQuantity.text =
                String.format(Locale.US, "%d", weaponListItem.quantity)
            currentWeaponItem =weaponListItem;
            // Dim weapons that are out of stock
            if (weaponListItem != null && weaponListItem.quantity == 0) {
                // A quantity of 0 gives alphas 0.1 and 0.3. Any other quantity, including a
                // negative one, gives 0.6 and 0.8.
                weaponImage.alpha = 0.1f
                weaponQuantity.alpha = 0.3f
            }
            else{
                weaponImage.alpha = 0.6f
                weaponQuantity.alpha = 0.8f
            }
            if(context!=null){
                // A selected item with quantity 0 still gets the gray background.
                if (selectedItem !=null && selectedItem == weaponListItem && weaponListItem!!.quantity > 0) {
                    setWeaponItemBackgroundColor(context!!.resources.getColor(R.color.gold, context!!.theme))
                } else {
                    setWeaponItemBackgroundColor(context!!.resources.getColor(R.color.gray_400, context!!.theme))
                }
            }


            // Every bind registers the holder itself as the card's click handler.
            binding.getRoot().setOnClickListener(this);
        }

        fun setWeaponItemBackgroundColor(color: Int) {
            binding.getRoot().setCardBackgroundColor(color)
        }

        init {
            weaponImage = binding.weaponListItemImage
            weaponQuantity = binding.weaponListItemQuantity
        }
    }

}
