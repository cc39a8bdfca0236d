package com.obraro.legendsofraavana.data

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

/**
 * This Data class stores the details of the weapons that will show on the weapons menu panel
 */
data class WeaponListItem(val weaponType: WeaponType, val weaponImage: Int, var quantity: Int = 0) {

    /**
     * Quantity is mutable yet takes part in equality and the hash, so changing it while the item
     * sits in a hash set or map key makes it unfindable there.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WeaponListItem

        if (weaponType != other.weaponType) return false
        if (weaponImage != other.weaponImage) return false
        return quantity == other.quantity
    }

    override fun hashCode(): Int {
        var result = weaponType.hashCode()
        result = 31 * result + weaponImage
        result = 31 * result + quantity
        return result
    }
}
