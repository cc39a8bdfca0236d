/*
 * Drives the Kubera boss NPC each frame. After a start-up delay it either plays a hit reaction or
 * runs one of three movement modes, chosen by normalRunUpdate and the NPC's
 * canBeUsedAsBothBossAndNormal flag. Movement works in two halves: the frame loop resolves marker
 * positions and moves the NPC, while coroutines on pathMappingScope pick the next marker and write
 * it back into npcGameState, guarded by pathMarkerSearchInProgress. On foot the boss paths toward
 * an aerial mount marker and attaches to the mount there; the mounted branch then flies the mount
 * along its own marker graph and shoots from it at random moments. Depending on the mode, health
 * is regenerated, capped at MAX_HEALTH or held at a floor.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaNPC
import com.obraro.legendsofraavana.game.AppControls.NivataKavachNPCControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Passes the path-finding, polygon, physics and weapon arguments straight to NpcControlAbstract.
 * app is kept for the gameplay view model and the player control, and assetManager and rootNode
 * are used only to build npcData.
 */
class KuberaControl(val app: LegendsOfRaavana,

                                      _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                                      _polygonCheckContainer:LevelAppStateAbstract.PolygonCheckContainer,

                                      assetManager: AssetManager,  rootNode: Node,
                                      bulletAppState: BulletAppState,
                                      renderManager: RenderManager?,
                                      currWeaponType: WeaponType?,
                                      currWeaponNode: Node?,
                                      currWeaponBone: String?,
                                      materialMap: Map<VFXType, Material>

                              ) : NpcControlAbstract(
    _pathFindingMapsContainer, _polygonCheckContainer, renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap
) {


    /**
     * Built once per control, and every method here reads and writes its npcGameState.
     * bossNPCRunControlUpdateHelper casts it to BossAndGuardNPCAbstract, so the cast requires
     * KuberaNPC to be one.
     */
    override val npcData = KuberaNPC(assetManager, rootNode, )

    /**
     * When true, controlUpdate regenerates health and runs the base class boss routine with
     * Kubera's animation names. When false it picks the dual-role stroll/escape routine or the
     * overridden boss routine. Nothing in this class sets it.
     */
    var normalRunUpdate = false

    companion object{
        /**
         * Health floor used while mounted in the plain boss mode; on foot the floor is 3000
         * instead.
         */
        const val kuberaHealthMinToTriggerEscape = 600f
    }




    /**
     * Per-frame entry point. It gates on the start-up delay and death, routes hit reactions, picks
     * a movement mode, applies that mode's health rules, and finally advances the start-up delay
     * counter.
     */
    override fun controlUpdate(tpf: Float) {
        // Nothing moves until initialNPCActionDelay reaches 4 seconds, which is counted at the
        // bottom of this method. A dead NPC is skipped, although the delay keeps counting.
        if((initialNPCActionDelay >= 4f) && !npcData.npcGameState.isDead) {
            // Clamps long frames, so one step moves or heals by at most 0.1 s worth. For example,
            // tpf 0.5 becomes 0.1.
            val effectiveTpf = min(tpf, 0.1f)

            // A hit reaction takes the whole frame: no movement, healing or health floor runs
            // until the hit state clears.
            if(npcData.npcGameState.isHitByPlayerOrNPC){
                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded, null,
                    npcData.npcGameState.hitAnimToBePlayed, effectiveTpf
                )
            }
            else{


                if(normalRunUpdate){
                    // Regeneration happens only at 4000 health or more, at 2 health per second of
                    // clamped time, so a 0.1 s frame adds 0.2.
                    if(npcData.npcGameState.currentHealth >= 4000f){
                        npcData.npcGameState.currentHealth += (2f * effectiveTpf)
                        healingHealthUpdateTimer -= effectiveTpf
                        // The HUD is refreshed on the healingHealthUpdateTimer schedule rather
                        // than every frame. Both scores are integer percentages truncated by
                        // toInt; for example, 4500 of 6000 gives 75.
                        if(healingHealthUpdateTimer <= 0f){
                            app.gameplayViewModel.setCurrentPlayerHealthScore(
                                score = (app.playerCharacterControl.npcData.npcGameState.currentHealth * 100f / app.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt(),
                                bossHealthScore = (npcData.npcGameState.currentHealth * 100f / npcData.npcGameState.MAX_HEALTH).toInt()
                            )
                            healingHealthUpdateTimer = healingHealthUpdateInterval
                        }

                    }

                    // Caps the regenerated health at MAX_HEALTH before the NPC moves.
                    if(npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH){
                        npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                    }

                    // Calls the base class routine, not the override below, so this class's mount
                    // handling and mounted shooting are bypassed in this mode.
                    super.bossNPCRunControlUpdateHelper(
                        tpf = effectiveTpf,
                        speedFactor = NivataKavachNPCControl.runSpeed,
                        walkAnimName = "Walk",
                        runAnimName = "Run",
                        standAnimName = "Stand",
                        shootVFXAnimName = "VFXPose",
                        LRShootAnimName = "LeftRightAttack",
                        throwAttackAnimName = "ThrowAttack",
                        shockWaveSpecialAttackAnimName = "ShockwaveAttack",
                        throwCallTimeFactor = npcData.throwTimeFactor
                    )
                }
                else{
                    // Dual-role NPC: it strolls or escapes along its own marker paths instead of
                    // running the boss routine, and no health floor is applied in this path.
                    if(npcData.canBeUsedAsBothBossAndNormal) {
                        kuberaKailashaRunControlUpdateHelper(effectiveTpf, speedFactor = NivataKavachNPCControl.runSpeed)
                    }
                    else {
                        // Uses the override below. The remaining arguments come from the defaults
                        // declared on the base method, and both the VFX and shockwave poses are
                        // given the throw animation.
                        bossNPCRunControlUpdateHelper(
                            tpf = effectiveTpf, shootVFXAnimName = "ThrowAttack",
                            shockWaveSpecialAttackAnimName = "ThrowAttack",
                        )
                        // Health floor: lower while mounted, higher while on foot
                        if (npcData.npcGameState.isMounted) {
                            // Runs after the routine above each frame. Health below the floor is
                            // raised back to it; for example, 450 while mounted becomes 600, and
                            // 2500 on foot becomes 3000.
                            if (npcData.npcGameState.currentHealth <= kuberaHealthMinToTriggerEscape) {
                                npcData.npcGameState.currentHealth = kuberaHealthMinToTriggerEscape
                            }
                        } else {

                            if (npcData.npcGameState.currentHealth <= 3000f) {
                                npcData.npcGameState.currentHealth = 3000f
                            }
                        }
                    }
                }
            }
        }
        // Holds the start-up delay at 10 once it passes that value. A frame longer than 1 s adds
        // only 1/60 s, so a stall is not counted as elapsed time.
        if (initialNPCActionDelay > 10f) {
            initialNPCActionDelay = 10f
        } else {
            if (tpf > 1f) {
                initialNPCActionDelay += 0.016666668f
            } else {
                initialNPCActionDelay += tpf
            }
        }
    }


    /**
     * Movement for the dual-role mode. It keeps currentMarkerPos and nextMarkerPos filled from
     * markersMap, asks a coroutine for the next marker when none is set, and runs the NPC between
     * the two positions once both are known.
     */
    fun kuberaKailashaRunControlUpdateHelper(
        tpf : Float, speedFactor: Float = NivataKavachNPCControl.runSpeed,
        runAnimName : String = "Run", standAnimName: String = "Stand",
        shootVFXAnimName: String = "VFXPose",
        LRShootAnimName: String = "LeftRightAttack",
        throwAttackAnimName: String = "ThrowAttack",
        shockWaveSpecialAttackAnimName: String = "ShockwaveAttack",
        throwCallTimeFactor: Float = 0.3f
    ){
        // A frame that finds isShootingInProgress set only clears it (see the else branch), so
        // movement resumes on the next frame.
        if(!npcData.npcGameState.isShootingInProgress) {
            // Positions are cached in npcGameState. A marker index missing from markersMap leaves
            // its position null, which stops movement further down.
            if (npcData.npcGameState.currentMarkerPos == null) {
                if (npcData.npcGameState.currentMarker != null) {
                    npcData.npcGameState.currentMarkerPos =
                        pathFindingMapsContainer.markersMap[npcData.npcGameState.currentMarker]
                }
            }
            if (npcData.npcGameState.nextMarkerPos == null) {
                if (npcData.npcGameState.nextMarker != null) {
                    npcData.npcGameState.nextMarkerPos =
                        pathFindingMapsContainer.markersMap[npcData.npcGameState.nextMarker]
                } else {
                    // With no next marker, a background search starts from the current marker.
                    // Nothing happens if currentMarker is null.
                    npcData.npcGameState.currentMarker?.apply {
                        val currentMarker = this
                        val currentTime = Date().time
                        val timeDiff = currentTime - _lastPathFindingTime
                        // A new search starts when none is running, or when the last one was
                        // launched more than 100 ms ago. cancelChildren asks any earlier search in
                        // the scope to stop before the new one launches.
                        if (!pathMarkerSearchInProgress || timeDiff > 100) {
                            pathMappingScope.coroutineContext.cancelChildren()
                            pathMarkerSearchInProgress = true
                            _lastPathFindingTime = Date().time
                            pathMappingScope.launch {
                                try {
                                    // Records the polygon group that holds the current marker. The
                                    // labelled run lets the first matching group end the forEach.
                                    run breaking@{
                                        polygonCheckContainer.mapOfPolygonsToNpcIndices.forEach {
                                            if (it.value.contains(currentMarker)) {
                                                npcData.npcGameState.currentPolyGroup = it.key
                                                return@breaking
                                            }
                                        }
                                    }
                                    // The NPC strolls only when polygonCheckContainer's current
                                    // group is 1 and health is at or above MAX_HEALTH; elsewhere
                                    // in this file that group is passed as the player's group.
                                    // Otherwise it takes a random escape neighbour. A null path
                                    // map or a marker with no entry yields null, so the next frame
                                    // searches again.
                                    val nextMarker: Int? = if(polygonCheckContainer.currentPolyGroup.get() == 1 && npcData.npcGameState.currentHealth >= npcData.npcGameState.MAX_HEALTH){
                                        val nextMarkers = npcData.strollPath?.get(currentMarker)
                                        nextMarkers?.random()
                                    }
                                    else {
                                        val nextMarkers = npcData.escapePath?.get(currentMarker)
                                        nextMarkers?.random()
                                    }

                                    // Writing both the marker and its position makes the next
                                    // frame move instead of searching. Clearing the flag then lets
                                    // a later search start.
                                    npcData.npcGameState.nextMarker = nextMarker
                                    npcData.npcGameState.nextMarkerPos =
                                        nextMarker?.let { pathFindingMapsContainer.markersMap[it] }
                                    pathMarkerSearchInProgress = false
                                } catch (e: CancellationException) {
                                    // On cancellation, puts the NPC back on its current marker
                                    // with no target, so the next frame starts a fresh search.
                                    npcData.npcGameState.currentMarker = currentMarker
                                    npcData.npcGameState.nextMarker = null
                                    npcData.npcGameState.nextMarkerPos = null
                                    pathMarkerSearchInProgress = false
                                }
                            }
                        }
                    }
                }
            }
            // Moves only when both ends are known; until the coroutine answers, the NPC stays
            // where it is.
            if (npcData.npcGameState.currentMarkerPos != null && npcData.npcGameState.nextMarkerPos != null) {
                npcData.runNpcBetweenMarkers(
                    appMain = appMainRefIfNeeded, currentMarkerPos = npcData.npcGameState.currentMarkerPos,
                    nextMarkerPos = npcData.npcGameState.nextMarkerPos, intendedDirection = null,
                    speedFactor = speedFactor, tpf = tpf, runAnimName = runAnimName, standAnimName = standAnimName
                )
            }
        } else {
            // Consumes the shooting flag for this frame.
            npcData.npcGameState.isShootingInProgress = false
        }
    }

    /**
     * No per-frame render work.
     */
    override fun controlRender(
        rm: RenderManager,
        vp: ViewPort,
    ) {}

    override fun clone(): Any {
        return super.clone()
    }



    /**
     * Boss routine with two modes keyed on isMounted. On foot it paths toward the aerial mount,
     * walking or running, and shoots through bossShootTypeDeciderHelper. Once mounted it flies the
     * mount along the aerial marker graph and fires from it. Marker selection runs in
     * pathMappingScope coroutines that first snapshot the traversed-marker stacks, so a cancelled
     * search can restore them.
     */
    override fun bossNPCRunControlUpdateHelper(
        tpf: Float, speedFactor: Float,
        walkAnimName: String,
        runAnimName: String, standAnimName: String, shootVFXAnimName: String,
        LRShootAnimName: String,
        throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String, throwCallTimeFactor: Float
    ) {


        // The cast is needed for the mount, stack and boss path-finding members, and it throws if
        // npcData is any other type.
        val bossNpcData = npcData as BossAndGuardNPCAbstract
        if(!bossNpcData.npcGameState.isMounted) {

            if (!bossNpcData.npcGameState.isShootingInProgress) {
                var markerSpaceBossMountMarker: Int? = null

                // The first entry of bossMarkerNearMount is taken as the ground marker beside the
                // mount. Reaching it attaches the boss and moves its marker to the first
                // launch/landing point.
                if (pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossMarkerNearMount.isNotEmpty()) {
                    markerSpaceBossMountMarker = pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossMarkerNearMount.first().toInt()
                    if (bossNpcData.npcGameState.currentMarker != null) {
                        if (markerSpaceBossMountMarker == bossNpcData.npcGameState.currentMarker!!) {
                            mountControl?.let {
                                it.mountNPCAbstract.attachNpcToMount(
                                    npcAbstract = npcData, mountControl = it
                                )
                                bossNpcData.npcGameState.currentMarker = pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountLaunchLandingPoints.first()
                            }
                            // The frame ends here once the mount marker is reached, even when
                            // mountControl is null and nothing was attached.
                            return
                        }
                    }
                }

                // Measured before any movement this frame and passed to the shoot decider below.
                val distFromPlayer =
                    bossNpcData.holderNode.localTranslation.distance(playerLocationClone)

                if (bossNpcData.npcGameState.currentMarkerPos == null) {
                    if (bossNpcData.npcGameState.currentMarker != null) {
                        bossNpcData.npcGameState.currentMarkerPos =
                            pathFindingMapsContainer.markersMap[bossNpcData.npcGameState.currentMarker]
                    }
                }
                // With no next marker, a coroutine is launched on every such frame; there is no
                // time gate or cancel here. A coroutine that finds pathMarkerSearchInProgress
                // already set skips the search and only updates the polygon group.
                if (bossNpcData.npcGameState.nextMarkerPos == null) {
                    if (bossNpcData.npcGameState.nextMarker != null) {
                        bossNpcData.npcGameState.nextMarkerPos =
                            pathFindingMapsContainer.markersMap[bossNpcData.npcGameState.nextMarker]
                    } else {
                        bossNpcData.npcGameState.currentMarker?.apply {
                            val currentMarker = this
                            pathMappingScope.launch {
                                // Copies both stacks before searching so the catch block can roll
                                // them back.
                                val path = ArrayDeque<Int>()
                                bossNpcData.stackOfTraversedPathMarkers.forEach { path.add(it.toInt()) }
                                val guardPath = ArrayDeque<Int>()
                                bossNpcData.stackOfFirstGuardTraversedMarkers.forEach { guardPath.add(it.toInt()) }
                                try {
                                    run breaking@{
                                        polygonCheckContainer.mapOfPolygonsToNpcIndices.forEach {
                                            if (it.value.contains(currentMarker)) {
                                                bossNpcData.npcGameState.currentPolyGroup = it.key
                                                return@breaking
                                            }
                                        }
                                    }

                                    if (!pathMarkerSearchInProgress) {
                                        pathMarkerSearchInProgress = true
                                        // The transform is handed to the wandering search. It is
                                        // the mount holder's transform when mounted and available,
                                        // otherwise the boss holder's, cloned so the search works
                                        // on a snapshot.
                                        val transform: Transform = if(npcData.npcGameState.isMounted){
                                            bossNpcData.mountControl?.mountNPCAbstract?.mountHolderNode?.localTransform?.clone()
                                                ?: bossNpcData.holderNode.localTransform.clone()
                                        }else{
                                            bossNpcData.holderNode.localTransform.clone()
                                        }
                                        val nextMarker: Int? =
                                            if (bossNpcData.npcGameState.currentPolyGroup == polygonCheckContainer.currentPolyGroup.get()) {
                                                bossNpcData.bossFindNextMarkerShortestPathTowardsAerialMount(
                                                    bossMarkerGroup = bossNpcData.npcGameState.currentPolyGroup,
                                                    playerCurrentGroup = polygonCheckContainer.currentPolyGroup.get(),
                                                    bossMarkersMap = pathFindingMapsContainer.markersMap,
                                                    bossPathConnectivityMap = pathFindingMapsContainer.bossPathConnectivityMap,
                                                    bossShortestPathGraphToMount =  pathFindingMapsContainer.bossShortestPathGraphToMount,
                                                    currentMarkerNumber = currentMarker

                                                )
                                            } else {
                                                // Different group: below 99% health the boss also
                                                // heads for the mount; otherwise it wanders by
                                                // weighted connectivity relative to the player. For
                                                // example, 5900 of 6000 is about 0.983, so it heads
                                                // for the mount. A MAX_HEALTH of 0 counts as full
                                                // health, so the boss wanders.
                                                val highHealthThreshold = 0.99f
                                                if((if (bossNpcData.npcGameState.MAX_HEALTH == 0f) {
                                                        1f

                                                    } else {
                                                        bossNpcData.npcGameState.currentHealth/ bossNpcData.npcGameState.MAX_HEALTH
                                                    }) <=  highHealthThreshold){
                                                    bossNpcData.bossFindNextMarkerShortestPathTowardsAerialMount(
                                                        bossMarkerGroup = bossNpcData.npcGameState.currentPolyGroup,
                                                        playerCurrentGroup = polygonCheckContainer.currentPolyGroup.get(),
                                                        bossMarkersMap = pathFindingMapsContainer.markersMap,
                                                        bossPathConnectivityMap = pathFindingMapsContainer.bossPathConnectivityMap,
                                                        bossShortestPathGraphToMount =  pathFindingMapsContainer.bossShortestPathGraphToMount,
                                                        currentMarkerNumber = currentMarker
                                                    )

                                                }
                                                else {
                                                    bossNpcData.bossFindNextPathMarker(
                                                        bossMarkersMap = pathFindingMapsContainer.markersMap,
                                                        bossPathConnectivityMap = pathFindingMapsContainer.bossPathConnectivityMap,
                                                        bossPathConnectivityWeightsMap = pathFindingMapsContainer.bossPathConnectivityWeightMap,
                                                        currentMarkerNumber = currentMarker, npcNodeTransforms = transform,
                                                        playerLocation = playerLocationClone,
                                                        intendedDirection = null

                                                    )
                                                }
                                            }

                                        bossNpcData.npcGameState.nextMarker = nextMarker
                                        bossNpcData.npcGameState.nextMarkerPos =
                                            nextMarker?.let { pathFindingMapsContainer.markersMap[it] }
                                        // Each chosen marker is pushed onto the traversed stack,
                                        // which keeps only the 10 newest entries by dropping the
                                        // oldest.
                                        nextMarker?.let {
                                            bossNpcData.stackOfTraversedPathMarkers.addLast(it)
                                        }
                                        if (bossNpcData.stackOfTraversedPathMarkers.size > 10) {
                                            bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                        }
                                        pathMarkerSearchInProgress = false
                                    }
                                } catch (e: CancellationException) {
                                    // Rolls back to the state before the search: the current
                                    // marker is kept, the target is cleared, and both stacks are
                                    // restored from the snapshots.
                                    bossNpcData.npcGameState.currentMarker = currentMarker
                                    bossNpcData.npcGameState.nextMarker = null
                                    bossNpcData.npcGameState.nextMarkerPos = null
                                    bossNpcData.stackOfTraversedPathMarkers.clear()
                                    path.forEach{
                                        bossNpcData.stackOfTraversedPathMarkers.add(it)
                                    }
                                    bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
                                    guardPath.forEach {
                                        bossNpcData.stackOfFirstGuardTraversedMarkers.add(it)
                                    }
                                    pathMarkerSearchInProgress = false
                                }
                            }
                        }
                    }
                }
                if (bossNpcData.npcGameState.currentMarkerPos != null && bossNpcData.npcGameState.nextMarkerPos != null) {
                    val f = (bossNpcData.npcGameState.currentHealth/ bossNpcData.npcGameState.MAX_HEALTH)
                    // Different group from the player and at least 80% health: the boss walks at a
                    // third of speedFactor with the walk animation; otherwise it runs at full
                    // speed. A zero MAX_HEALTH makes f infinite or NaN, the comparison false, and
                    // so walking is picked.
                    if (bossNpcData.npcGameState.currentPolyGroup != polygonCheckContainer.currentPolyGroup.get() && !(f < 0.8f)) {

                        if (!bossNpcData.npcGameState.isMounted) {
                            bossNpcData.runNpcBetweenMarkers(
                                appMain = appMainRefIfNeeded, currentMarkerPos = bossNpcData.npcGameState.currentMarkerPos,
                                nextMarkerPos = bossNpcData.npcGameState.nextMarkerPos, intendedDirection = null,
                                speedFactor = speedFactor/3f, tpf = tpf,
                                runAnimName = walkAnimName, standAnimName = standAnimName
                            )
                        }
                    }
                    else{
                        if (!bossNpcData.npcGameState.isMounted) {

                            bossNpcData.runNpcBetweenMarkers(
                                appMain = appMainRefIfNeeded, currentMarkerPos = bossNpcData.npcGameState.currentMarkerPos,
                                nextMarkerPos = bossNpcData.npcGameState.nextMarkerPos, intendedDirection = null,
                                speedFactor = speedFactor, tpf = tpf, runAnimName = runAnimName, standAnimName = standAnimName
                            )
                        }
                    }
                }
                // Runs after movement each frame. The override below passes the call to the base
                // decider only while the boss is on foot.
                bossShootTypeDeciderHelper(bossNpcData, distFromPlayer, tpf)
            } else {
                // Shooting frame: the boss does not move; it aims at the player and fires.
                appMainRefIfNeeded?.let { app ->
                    val playerLoc = playerLocationClone
                    playerLoc?.apply {
                        val npcGameState = npcData.npcGameState
                        // The aim origin is the holder's local translation on foot. When mounted
                        // it is the first child's world translation, falling back to the local
                        // translation if getChild throws.
                        var bossHolderNodeLocalTranslationOrWorldTranslation = if (!npcGameState.isMounted) {
                            bossNpcData.holderNode.localTranslation

                        } else {
                            try {
                                    bossNpcData.holderNode.getChild(0).worldTranslation
                            } catch (e: Exception) {
                                bossNpcData.holderNode.localTranslation
                            }
                        }
                        val dir = playerLoc.subtract(bossHolderNodeLocalTranslationOrWorldTranslation).normalize()

                        // No shot is fired at a dead player or during a level transition.
                        if (!app.playerCharacterControl.npcData.npcGameState.isDead && !app.levelTransitionInProgress) {
                            (npcData as NPCAbstract).shoot(
                                appMain = app, weaponType = npcData.defaultNPCWeaponType,
                                animComposer = npcData.animControl, direction = dir, tpf = tpf
                                ,  npcShootType =npcData.npcGameState.shootType,
                                 shootVFXAnimName = shootVFXAnimName,
                                 LRShootAnimName = LRShootAnimName,
                                 throwAttackAnimName = throwAttackAnimName,
                                 shockWaveSpecialAttackAnimName = shockWaveSpecialAttackAnimName,
                                shockwaveEmitter = LegendsOfRaavana.shockwaveEmitter, standAnimName = standAnimName,
                                initialThrowAlignment = initialThrowAlignment
                            )
                        }

                    }
                }
            }
        }
        else{
            val distFromPlayer =
                bossNpcData.holderNode.getChild(0).worldTranslation.distance(playerLocationClone)
            bossNpcData.mountControl?.mountNPCAbstract?.let { mountNPCAbstract ->
                if (mountNPCAbstract.mountGameState.nextMarker == null) {
                    if (mountNPCAbstract.mountGameState.currentMarker == -1 || mountNPCAbstract.mountGameState.currentMarker == null) {
                        mountNPCAbstract.mountGameState.currentMarker = (pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountLaunchLandingPoints.first())
                    }
                    mountNPCAbstract.mountGameState.currentMarker?.apply {
                        pathMappingScope.launch {
                            val path = ArrayDeque<Int>()
                            bossNpcData.stackOfTraversedPathMarkers.forEach { path.add(it.toInt()) }
                            val guardPath = ArrayDeque<Int>()
                            bossNpcData.stackOfFirstGuardTraversedMarkers.forEach { guardPath.add(it.toInt()) }
                            try {

                                run breaking@ {
                                    polygonCheckContainer.mapOfPolygonsToNpcIndices.forEach {
                                        // this@apply is the mount's current marker; the first
                                        // polygon group containing it becomes the boss's group.
                                        if (it.value.contains(this@apply)) {
                                            bossNpcData.npcGameState.currentPolyGroup = it.key
                                            return@breaking
                                        }
                                    }
                                }

                                if (!pathMarkerSearchInProgress) {
                                    pathMarkerSearchInProgress = true


                                    // The mount's next marker comes from the aerial connectivity
                                    // map. A null result leaves nextMarker null, so the next frame
                                    // searches again.
                                    val mountNextMarker = mountNPCAbstract.findMountNextPathMarker(
                                        pathConnectivityMap = pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountPathConnectivityMap,
                                        currentMarker = this@apply
                                    )
                                    mountNPCAbstract.mountGameState.nextMarker = mountNextMarker
                                    mountNextMarker?.let {  pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountsMarkersMap[it] }

                                    // Each time the mount gets a next marker, a random ground
                                    // neighbour of the last traversed marker is appended, so the
                                    // boss's ground trail keeps extending while it flies. An empty
                                    // stack or a marker without neighbours adds nothing.
                                    if(mountNextMarker != null){
                                        if(bossNpcData.stackOfTraversedPathMarkers.isNotEmpty()) {

                                            val nextMarker: Int? =  pathFindingMapsContainer.pathConnectivityMap[bossNpcData.stackOfTraversedPathMarkers.last()]?.random()
                                            if(nextMarker != null) {
                                                bossNpcData.stackOfTraversedPathMarkers.addLast(nextMarker)
                                            }
                                        }
                                    }
                                    // Same 10-entry cap as on foot.
                                    if (bossNpcData.stackOfTraversedPathMarkers.size > 10) {
                                        bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                    }



                                    pathMarkerSearchInProgress = false
                                }

                            }
                            catch (e: CancellationException){

                                // Cancellation restores only the two stacks; the mount's markers
                                // are left as they were.
                                bossNpcData.stackOfTraversedPathMarkers.clear()
                                path.forEach{
                                    bossNpcData.stackOfTraversedPathMarkers.add(it)
                                }
                                bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
                                guardPath.forEach {
                                    bossNpcData.stackOfFirstGuardTraversedMarkers.add(it)
                                }


                                pathMarkerSearchInProgress = false
                            }
                        }
                    }
                }

                // Read back through mountControl after the launch above. A marker the coroutine
                // has not yet written leaves nextMarker null, and the mount does not move this
                // frame.
                val currentMarker = bossNpcData.mountControl?.mountNPCAbstract?.mountGameState?.currentMarker
                val nextMarker = bossNpcData.mountControl?.mountNPCAbstract?.mountGameState?.nextMarker
                if(currentMarker != null && nextMarker != null) {
                    // The mount flies at its fastSpeedFactor. Both positions come from the aerial
                    // markers map and are null for indices it does not hold.
                    val mountSpeed = mountNPCAbstract.fastSpeedFactor
                    val currentMarkerPos: Vector3f? = pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountsMarkersMap[mountNPCAbstract.mountGameState.currentMarker]
                    val nextMarkerPos: Vector3f? = pathFindingMapsContainer.bossAerialMountsPathMapsContainer.bossAerialMountsMarkersMap[mountNPCAbstract.mountGameState.nextMarker]
                    bossNpcData.mountControl?.runMountBetweenMarkers(mountNPCAbstract.mountGameState.currentMarker, currentMarkerPos, mountNPCAbstract.mountGameState.nextMarker, nextMarkerPos, speedFactor = mountSpeed, tpf = tpf)
                }

                // May set the mount's isShooting at random; nothing in this class clears it.
                bossMountShootTypeDeciderHelper()
                if(mountNPCAbstract.mountGameState.isShooting){
                    appMainRefIfNeeded?.let { app ->
                        val playerLoc = playerLocationClone
                        playerLoc?.apply {
                            val npcGameState = npcData.npcGameState
                            // Same aim-origin rule as on foot, with the first child's world
                            // translation used while mounted.
                            var bossHolderNodeLocalTranslationOrWorldTranslation = if (!npcGameState.isMounted) {
                                npcData.holderNode.localTranslation

                            } else {
                                try {
                                        npcData.holderNode.getChild(0).worldTranslation
                                } catch (e: Exception) {
                                    npcData.holderNode.localTranslation
                                }
                            }
                            val dir = playerLoc.subtract(bossHolderNodeLocalTranslationOrWorldTranslation).normalize()
                            if (!app.playerCharacterControl.npcData.npcGameState.isDead && !app.levelTransitionInProgress) {
                                // Fires the FireArrow2 effect from the mount toward the player.
                                mountControl?.shootFromMountBetweenMarkers(tpf, direction = dir, VFXType.FireArrow2)
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Mounted bosses skip the base decider, so on-foot attack types are never chosen while flying.
     * The mount's shooting is decided by bossMountShootTypeDeciderHelper instead.
     */
    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {
        if(!bossNpcData.npcGameState.isMounted) {
            super.bossShootTypeDeciderHelper(bossNpcData, playerToBossDistance, tpf)
        }
    }

    /**
     * Gives each call a 1 in 25 chance (the single value 7 out of 0..24) to start the mount
     * shooting. At 60 calls per second that averages 2.4 hits per second, which change anything
     * only while isShooting is false.
     */
    fun bossMountShootTypeDeciderHelper(
    ) {
        val randomIntForShootTypeDecide = (0..24).random()

        if (randomIntForShootTypeDecide == 7) {
            mountControl?.mountNPCAbstract?.apply {
                if (!this.mountGameState.isShooting) {
                    this.mountGameState.isShooting = true

                }
            }
        }
    }

}
