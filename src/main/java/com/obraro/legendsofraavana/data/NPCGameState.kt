/*
 * Keeps one NPC's mutable combat, animation and marker-path state in one data class, with a reset
 * that returns per-run flags and tracking to their defaults. Reset leaves health, damage values,
 * mount, poly group, boss/guard role and the starting marker unchanged.
 */
package com.obraro.legendsofraavana.data

import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType

/**
 * Because currentHealth defaults to MAX_HEALTH, passing only MAX_HEALTH = 150f starts the NPC at
 * 150f. copy() is shallow, so a copy shares this lastShootDirectionMap instance.
 */
data class NPCGameState(
    val MAX_HEALTH: Float = 100f,
    var currentHealth: Float = MAX_HEALTH,
    val healthImpactOnHit: Float = 70f,
    val damageInflictedOnHit: Float = 30f,
    var damageInflictedOnHitMultFactor: Float = 1.0f,
    var isMounted: Boolean = false,
    var isDead: Boolean = false,
    var isDeadAnimInProgress: Boolean = false,
    var isOutsideScene: Boolean = false,
    var currentPolyGroup : Int = 0,
    var isBossOrGuardType : LevelAppStateAbstract.BossAndGuardEnum = LevelAppStateAbstract.BossAndGuardEnum.NONE,

    //--> Shoot animation related flags and variables
    var isShootingInProgress : Boolean = false,
    var shootType : ShootType = ShootType.NONE,

    //--> Hit reaction flags
    var isHitByPlayerOrNPC : Boolean = false,
    var hitAnimToBePlayed : String = "HitThrowVFX",
    var isHitAnimInProgress : Boolean = false,
    var isJumpingInProgress : Boolean = false,

    //--> Marker based movement tracking
    var initialMarkerAtStart: Int? = null,           // Helpful to keep a trace
    var currentMarker: Int? = null,
    var nextMarker: Int? = null,
    var runTimeSinceLastMarker: Float = 0f,
    var accumulatedRunLengthSinceLastMarker: Float = 0f,
    var currentMarkerPos: Vector3f? = null,          // current Marker's location
    var nextMarkerPos: Vector3f? = null,             // next Marker's location
    var currentDir: Vector3f? = null,
    var currentPathLength: Float = -1f,              // -1 while no path length is known

    //--> last shoot direction per node
    var lastShootDirectionMap : MutableMap<Node, Vector3f> = mutableMapOf(),

    )
{
    /**
     * Changes this instance in place and returns nothing.
     */
    fun reset() {
        this.isShootingInProgress = false
        this.shootType = ShootType.NONE
        this.isHitByPlayerOrNPC = false
        this.isHitAnimInProgress = false
        // This must match the constructor default so a reset NPC behaves like a new one.
        this.hitAnimToBePlayed = "HitThrowVFX"
        this.isJumpingInProgress = false
        // The map is cleared in place, so any other holder of this reference sees it empty too.
        this.lastShootDirectionMap.clear()
        this.currentMarker = null
        this.nextMarker = null
        this.currentMarkerPos = null
        this.nextMarkerPos = null
        this.runTimeSinceLastMarker = 0f
        this.accumulatedRunLengthSinceLastMarker = 0f
        this.currentDir = null
        this.currentPathLength  = -1f
        // Clearing both death flags together keeps them consistent after reset.
        this.isDead = false
        this.isDeadAnimInProgress = false
        this.isOutsideScene = false
    }
}
