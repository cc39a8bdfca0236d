/*
 * DiffUtil callback for weapon lists: identity is full equality, and content checks compare
 * weaponType alone.
 */
package com.obraro.legendsofraavana.Adapters

import androidx.recyclerview.widget.DiffUtil
import com.obraro.legendsofraavana.data.WeaponListItem

object WeaponDiffCallback : DiffUtil.ItemCallback<WeaponListItem>() {
    override fun areItemsTheSame(oldItem: WeaponListItem, newItem: WeaponListItem): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: WeaponListItem, newItem: WeaponListItem): Boolean {
        // DiffUtil calls this only for pairs that areItemsTheSame has accepted.
        return oldItem.weaponType == newItem.weaponType
    }

}
