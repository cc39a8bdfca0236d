/*
 * Describes a level state that owns mount controls: one per guard, keyed by the guard enum, plus
 * an optional boss control, with marker values used to position mounts on load. The default
 * cleanup methods detach each control from its mount's holder node, and cleanAllMountControls also
 * empties the guard map and nulls the boss control.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts

import com.jme3.math.Quaternion
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract

interface MountStateInterface {
    val guardMountControlMap: MutableMap<LevelAppStateAbstract.BossAndGuardEnum, MountControlAbstract>
    val guardMountLoadingMarkerMap: Map<LevelAppStateAbstract.BossAndGuardEnum,Int>
    var bossMountControl: MountControlAbstract?
    val bossMountInitialRotation: Quaternion
    var bossMountInitialPositionMarker: Int

    fun initialMountPositionLoad()

    fun initializeMountControl()

    /**
     * Detaches one control from its holder node but leaves the guard map and boss field unchanged.
     */
    fun cleanMountControl(controlAbstract: MountControlAbstract){
        controlAbstract.mountNPCAbstract.mountHolderNode.removeControl(controlAbstract)
    }

    fun cleanAllMountControls(){
        //each mount control is removed explicitly from its mount holder node
        for(controlEntry in guardMountControlMap){
            controlEntry.value.mountNPCAbstract.mountHolderNode.removeControl(controlEntry.value)
        }
        bossMountControl?.let { it.mountNPCAbstract.mountHolderNode.removeControl(it) }
        guardMountControlMap.clear()
        bossMountControl = null
    }
}
