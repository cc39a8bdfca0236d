package com.obraro.legendsofraavana.data

import com.jme3.material.Material
import com.obraro.legendsofraavana.game.EnumTypes.NPCActionType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

/**
 * This class stores data for current weapon
 */
data class WeaponDataAndEffects(
    var weaponType: WeaponType,
    private var weaponAssetName: String? = null,
    private var weaponBoneName1: String? = null,
    private var weaponBoneName2: String? = null,
    var currentWeaponAction: NPCActionType = NPCActionType.STAND,
    var weaponMaterial: Material? = null,
) {

    /**
     * Returns the WeaponsParticleEffectsData object which defines the particle effect which needs to play with respect to the weapon used
     */
    val weaponEffects: WeaponsParticleEffectsData? get() {
        return when (weaponType) {
            // These weapons never get a particle effect. Any other type is looked up in the map,
            // and still yields null when the map has no entry for that type.
            WeaponType.SIMPLESWORD,
            WeaponType.SIMPLEARROW,
            WeaponType.SIMPLEMACE,
            WeaponType.SPIKEDMACE,
            WeaponType.ROTATINGMACE,
            WeaponType.NIVATKAVACHASMACE,
            WeaponType.NIVATKAVACHASCREEPERWEAPON,
            WeaponType.VARAHAWEAPON,
            WeaponType.TIGERDAANAVWEAPON,
            WeaponType.KUBERAMACE,
            WeaponType.KISHKINDHAMACE,
            WeaponType.Chakra,
            WeaponType.HAIHAYASARMYCHAKRA -> null

            else -> LegendsOfRaavana.weaponVFXEmitterMap[weaponType]
        }
    }

    /**
     * This function updates the weapon type, asset name and material of the player or NPC
     */
    fun updateWeaponMaterialAndNameForPlayerORNPC(
        type: WeaponType,
        wAssetName: String,
        material: Material,
    ) {
        // Bone names and currentWeaponAction stay as they were; only the type, asset name and
        // material change.
        weaponAssetName = wAssetName
        weaponMaterial = material
        weaponType = type
    }
}
