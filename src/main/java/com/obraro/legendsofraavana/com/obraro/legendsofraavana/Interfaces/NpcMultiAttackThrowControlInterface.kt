/*
 * Declares what an NPC needs to throw several weapons at once: a cap on simultaneous throws, one
 * MultiThrowControl per WeaponType, a call that gathers collision data for one throwable, and a
 * per-frame shoot step driven by an AnimComposer and tpf.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import com.jme3.anim.AnimComposer
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

interface NpcMultiAttackThrowControlInterface {
    val MAX_SIMULTANEOUS_THROW: Int //maximum number of throws possible at a time
    /**
     * Keyed by WeaponType, so there is at most one MultiThrowControl per weapon type; looking up
     * an unmapped type gives null.
     */
    val multiThrowControlMap: Map<WeaponType, MultiThrowControl>
    /**
     * Only weaponType, direction and appMain must be given; the others default to no VFX, no
     * terrain check, no initial alignment and index 0.
     */
    fun getCollisionDataForNpcMultiShoot(weaponType: WeaponType,
                                         direction: Vector3f,
                                         isVFXNeeded: Boolean = false,
                                         appMain: LegendsOfRaavana,
                                         detectTerrainToo: Boolean = false,
                                         initialThrowAlignment: Quaternion? = null,
                                         throwableIndex: Int = 0)

    /**
     * tpf is the frame time, so this is meant to run on each update; appMain defaults to null
     * here, unlike in getCollisionDataForNpcMultiShoot, where it is required.
     */
    fun multiThrowableShoot(appMain: LegendsOfRaavana? = null,
                            weaponType: WeaponType,
                            animComposer: AnimComposer,
                            direction: Vector3f, tpf: Float)
}
