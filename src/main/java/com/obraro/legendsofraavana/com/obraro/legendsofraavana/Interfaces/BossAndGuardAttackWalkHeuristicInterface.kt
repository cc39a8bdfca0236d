package com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces

import com.jme3.math.Transform
import com.jme3.math.Vector3f

interface BossAndGuardAttackWalkHeuristicInterface {
    // for algorithmic pathfinding
    ///Have the boss walk according to weights and direction.
    fun bossFindNextPathMarker(bossMarkersMap: Map<Int, Vector3f>,
                               bossPathConnectivityMap: Map<Int, Array<Int>>,
                               bossPathConnectivityWeightsMap: Map<Int, Array<Float>>,
                               currentMarkerNumber : Int,
                               npcNodeTransforms: Transform,
                               playerLocation: Vector3f? = null,
                               intendedDirection: Vector3f? = null): Int?

    fun bossFindNextPathMarkerIfGroupsSame(//used to find next marker if gameBossRaavana and player are on the same group //walking pathfinding is used here
                               bossMarkerGroup : Int,
                               playerCurrentGroup : Int,
                               bossMarkersMap: Map<Int, Vector3f>,
                               bossPathConnectivityMap : Map<Int, Array<Int>>,
                               bossPathConnectivityWeightsMap: Map<Int, Array<Float>>,
                               npcNodeTransforms: Transform,
                               currentMarkerNumber: Int,
                               playerLocation: Vector3f?, intendedDirection: Vector3f? = null
    ): Int?

    fun bossHeuristicCostForPathfinding(currentMarkerPos: Vector3f, suggestedNextMarkerPos: Vector3f, currentNpcPos: Vector3f, intendedDirection: Vector3f?=null, playerLocation: Vector3f? = null): Float
}
