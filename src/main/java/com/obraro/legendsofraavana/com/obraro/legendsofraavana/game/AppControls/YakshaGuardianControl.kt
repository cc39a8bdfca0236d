/*
 * Drives a Yaksha guardian NPC each frame. controlUpdate waits out a start-up delay, then either
 * plays a hit reaction or runs the movement-and-attack helper with a clamped frame time. The
 * helper looks up marker positions from the path-finding markers map and starts a background
 * coroutine search when no next marker is known. It then moves the NPC between the two markers and
 * decides on a shot when its poly group matches the container's current one. While a shot is in
 * progress it aims at a copy of the player's location, and the coroutine and frame update share
 * the NPC game state and the search-in-progress flag.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YakshaKingdomAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaGuardianNPC
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class YakshaGuardianControl(
    val app: LegendsOfRaavana, _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer, assetManager: AssetManager,
    rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>
) :
    NpcControlAbstract(
        _pathFindingMapsContainer, _polygonCheckContainer, renderManager,
        bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap
    ) {
    /**
     * Assigned once in init, because building it needs app, assetManager and rootNode, which are
     * constructor parameters rather than base-class arguments.
     */
    override val npcData: YakshaGuardianNPC

    init {
        this.npcData = YakshaGuardianNPC(app, assetManager, rootNode)
    }

    public override fun clone(): Any {
        return super.clone()
    }

    @Override
    override fun controlUpdate(tpf: Float) {
        // Nothing acts until initialNPCActionDelay has built up 4 seconds, and a dead NPC never
        // acts, but the delay below still advances in both cases.
        if (initialNPCActionDelay >= 4.0f
            && !npcData.npcGameState.isDead
        ) {
            var timeFactor = tpf
            // Clamping caps one frame's step, so a 0.5 s hitch moves and animates the NPC only as
            // far as a 0.1 s frame would.
            if (timeFactor > 0.1f) {
                timeFactor = 0.1f
            }
            // A pending hit takes priority over movement and attacks for this frame.
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded, null,
                    npcData.npcGameState.hitAnimToBePlayed, timeFactor
                )
            } else {
                val throwTimeFactor: Float = npcData.throwTimeFactor

                // All four attack animation names are "ThrowAttack", so every shoot type plays the
                // same clip; runAnimName and standAnimName are omitted here and take the defaults
                // declared in the base class.
                npcRunControlUpdateHelper(
                    timeFactor,
                    YakshaGuardianWalkFactor,
                    shootVFXAnimName = "ThrowAttack", LRShootAnimName = "ThrowAttack",
                    throwAttackAnimName = "ThrowAttack", shockWaveSpecialAttackAnimName = "ThrowAttack",
                    throwCallTimeFactor = throwTimeFactor
                )
            }
        }

        //increase initialDelay timer if required
        if (initialNPCActionDelay > 10.0f) {
            // Capping at 10 stops the float growing without bound while keeping it above the
            // 4-second threshold.
            initialNPCActionDelay = 10.0f
        } else if (tpf > 1.0f) {
            // A frame longer than 1 s, such as after a pause, adds only one 60 fps frame (about
            // 0.0167 s) instead of jumping the delay forward.
            initialNPCActionDelay += 0.016666668f
        } else {
            initialNPCActionDelay += tpf
        }
    }

    @Override
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
        //no render default
    }

    /**
     * bossNpcData is ignored, and super calls the base-class helper rather than this class's
     * override, so the guardian marker search below is not used on this path.
     */
    override fun npcGuardRunControlUpdateHelper(
        tpf: Float, bossNpcData: BossAndGuardNPCAbstract,
        speedFactor: Float, runAnimName: String,
        standAnimName: String, shootVFXAnimName: String, LRShootAnimName: String,
        throwAttackAnimName: String, shockWaveSpecialAttackAnimName: String, throwCallTimeFactor: Float
    ) {
        super.npcRunControlUpdateHelper(
            tpf, speedFactor, runAnimName, standAnimName, shootVFXAnimName,
            LRShootAnimName, throwAttackAnimName, shockWaveSpecialAttackAnimName,
            throwCallTimeFactor
        )
    }

    /**
     * Works in two modes keyed on isShootingInProgress: follow path markers and decide on a shot,
     * or aim and fire the shot already in progress.
     */
    override fun npcRunControlUpdateHelper(
        tpf: Float, speedFactor: Float,
        runAnimName: String, standAnimName: String, shootVFXAnimName: String,
        LRShootAnimName: String, throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String, throwCallTimeFactor: Float
    ) {
        //update the shooting logic only if player is current poly
        if (!npcData.npcGameState.isShootingInProgress) {
            // Positions are resolved lazily from marker ids and cached in the game state; an id
            // absent from the map leaves the position null, and the lookup is retried next frame.
            if (npcData.npcGameState.currentMarkerPos == null) {
                if (npcData.npcGameState.currentMarker != null) {
                    npcData.npcGameState.currentMarkerPos =
                        pathFindingMapsContainer.markersMap.get(
                            npcData.npcGameState.currentMarker
                        )
                }
            }
            if (npcData.npcGameState.nextMarkerPos == null) {
                if (npcData.npcGameState.nextMarker != null) //refer to already loaded one
                {
                    npcData.npcGameState.nextMarkerPos =
                        pathFindingMapsContainer.markersMap.get(
                            npcData.npcGameState.nextMarker
                        )
                } else if (npcData.npcGameState.currentMarker != null) {
                    // Captured before launching so the coroutine and its cancellation handler both
                    // work with the marker current at launch time.
                    val currentMarker: Int = npcData.npcGameState.currentMarker!!
                    //find next marker and cache position
                    if ((Date().time - _lastPathFindingTime) > 100 || !pathMarkerSearchInProgress) {
                        // Cancelling earlier searches leaves only the newest coroutine to write
                        // nextMarker and nextMarkerPos.
                        pathMappingScope.coroutineContext.cancelChildren()
                        pathMarkerSearchInProgress = true

                        _lastPathFindingTime = Date().time
                        pathMappingScope.launch {
                            try {
                                // The guardian is pinned to poly group 6, which the shot check
                                // below compares with the container's current group.
                                if (npcData.npcGameState.currentPolyGroup != 6)  //check if location is already set else set
                                {
                                    npcData.npcGameState.currentPolyGroup = 6
                                }

                                // When the level state is null the in-progress flag stays set, so
                                // the next search waits for the 100 ms gap.
                                val currentLevelState: YakshaKingdomAppState? =
                                    app.currentLevelState as YakshaKingdomAppState?
                                if (currentLevelState != null) {

                                    // Searches the guardian's own connectivity map and is given a
                                    // copy of the holder transform instead of the live one.
                                    val nextMarker: Int? = npcData.findNextPathMarker(
                                        pathFindingMapsContainer.markersMap,
                                        currentLevelState.YakshaGuardianConnectivityMap, currentMarker,
                                        npcData.holderNode.localTransform.clone(),
                                        playerLocationClone, null
                                    )
                                    npcData.npcGameState.nextMarker = nextMarker
                                    // A null result leaves both fields null, so the NPC stays put
                                    // and a new search can start on a later eligible frame.
                                    npcData.npcGameState.nextMarkerPos = if (nextMarker == null) null
                                    else pathFindingMapsContainer.markersMap.get(nextMarker)
                                    pathMarkerSearchInProgress = false
                                }
                            } catch (e: CancellationException) {
                                // search was cancelled: stay on the current marker and allow a new search
                                val npcGameState: NPCGameState = npcData.npcGameState
                                // On cancellation the NPC keeps its current marker and drops the
                                // next one, so a fresh search starts from the same place.
                                npcGameState.currentMarker = currentMarker
                                npcGameState.nextMarker = null
                                npcGameState.nextMarkerPos = null
                                pathMarkerSearchInProgress = false
                            }
                        }
                    }
                }
            }
            // Movement needs both endpoints; until the background search fills nextMarkerPos the
            // NPC does not run.
            if (npcData.npcGameState.currentMarkerPos != null && npcData.npcGameState.nextMarkerPos != null) {
                npcData.runNpcBetweenMarkers(
                    app, npcData.npcGameState.currentMarkerPos, npcData.npcGameState.nextMarkerPos,
                    null, YakshaGuardianWalkFactor, tpf, runAnimName, standAnimName
                )
            }

            // Shots are only considered while the guardian shares the current poly group.
            if ((npcData.npcGameState.currentPolyGroup == polygonCheckContainer.currentPolyGroup.get())) {
                simpleNPCShootTypeDeciderHelper(npcData, tpf)
            }
        } else {
            // Without a player location no shot is fired this frame, and the in-progress state
            // stays as it is.
            val playerCharLoc: Vector3f? = playerLocationClone
            if (playerCharLoc != null) {
                // Aim runs from the NPC to the player; when mounted, it starts from the first
                // child's world position, or falls back to the holder position if that child
                // cannot be read.
                val shootDir: Vector3f = if (!npcData.npcGameState.isMounted) {
                    playerCharLoc.subtract(npcData.holderNode.localTranslation).normalize()
                } else {
                    var mountedAniControlNodeLoc: Vector3f
                    try {
                        mountedAniControlNodeLoc =
                            npcData.holderNode.getChild(0).worldTranslation
                    } catch (e: Exception) {
                        mountedAniControlNodeLoc = npcData.holderNode.localTranslation
                    }
                    playerCharLoc.subtract(mountedAniControlNodeLoc).normalize()
                }

                // Skips firing once the player is dead or a level change has begun.
                if (!app.playerCharacterControl.npcData.npcGameState.isDead && !app.levelTransitionInProgress) {
                    npcData.shoot(
                        app, npcData.defaultNPCWeaponType, npcData.animControl,
                        shootDir, tpf, npcData.npcGameState.shootType,
                        shootVFXAnimName, LRShootAnimName, throwAttackAnimName,
                        shockWaveSpecialAttackAnimName, standAnimName = standAnimName,
                        initialThrowAlignment = initialThrowAlignment, throwCallTimeFactor = throwCallTimeFactor
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Used both as the speed factor given to the helper and directly as the walk factor for
         * runNpcBetweenMarkers.
         */
        const val YakshaGuardianWalkFactor = 6.5f
    }
}
