/*
 * Declares the steps a boss uses to travel between numbered path markers by aerial mount: choosing
 * the next marker toward a mount, choosing the next flight marker, and moving the mount each frame
 * by tpf. Markers are Int keys into bossMarkersMap, which gives their Vector3f positions, and
 * bossPathConnectivityMap lists each marker's neighbours. Both finder methods return a nullable
 * Int, so callers must handle getting no marker back.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract

interface BossAerialMountsFlightInterface{
    /**
     * Works only from group numbers, marker maps and the current marker, with no player position.
     */
    fun bossFindNextMarkerShortestPathTowardsAerialMount(bossMarkerGroup : Int,
                                                         playerCurrentGroup : Int,
                                                         bossMarkersMap: Map<Int, Vector3f>,
                                                         bossPathConnectivityMap : Map<Int, Array<Int>>,
                                                         bossShortestPathGraphToMount : Map<Int, Int>,
                                                         currentMarkerNumber : Int): Int?

    fun bossAerialMountsFindNextFlightMarker(bossMarkersMap: Map<Int, Vector3f>,
                                             bossAerialMountsPathMapsContainer: LevelAppStateAbstract.AerialMountsPathDataContainer,
                                             bossShortestPathGraphToMount : Map<Int, Int>,
                                             npcNodeTransforms: Transform,
                                             currentMarkerNumber: Int,
                                             playerLocation : Vector3f?): Int?


    fun bossAerialMountFly(bossMarkersMap: Map<Int, Vector3f>,
                           bossAerialMountsPathMapsContainer: LevelAppStateAbstract.AerialMountsPathDataContainer,
                           bossShortestPathGraphToMount : Map<Int, Int>,
                           currentMarkerNumber : Int,
                           nextMarkerNumber: Int? = null,
                           tpf : Float,
                           mountNPCAbstract: MountNPCAbstract,
                           playerLocation: Vector3f?
    )
}
