/*
 * Drives an NPC every frame in a jMonkeyEngine scene. It waits out a start delay, then either
 * reacts to a hit, moves the NPC along path markers, or fires an attack at the player. Movement
 * goes from marker to marker: the current and next marker numbers live in the NPC's game state,
 * their positions come from the shared markers map, and a missing next marker is found by a
 * coroutine on Dispatchers.Default while the frame loop carries on. The boss helper appends each
 * chosen marker to a stack on the shared boss data; the first guard consumes that stack and
 * appends to a second stack, which the other guards consume. A random roll sets a shoot type and
 * the shooting flag, and while that flag is set the NPC stops moving and searching and only calls
 * shoot towards the player.
 */
package com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract.BossAndGuardEnum
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract.PathFindingMapsContainer
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract.PolygonCheckContainer
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

import java.util.Date
import java.util.concurrent.CancellationException

import kotlin.collections.ArrayDeque
import kotlin.random.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Holds the per-NPC state that the three movement helpers share: the search flag, the last search
 * time, the start delay and the player position that the search and shoot calls read. Subclasses
 * supply npcData and may override the containers, the player position and the helpers. The weapon,
 * material, render and physics arguments are only handed to npcData when the control is attached.
 */
abstract class NpcControlAbstract(
    _pathFindingMapsContainer: PathFindingMapsContainer,
    _polygonCheckContainer: PolygonCheckContainer,
    protected val renderManager: RenderManager?,
    protected val bulletAppState: BulletAppState,
    protected val currWeaponType: WeaponType?=null,
    protected val currWeaponNode: Node?,
    protected val currWeaponBone: String?,
    protected val materialMap: Map<VFXType, Material>,
) : AbstractControl() {
    /**
     * Supplied by each subclass. Every helper reads and writes the NPC's progress through its
     * npcGameState, so the control itself keeps no marker numbers.
     */
    abstract val npcData: NPCAbstract
    /**
     * Stays null until setAppMainRef is called, and every shooting branch is skipped while it is
     * null. cleanNpcControl sets it back to null, so a later setAppMainRef call takes effect
     * again.
     */
    var appMainRefIfNeeded: LegendsOfRaavana? = null
        protected set
    /**
     * Wall-clock milliseconds from Date().time at the last search launch in
     * npcRunControlUpdateHelper. Only that helper reads it, and it uses it to allow a new search
     * once more than 100 ms have passed.
     */
    var _lastPathFindingTime: Long = 0L
    /**
     * Keeps marker searches from overlapping. It is set on the update thread and cleared from
     * coroutines on Dispatchers.Default, with no lock around it. resetNPCPosOnResume and
     * cleanNpcControl also clear it.
     */
    var pathMarkerSearchInProgress: Boolean = false
    /**
     * Boss data that this control's guard follows. While it is null, controlUpdate does nothing
     * for a boss or guard type NPC except advance the start delay.
     */
    var bossNpcDataIfNeeded: BossAndGuardNPCAbstract? = null
    /**
     * GUARD1 makes npcGuardRunControlUpdateHelper follow the boss's traversed-marker stack. Any
     * other value, including null, makes it follow the first guard's stack.
     */
    var guardNumber: BossAndGuardEnum? = null
    /**
     * Seconds of updates used as a start delay. controlUpdate lets the NPC act only once this
     * reaches 4, and afterwards keeps it pinned near 10 so it cannot grow without bound.
     */
    var initialNPCActionDelay = 0f
    var mountControl: MountControlAbstract? = null
    /**
     * Copy of the player's position. It is the target passed to the path searches and the point
     * shots are aimed at, and the shooting branches do nothing while it is null.
     */
    open var playerLocationClone: Vector3f? = null
    open var healingHealthUpdateTimer = 0.5f
    open val healingHealthUpdateInterval = 0.5f
    /**
     * Passed unchanged to every shoot call; it stays null unless a subclass overrides it.
     */
    open val initialThrowAlignment:Quaternion? = null
    var canBeUsedAsBothBossAndNormal = false
    /**
     * These are open vals so subclasses can swap the marker maps or polygon data that all three
     * helpers and resetNPCPosOnResume read.
     */
    open val pathFindingMapsContainer = _pathFindingMapsContainer
    open val polygonCheckContainer = _polygonCheckContainer
    // failures of path searches are ignored
    val pathMappingScope = CoroutineScope(Dispatchers.Default + SupervisorJob() +
            CoroutineExceptionHandler { _, _ -> })

    /**
     * Runs once per frame, and only one branch acts: a pending hit comes first, then the guard
     * helper for boss or guard types, then the ordinary helper. The delay is updated after the
     * branch, so the NPC first acts on the frame after the delay has reached 4.
     */
    override fun controlUpdate(tpf: Float) {
        // Dead NPCs, and NPCs inside the first 4 seconds, skip all behaviour, but the delay below
        // still advances.
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {
            // Clamps long frames to 0.1 s, so a 0.25 s frame advances movement and attacks by only
            // 0.1 s. The hit reaction below still gets the raw tpf.
            val effectiveTpfNpc = if (tpf > 0.1f) { 0.1f } else { tpf }
        if (npcData.npcGameState.isHitByPlayerOrNPC) {
            // Hit handling replaces movement and attacks on every frame that the hit flag stays
            // set.
            npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRefIfNeeded, null, npcData.npcGameState.hitAnimToBePlayed, tpf)
        }else if (npcData.npcGameState.isBossOrGuardType != BossAndGuardEnum.NONE) {

            // The guard helper runs only once bossNpcDataIfNeeded has been set. The throw timing
            // comes from the NPC data.
            bossNpcDataIfNeeded?.let {
                npcGuardRunControlUpdateHelper(
                    effectiveTpfNpc, it,
                    throwCallTimeFactor = npcData.throwTimeFactor
                )
            }
        }else{
            // Ordinary NPCs pass ThrowAttack as the animation name for every attack kind. Run,
            // stand, speed and the other arguments keep the helper's defaults.
            npcRunControlUpdateHelper(effectiveTpfNpc,
                shootVFXAnimName = "ThrowAttack",
                LRShootAnimName = "ThrowAttack",
                throwAttackAnimName = "ThrowAttack",
                shockWaveSpecialAttackAnimName = "ThrowAttack",
                throwCallTimeFactor = npcData.throwTimeFactor
            )
        }
        }

        // Once the delay is above 10 it is reset to 10 and then grows by one frame again, so it
        // stays between 10 and about 10 plus one frame. At 60 fps it first reaches 4 after about
        // 240 frames.
        if(initialNPCActionDelay > 10f){
            initialNPCActionDelay = 10f
        }else{
            // A frame longer than 1 s counts as only 1/60 s, so a single long pause cannot end the
            // start delay at once.
            if(tpf > 1f){
                //set to 60 fps
                initialNPCActionDelay += (1 / 60f)
            }else {
                //for other fps
                initialNPCActionDelay += tpf
            }
        }

    }


    /**
     * Per-frame logic for ordinary NPCs. While no attack is in progress, it fills in missing
     * marker positions, starts a background search when the next marker is unknown, moves between
     * the two markers once both positions are known, and rolls for a new attack. While an attack
     * is in progress it only aims at the player and calls shoot. A search result lands in the game
     * state and is picked up on a later frame, so movement waits until then.
     */
    open fun npcRunControlUpdateHelper(tpf: Float,
                                                         speedFactor: Float = NivataKavachNPCControl.runSpeed,
                                       runAnimName: String = "Run",
                                       standAnimName: String = "Stand",
                                       shootVFXAnimName: String = "VFXPose",
                                       LRShootAnimName: String = "LeftRightAttack",
                                       throwAttackAnimName: String = "ThrowAttack",
                                       shockWaveSpecialAttackAnimName: String = "ShockwaveAttack",
                                       throwCallTimeFactor: Float = 0.3f){

        if (!npcData.npcGameState.isShootingInProgress) {

            // Marker positions are cached in the game state. A marker number missing from
            // markersMap leaves the position null, and then the NPC does not move.
            if (npcData.npcGameState.currentMarkerPos == null && npcData.npcGameState.currentMarker != null) {
                npcData.npcGameState.currentMarkerPos =
                    pathFindingMapsContainer.markersMap[npcData.npcGameState.currentMarker]
            }

            // A known next marker only needs its position looked up. A search runs only when
            // neither the next marker nor its position is set.
            if (npcData.npcGameState.nextMarkerPos == null) {
                if (npcData.npcGameState.nextMarker != null) {
                    npcData.npcGameState.nextMarkerPos =
                        pathFindingMapsContainer.markersMap[npcData.npcGameState.nextMarker]
                } else {
                    //search for the next marker in the background
                    npcData.npcGameState.currentMarker?.toInt()?.let {markerNumberCurrent ->
                        val currentTime = Date().time
                        val timeDiff = currentTime - _lastPathFindingTime
                        // A new search starts when none is running, or when the last one was
                        // launched more than 100 ms ago. An exception other than cancellation is
                        // swallowed by the scope's handler and leaves the flag set, so this 100 ms
                        // window is then what lets searching resume.
                        if (!pathMarkerSearchInProgress || timeDiff > 100L) {
                            // Cancels every earlier search job of this control before launching
                            // the new one.
                            pathMappingScope.coroutineContext.cancelChildren()
                            pathMarkerSearchInProgress = true
                            // The timestamp is taken again after the cancel, and the 100 ms window
                            // counts from here.
                            _lastPathFindingTime = Date().time
                            pathMappingScope.launch {
                                try {
                                    // Finds the polygon group whose NPC marker list contains the
                                    // current marker; the first match wins. If none matches, the
                                    // previous group is kept.
                                    for ((key, value) in polygonCheckContainer.mapOfPolygonsToNpcIndices) {
                                        if (markerNumberCurrent in value) {
                                            npcData.npcGameState.currentPolyGroup = key
                                            break
                                        }
                                    }

                                    // When the NPC's group differs from the group held in
                                    // polygonCheckContainer.currentPolyGroup, the cross-group
                                    // search is used. Within the same group, the search works from
                                    // the connectivity map, a copy of the NPC's current transform
                                    // and the player position.
                                    val nextMarker = if (npcData.npcGameState.currentPolyGroup != polygonCheckContainer.currentPolyGroup.get()) {
                                        npcData.findNextPathMarkerIfGroupsDifferent(
                                            npcData.npcGameState.currentPolyGroup,
                                            polygonCheckContainer.currentPolyGroup.get(),
                                            pathFindingMapsContainer,
                                            polygonCheckContainer,
                                            markerNumberCurrent,
                                            playerLocationClone
                                        )
                                    } else {
                                        npcData.findNextPathMarker(
                                            pathFindingMapsContainer.markersMap,
                                            pathFindingMapsContainer.pathConnectivityMap,
                                            markerNumberCurrent,
                                            npcData.holderNode.localTransform.clone(),
                                            playerLocationClone,
                                            null
                                        )
                                    }
                                    // A null result leaves both next fields null, so a later frame
                                    // starts another search.
                                    npcData.npcGameState.nextMarker = nextMarker
                                    npcData.npcGameState.nextMarkerPos = nextMarker?.let {
                                        pathFindingMapsContainer.markersMap[it]
                                    }
                                    // The flag is cleared here only on success; the catch below
                                    // covers cancellation.
                                    pathMarkerSearchInProgress = false

                                }catch (e: CancellationException) {
                                    // On cancellation, the marker the search started from is
                                    // restored and the next marker is cleared, so a following
                                    // frame searches again from the same place.
                                    npcData.npcGameState.currentMarker = markerNumberCurrent
                                    npcData.npcGameState.nextMarker = null
                                    npcData.npcGameState.nextMarkerPos = null
                                    pathMarkerSearchInProgress = false
                                }
                            }
                        }

                    }
                }
            }

            // These are read into locals so the null check and the call use the same values while
            // a background search may be writing the fields.
            val markerPosCurrent = npcData.npcGameState.currentMarkerPos
            val markerPosNext = npcData.npcGameState.nextMarkerPos

            if (markerPosCurrent != null && markerPosNext != null){
                npcData.runNpcBetweenMarkers(appMainRefIfNeeded,
                    markerPosCurrent,
                    markerPosNext,
                    null,
                    speedFactor = speedFactor,
                    tpf = tpf, runAnimName = runAnimName,
                    standAnimName = standAnimName)
            }

            // The attack roll happens only on frames with no attack in progress. A successful roll
            // sets the shooting flag, which sends later frames to the shooting branch.
            simpleNPCShootTypeDeciderHelper(npcData, tpf)

        }else {

            // While an attack is in progress the NPC neither moves nor searches. It only aims and
            // shoots, and only when the app reference and the player position are both set.
            if (appMainRefIfNeeded != null && playerLocationClone != null) {
                // playerLocationClone is a mutable open property, so it is copied into a local to
                // get a non-null value for the vector math.
                val playerClone = playerLocationClone ?: return
                // This is the normalised direction from the NPC to the player. Unmounted, it
                // starts from the holder node's local translation. Mounted, it starts from the
                // first child's world translation, falling back to the holder's local translation
                // if fetching that child throws.
                val vecToPlayer = if (!npcData.npcGameState.isMounted) {

                    playerClone.subtract(
                        npcData.holderNode.localTranslation
                    ).normalize()
                } else {
                    val mounClone = try{
                        npcData.holderNode.getChild(0).worldTranslation
                    }catch (ex: Exception){
                        npcData.holderNode.localTranslation
                    }
                    playerClone.subtract(
                        mounClone
                    ).normalize()
                }

                // No shot is fired at a dead player or during a level transition, and the shooting
                // flag is left as it is.
                if (!appMainRefIfNeeded!!.playerCharacterControl.npcData.npcGameState.isDead &&
                    !appMainRefIfNeeded!!.levelTransitionInProgress) {
                    // Uses the NPC data's default weapon type rather than currWeaponType, together
                    // with the shoot type the decider chose.
                    npcData.shoot(
                        appMain = appMainRefIfNeeded!!,
                        weaponType = npcData.defaultNPCWeaponType,
                        animComposer = npcData.animControl,
                        direction = vecToPlayer,
                        tpf = tpf, npcData.npcGameState.shootType,
                        shootVFXAnimName = shootVFXAnimName,
                        LRShootAnimName, throwAttackAnimName = throwAttackAnimName,
                        shockWaveSpecialAttackAnimName = shockWaveSpecialAttackAnimName,
                        standAnimName = standAnimName,
                        initialThrowAlignment = initialThrowAlignment,

                        throwCallTimeFactor = throwCallTimeFactor
                    )
                }
            }
        }
    }

    /**
     * Per-frame logic for a guard that follows a recorded trail instead of searching the marker
     * graph. GUARD1 takes its next marker from the boss's traversed-marker stack and appends each
     * one it takes to the first-guard stack. The other guards take theirs from that first-guard
     * stack. Mounted or on-foot movement and shooting otherwise work as in
     * npcRunControlUpdateHelper.
     */
    open fun npcGuardRunControlUpdateHelper(tpf: Float,
                                            bossNpcData: BossAndGuardNPCAbstract,
                                            speedFactor: Float = NivataKavachNPCControl.runSpeed,
                                       runAnimName: String = "Run",
                                       standAnimName: String = "Stand",
                                       shootVFXAnimName: String = "VFXPose",
                                       LRShootAnimName: String = "LeftRightAttack",
                                       throwAttackAnimName: String = "ThrowAttack",
                                       shockWaveSpecialAttackAnimName: String = "ShockwaveAttack",
                                       throwCallTimeFactor: Float = 0.3f){

        if (!npcData.npcGameState.isShootingInProgress) {

            if (npcData.npcGameState.currentMarkerPos == null && npcData.npcGameState.currentMarker != null) {
                npcData.npcGameState.currentMarkerPos =
                    pathFindingMapsContainer.markersMap[npcData.npcGameState.currentMarker]
            }

            // Unlike the ordinary helper there is no 100 ms retry. A new search starts only when
            // the flag is clear, and the finally block below always clears it.
            if (npcData.npcGameState.nextMarkerPos == null) {
                if (npcData.npcGameState.nextMarker != null) {
                    npcData.npcGameState.nextMarkerPos =
                        pathFindingMapsContainer.markersMap[npcData.npcGameState.nextMarker]
                } else if (!pathMarkerSearchInProgress) {
                    //coroutine launch here
                    pathMarkerSearchInProgress = true
                    // Runs under the lock of the shared boss data, because the boss helper's jobs
                    // and every guard's job change the same two stacks.
                    pathMappingScope.launch {
                        synchronized(bossNpcData) {
                        // Both stacks are copied before any change, so a cancelled job can put
                        // them back exactly as they were.
                        val prevStackPos = ArrayDeque<Int>()
                        // The marker the search started from, which is restored if the job is
                        // cancelled.
                        val markerNumberCurrent = npcData.npcGameState.currentMarker
                        val stackPosBoss = ArrayDeque<Int>()
                        bossNpcData.stackOfTraversedPathMarkers.forEach {
                            stackPosBoss.add(it)
                        }
                        bossNpcData.stackOfFirstGuardTraversedMarkers.forEach { prevStackPos.add(it) }
                        try {

                            run {
                                val markerNumberNow = npcData.npcGameState.currentMarker
                                if (markerNumberNow != null) {
                                    //stack where first guard travels later where second guard follows

                                    val nextMarker = if (guardNumber == BossAndGuardEnum.GUARD1) {
                                        // Worked example for GUARD1: boss stack [5, 8, 9, 12] with
                                        // current marker 9 gives index 2. Markers 5 and 8 are
                                        // dropped, leaving [9, 12]. Then 12 becomes the next
                                        // marker, 9 is removed, and 12 is appended to the
                                        // first-guard stack.
                                        val indexVal = bossNpcData.stackOfTraversedPathMarkers.indexOf(markerNumberNow)
                                        // GUARD1 moves only when the boss stack holds at least 3
                                        // markers, which keeps it behind the boss. With fewer, or
                                        // when its current marker is not on the stack (index -1),
                                        // the result is null and the search repeats on a later
                                        // frame.
                                        if (bossNpcData.stackOfTraversedPathMarkers.size >= 3) {
                                            // When the current marker is at the front, the second
                                            // entry is the next marker and the front entry is
                                            // consumed.
                                            if (indexVal == 0) {
                                                //remove this marker from list and return next marker
                                                val nextMarker =
                                                    bossNpcData.stackOfTraversedPathMarkers[1]
                                                bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                                // Every marker GUARD1 heads for is recorded here for
                                                // the guards that follow it.
                                                bossNpcData.stackOfFirstGuardTraversedMarkers.addLast(
                                                    nextMarker
                                                )
                                                nextMarker
                                            } else if (indexVal > 0 && indexVal >= 0 && indexVal < bossNpcData.stackOfTraversedPathMarkers.size) {
                                                //drop all markers before the current one
                                                for (i in 0..<indexVal) {
                                                    bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                                }
                                                // After the older markers are dropped, the current
                                                // one sits at index 0, so a next marker exists only
                                                // if at least one entry follows it.
                                                if (bossNpcData.stackOfTraversedPathMarkers.size >= 2) {

                                                    val nextMarker =
                                                        bossNpcData.stackOfTraversedPathMarkers[1] //as index 0 contains the current marker
                                                    bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                                    bossNpcData.stackOfFirstGuardTraversedMarkers.addLast(
                                                        nextMarker
                                                    )
                                                    nextMarker
                                                } else {
                                                    null
                                                }
                                            } else {
                                                null
                                            }
                                        } else {
                                            null
                                        }
                                    } else {
                                        // Guards other than GUARD1 read the first-guard stack and
                                        // consume it without recording anything, so they trail
                                        // GUARD1.
                                        val indexValGuard1 = bossNpcData.stackOfFirstGuardTraversedMarkers.indexOf(markerNumberNow)

                                        // Needs at least 3 entries. Example: stack [3, 6, 7] with
                                        // current marker 3 returns 6 and leaves [6, 7].
                                        if (bossNpcData.stackOfFirstGuardTraversedMarkers.size > 2) {
                                            if (indexValGuard1 == 0) {
                                                //remove this marker from list and return next marker
                                                val nextMarker =
                                                    bossNpcData.stackOfFirstGuardTraversedMarkers[1]
                                                bossNpcData.stackOfFirstGuardTraversedMarkers.removeFirst()
                                                nextMarker
                                            } else if (indexValGuard1 > 0  && indexValGuard1 >= 0 && indexValGuard1 < bossNpcData.stackOfFirstGuardTraversedMarkers.size)  {
                                                // Drops every marker before the current one.
                                                for (i in 0..<indexValGuard1) {
                                                    bossNpcData.stackOfFirstGuardTraversedMarkers.removeFirst()
                                                }
                                                if (bossNpcData.stackOfFirstGuardTraversedMarkers.size >= 2) {
                                                    val nextMarker =
                                                        bossNpcData.stackOfFirstGuardTraversedMarkers[1]
                                                    bossNpcData.stackOfFirstGuardTraversedMarkers.removeFirst()
                                                    nextMarker
                                                } else {
                                                    null
                                                }

                                            } else {
                                                null
                                            }

                                        } else {
                                            null
                                        }

                                    }

                                    // Written even when null, so an empty or short stack leaves
                                    // the guard in place until a later search finds a marker.
                                    npcData.npcGameState.nextMarker = nextMarker

                                    npcData.npcGameState.nextMarkerPos =
                                        nextMarker?.let {
                                            pathFindingMapsContainer.markersMap[nextMarker]
                                        }
                                }
                            }
                        } catch (e: CancellationException) {
                            // On cancellation, the start marker is restored, the next marker is
                            // cleared, and both shared stacks are replaced by the copies taken at
                            // the start. This undoes any removal or append the job made.
                            npcData.npcGameState.currentMarker = markerNumberCurrent
                            npcData.npcGameState.nextMarker = null
                            npcData.npcGameState.nextMarkerPos = null

                            //restore the stacks
                            bossNpcData.stackOfTraversedPathMarkers.clear()
                            stackPosBoss.forEach { bossNpcData.stackOfTraversedPathMarkers.add(it) }
                            bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
                            prevStackPos.forEach { bossNpcData.stackOfFirstGuardTraversedMarkers.add(it) }
                        } finally {
                            // The flag is set before this job is launched, and the job clears it
                            // when it finishes, fails or is cancelled.
                            pathMarkerSearchInProgress = false
                        }
                        }
                    }
                }
            }

            val markerPosCurrent = npcData.npcGameState.currentMarkerPos
            val markerPosNext = npcData.npcGameState.nextMarkerPos

            if (markerPosCurrent != null && markerPosNext != null){
                if (npcData.npcGameState.isMounted) {
                    // A mounted guard moves through its mount control at the mount's fast speed
                    // factor, or at speedFactor when there is no mount data.
                    val speed = npcData.mountControl?.mountNPCAbstract?.fastSpeedFactor ?: speedFactor
                    npcData.mountControl?.runMountBetweenMarkers(
                        npcData.npcGameState.currentMarker,
                        markerPosCurrent,
                        npcData.npcGameState.nextMarker,
                        markerPosNext,
                        speedFactor = speed,
                        tpf
                    )
                } else {
                    npcData.runNpcBetweenMarkers(
                        appMainRefIfNeeded, markerPosCurrent,
                        markerPosNext,
                        null,
                        speedFactor = speedFactor,
                        tpf = tpf, runAnimName = runAnimName,
                        standAnimName = standAnimName
                    )
                }
            }
            // Random attack roll with a 1 in 13 chance per frame (values 0 to 12), and it only
            // ever picks NPCTHROW. At 60 fps, while no throw has been called, a throw starts on
            // average every 13 frames, about 0.22 s.
            val randNum = (0..12).random()
            if (randNum == 7 && !npcData.npcThrowHasBeenCalled) {
                npcData.npcGameState.shootType = ShootType.NPCTHROW
                npcData.npcGameState.isShootingInProgress = true
            }

        }else {
            // Aims and fires the same way as the shooting branch of npcRunControlUpdateHelper.
            if (appMainRefIfNeeded != null && playerLocationClone != null) {
                val playerClone = playerLocationClone ?: return
                val vecToPlayer = if (!npcData.npcGameState.isMounted) {

                    playerClone.subtract(
                        npcData.holderNode.localTranslation
                    ).normalize()
                } else {
                    val mounClone = try{
                        npcData.holderNode.getChild(0).worldTranslation
                    }catch (ex: Exception){
                        npcData.holderNode.localTranslation
                    }
                    playerClone.subtract(
                        mounClone
                    ).normalize()
                }


                if (!appMainRefIfNeeded!!.playerCharacterControl.npcData.npcGameState.isDead &&
                    !appMainRefIfNeeded!!.levelTransitionInProgress) {
                    npcData.shoot(
                        appMain = appMainRefIfNeeded!!,
                        weaponType = npcData.defaultNPCWeaponType,
                        animComposer = npcData.animControl,
                        direction = vecToPlayer,
                        tpf = tpf, npcData.npcGameState.shootType,
                        shootVFXAnimName = shootVFXAnimName,
                        LRShootAnimName, throwAttackAnimName = throwAttackAnimName,
                        shockWaveSpecialAttackAnimName = shockWaveSpecialAttackAnimName,
                        standAnimName = standAnimName,
                        initialThrowAlignment = initialThrowAlignment,
                        throwCallTimeFactor = throwCallTimeFactor
                    )
                }
            }
        }
    }

    /**
     * Puts a living, in-scene NPC back on a marker after a resume. It warps to the current
     * marker's position, or to initialMarkerAtStart when no current marker is set. It then clears
     * the next marker, the run progress and the direction, so the next frame starts a fresh
     * search. Dead or out-of-scene NPCs are left untouched.
     */
    open fun resetNPCPosOnResume(){
        if (!npcData.npcGameState.isDead && !npcData.npcGameState.isOutsideScene) {
            if (npcData.npcGameState.currentMarker != null) {
                npcData.npcGameState.currentMarker?.let {
                    npcData.npcGameState.currentMarkerPos = pathFindingMapsContainer.markersMap[it]
                    npcData.walkControl.warp(npcData.npcGameState.currentMarkerPos)
                }
            }else if(npcData.npcGameState.initialMarkerAtStart != null){
                //i.e curr marker is null so teleport to the initial on rejoin marker
                npcData.npcGameState.currentMarkerPos = pathFindingMapsContainer.markersMap[npcData.npcGameState.initialMarkerAtStart]
                npcData.walkControl.warp(npcData.npcGameState.currentMarkerPos)
            }

            //reset other params also
            npcData.npcGameState.nextMarker = null
            // Clearing the next position along with the next marker makes the following frame
            // start a new search.
            npcData.npcGameState.nextMarkerPos = null
            npcData.npcGameState.runTimeSinceLastMarker = 0f
            npcData.npcGameState.accumulatedRunLengthSinceLastMarker = 0f
            npcData.npcGameState.currentDir = null
            npcData.npcGameState.currentPathLength = -1f
            //set the polygon group that contains the current marker
            for ((key, value) in polygonCheckContainer.mapOfPolygonsToNpcIndices) {
                // Recomputes the polygon group from the current marker; the first group that lists
                // it wins.
                if (npcData.npcGameState.currentMarker in value) {
                    npcData.npcGameState.currentPolyGroup = key
                    break
                }
            }
            // Clears the search flag so the next frame may launch a search. A job that is still
            // running is not cancelled here.
            pathMarkerSearchInProgress = false
        }
    }


    /**
     * Per-frame logic for a boss; controlUpdate itself does not call it. It does anything only
     * when npcData is a BossAndGuardNPCAbstract. Its searches choose between chasing the player,
     * searching within the groups and heading for a mount, and each marker picked is appended to
     * the stack that GUARD1 follows. On foot, the boss walks at a third of the speed when the
     * player is out of shockwave range in another polygon group, and runs otherwise.
     */
    open fun bossNPCRunControlUpdateHelper(tpf: Float,
                                            speedFactor: Float = NivataKavachNPCControl.runSpeed,
                                           walkAnimName: String = "Walk",
                                       runAnimName: String = "Run",
                                       standAnimName: String = "Stand",
                                       shootVFXAnimName: String = "VFXPose",
                                       LRShootAnimName: String = "LeftRightAttack",
                                       throwAttackAnimName: String = "ThrowAttack",
                                       shockWaveSpecialAttackAnimName: String = "ShockwaveAttack",
                                       throwCallTimeFactor: Float = 0.3f){
        val bossNpcData = npcData as? BossAndGuardNPCAbstract ?: return
        if (!bossNpcData.npcGameState.isShootingInProgress) {
            // The distance from the boss to the player is taken once per frame. It is compared
            // with the shockwave radius in the search, in the walk-or-run choice, and in the
            // attack roll.
            val distanceToPlayer = bossNpcData.holderNode.localTranslation.distance(playerLocationClone)

            if (bossNpcData.npcGameState.currentMarkerPos == null && bossNpcData.npcGameState.currentMarker != null) {
                bossNpcData.npcGameState.currentMarkerPos =
                    pathFindingMapsContainer.markersMap[bossNpcData.npcGameState.currentMarker]
            }

            if (bossNpcData.npcGameState.nextMarkerPos == null) {
                if (bossNpcData.npcGameState.nextMarker != null) {
                    bossNpcData.npcGameState.nextMarkerPos =
                        pathFindingMapsContainer.markersMap[bossNpcData.npcGameState.nextMarker]
                } else {
                    //search for the next marker in the background
                    bossNpcData.npcGameState.currentMarker?.toInt()?.let {markerNumberCurrent ->
                        //coroutine launch here
                        pathMappingScope.launch {
                            // A job is launched on every frame that lacks a next marker. The
                            // in-progress flag is checked only inside the job, so extra jobs just
                            // update the polygon group and end without searching. These stack
                            // copies, taken under the boss lock, let a cancelled job restore the
                            // stacks.
                            val stackPosPrevBossNPC = ArrayDeque<Int>()
                            val stackPosPrevGuard1 = ArrayDeque<Int>()
                            synchronized(bossNpcData) {
                            bossNpcData.stackOfTraversedPathMarkers.forEach { stackPosPrevBossNPC.add(it) }
                            bossNpcData.stackOfFirstGuardTraversedMarkers.forEach { stackPosPrevGuard1.add(it) }
                            }

                            try {
                                // The first polygon group that lists the current marker becomes
                                // the boss's group.
                                for ((key, value) in polygonCheckContainer.mapOfPolygonsToNpcIndices) {
                                    if (markerNumberCurrent in value) {
                                        bossNpcData.npcGameState.currentPolyGroup = key
                                        break
                                    }
                                }

                                // Only a job that finds the flag clear runs the search, and the
                                // inner finally clears the flag however the search ends.
                                if(!pathMarkerSearchInProgress) {
                                    pathMarkerSearchInProgress = true
                                    try {

                                    // With a HORSE or AIRAAVAT mount, a mounted boss searches from
                                    // the mount holder node's transform rather than its own. It
                                    // falls back to its own transform when the mount data is
                                    // missing.
                                    val mountAerialFlag = npcData.mountControl?.mountNPCAbstract?.mountType in listOf(MountNPCAbstract.MountType.HORSE, MountNPCAbstract.MountType.AIRAAVAT)

                                     val transformToUse = if(npcData.npcGameState.isMounted && mountAerialFlag){
                                        bossNpcData.mountControl?.mountNPCAbstract?.mountHolderNode?.localTransform?.clone() ?: bossNpcData.holderNode.localTransform.clone()
                                    }else {
                                        bossNpcData.holderNode.localTransform.clone()
                                    }

                                    // Marks a PUSHPAKA or SURYACHARIOT mount. This flag depends
                                    // only on the mount type, not on whether the boss is mounted.
                                    val mountToMountAerialFlag = bossNpcData.mountControl?.mountNPCAbstract?.mountType in listOf(MountNPCAbstract.MountType.PUSHPAKA, MountNPCAbstract.MountType.SURYACHARIOT)
                                    // There are three cases. In another polygon group and out of
                                    // shockwave range, the boss chases the player, or heads for
                                    // the mount once its health fraction is below 0.8. Otherwise,
                                    // with such a mount it heads for the mount. In the remaining
                                    // case it uses the same-group search.
                                    val nextMarker = if (bossNpcData.npcGameState.currentPolyGroup != polygonCheckContainer.currentPolyGroup.get() &&
                                        !(distanceToPlayer <= bossNpcData.bossShockwaveBlastRadius)
                                    ) {
                                        // Health fraction, with a zero MAX_HEALTH treated as full
                                        // health so no division by zero happens. Example: 70 of
                                        // 100 gives 0.7, which is below 0.8, so a boss with a
                                        // PUSHPAKA or SURYACHARIOT mount heads for it.
                                        val remainingHealthProgress = if(bossNpcData.npcGameState.MAX_HEALTH == 0f){
                                            1f
                                        }else{
                                            bossNpcData.npcGameState.currentHealth / bossNpcData.npcGameState.MAX_HEALTH
                                        }
                                        if(mountToMountAerialFlag && remainingHealthProgress < 0.8){
                                            bossNpcData.bossFindNextMarkerShortestPathTowardsAerialMount(
                                                bossNpcData.npcGameState.currentPolyGroup,
                                                polygonCheckContainer.currentPolyGroup.get(),
                                                pathFindingMapsContainer.markersMap,
                                                pathFindingMapsContainer.bossPathConnectivityMap,
                                                pathFindingMapsContainer.bossShortestPathGraphToMount,
                                                markerNumberCurrent,
                                            )
                                        }else {
                                            bossNpcData.bossFindNextPathMarker(
                                                bossMarkersMap = pathFindingMapsContainer.markersMap,
                                                bossPathConnectivityMap = pathFindingMapsContainer.bossPathConnectivityMap,
                                                bossPathConnectivityWeightsMap = pathFindingMapsContainer.bossPathConnectivityWeightMap,
                                                currentMarkerNumber = markerNumberCurrent,
                                                npcNodeTransforms = transformToUse,
                                                playerLocationClone,
                                                null
                                            )
                                        }
                                    }else if(mountToMountAerialFlag){
                                        bossNpcData.bossFindNextMarkerShortestPathTowardsAerialMount(
                                            bossNpcData.npcGameState.currentPolyGroup,
                                            polygonCheckContainer.currentPolyGroup.get(),
                                            pathFindingMapsContainer.markersMap,
                                            pathFindingMapsContainer.bossPathConnectivityMap,
                                            pathFindingMapsContainer.bossShortestPathGraphToMount,
                                            markerNumberCurrent,
                                        )
                                    } else {
                                        bossNpcData.bossFindNextPathMarkerIfGroupsSame(
                                            bossNpcData.npcGameState.currentPolyGroup,
                                            polygonCheckContainer.currentPolyGroup.get(),
                                            pathFindingMapsContainer.markersMap, pathFindingMapsContainer.bossPathConnectivityMap,
                                            pathFindingMapsContainer.bossPathConnectivityWeightMap,
                                            transformToUse, markerNumberCurrent,
                                            playerLocationClone,
                                            null
                                        )
                                    }
                                    // Results are written even when null, which leaves the boss in
                                    // place until a later job finds a marker.
                                    bossNpcData.npcGameState.nextMarker = nextMarker

                                    bossNpcData.npcGameState.nextMarkerPos = nextMarker?.let {
                                        pathFindingMapsContainer.markersMap[nextMarker]
                                    }

                                    // Each chosen marker is appended to the trail that GUARD1
                                    // follows. The trail keeps at most 10 entries, so adding an
                                    // 11th drops the oldest.
                                    synchronized(bossNpcData) {
                                    nextMarker?.let { bossNpcData.stackOfTraversedPathMarkers.addLast(it) }

                                    if (bossNpcData.stackOfTraversedPathMarkers.size > 10){
                                        bossNpcData.stackOfTraversedPathMarkers.removeFirst()
                                    }
                                    }
                                    } finally {
                                    pathMarkerSearchInProgress = false
                                    }

                                }
                            }catch (e: CancellationException) {
                                // On cancellation, the start marker is restored, the next marker
                                // is cleared, and both stacks are put back from the copies, so the
                                // guards do not follow markers from an abandoned search.
                                bossNpcData.npcGameState.currentMarker = markerNumberCurrent
                                bossNpcData.npcGameState.nextMarker = null
                                bossNpcData.npcGameState.nextMarkerPos = null
                                synchronized(bossNpcData) {
                                bossNpcData.stackOfTraversedPathMarkers.clear()
                                stackPosPrevBossNPC.forEach { bossNpcData.stackOfTraversedPathMarkers.add(it) }
                                bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
                                stackPosPrevGuard1.forEach { bossNpcData.stackOfFirstGuardTraversedMarkers.add(it) }
                                }
                                pathMarkerSearchInProgress = false
                            }
                        }
                    }

                }

            }

            val markerPosCurrent = bossNpcData.npcGameState.currentMarkerPos
            val markerPosNext = bossNpcData.npcGameState.nextMarkerPos

            if (markerPosCurrent != null && markerPosNext != null){

                // When the player is out of shockwave range and in another polygon group, a
                // mounted boss rides at the mount's fast factor. On foot, the boss walks with the
                // walk animation at a third of speedFactor, so 6 becomes 2.
                if (!(distanceToPlayer <= bossNpcData.bossShockwaveBlastRadius) && bossNpcData.npcGameState.currentPolyGroup != polygonCheckContainer.currentPolyGroup.get()) {
                    if (bossNpcData.npcGameState.isMounted) {
                        val speed = bossNpcData.mountControl?.mountNPCAbstract?.fastSpeedFactor ?: speedFactor
                        bossNpcData.mountControl?.runMountBetweenMarkers(
                            bossNpcData.npcGameState.currentMarker,
                            markerPosCurrent,
                            bossNpcData.npcGameState.nextMarker,
                            markerPosNext,
                            speedFactor = speed,
                            tpf
                        )
                    } else {
                        bossNpcData.runNpcBetweenMarkers(
                            appMainRefIfNeeded, markerPosCurrent,
                            markerPosNext,
                            null,
                            speedFactor = speedFactor/3f,
                            tpf = tpf, runAnimName = walkAnimName,
                            standAnimName = standAnimName
                        )
                    }
                } else {
                    // Otherwise the boss runs at the full speedFactor with the run animation, or
                    // rides at the mount's fast factor.
                    if (bossNpcData.npcGameState.isMounted) {
                        val speed = bossNpcData.mountControl?.mountNPCAbstract?.fastSpeedFactor ?: speedFactor
                        bossNpcData.mountControl?.runMountBetweenMarkers(
                            bossNpcData.npcGameState.currentMarker,
                            markerPosCurrent,
                            bossNpcData.npcGameState.nextMarker,
                            markerPosNext,
                            speedFactor = speed,
                            tpf
                        )
                    } else {
                        bossNpcData.runNpcBetweenMarkers(
                            appMainRefIfNeeded, markerPosCurrent,
                            markerPosNext,
                            null,
                            speedFactor = speedFactor,
                            tpf = tpf, runAnimName = runAnimName,
                            standAnimName = standAnimName
                        )
                    }
                }
            }
            // The attack roll uses the same distance as movement, so a boss within 30 units can
            // pick the shockwave.
            bossShootTypeDeciderHelper(bossNpcData, distanceToPlayer, tpf)
        }else {
            if (appMainRefIfNeeded != null && playerLocationClone != null) {
                val playerClone = playerLocationClone ?: return
                val vecToPlayer = if (!npcData.npcGameState.isMounted) {

                    playerClone.subtract(
                        bossNpcData.holderNode.localTranslation
                    ).normalize()
                } else {
                    val mounClone = try{
                        bossNpcData.holderNode.getChild(0).worldTranslation
                    }catch (ex: Exception){
                        bossNpcData.holderNode.localTranslation
                    }
                    playerClone.subtract(
                        mounClone
                    ).normalize()
                }

                if (!appMainRefIfNeeded!!.playerCharacterControl.npcData.npcGameState.isDead &&
                    !appMainRefIfNeeded!!.levelTransitionInProgress) {
                    // The boss shoot call also receives the shared shockwave emitter from
                    // LegendsOfRaavana.
                    bossNpcData.shoot(
                        appMain = appMainRefIfNeeded!!,
                        weaponType = npcData.defaultNPCWeaponType,
                        animComposer = npcData.animControl,
                        direction = vecToPlayer,
                        tpf = tpf, npcData.npcGameState.shootType,
                        shootVFXAnimName = shootVFXAnimName,
                        LRShootAnimName, throwAttackAnimName = throwAttackAnimName,
                        shockWaveSpecialAttackAnimName = shockWaveSpecialAttackAnimName,
                        LegendsOfRaavana.shockwaveEmitter,
                        standAnimName = standAnimName,
                        initialThrowAlignment = initialThrowAlignment,
                        throwCallTimeFactor = throwCallTimeFactor
                    )

                }
            }
        }
    }

    /**
     * Starts an attack for an ordinary NPC with a 1 in 35 chance per call, and only while no throw
     * has been called. The number is 4 half the time and otherwise uniform over 0 to 4, because
     * nextInt's upper bound is exclusive. Since 4 maps to NPCTHROW, a throw is chosen with
     * probability 0.5 + 0.5 × 0.2 = 0.6, and each of 0 to 3 with 0.1 through
     * getShootTypefromNumber.
     */
    open fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract, tpf: Float){
        val randNum = (0..34).random()
        if ((randNum == 4) && !npcData.npcThrowHasBeenCalled) {

            val randNum2 = if(Random.nextBoolean()){
                val shootTypeSeq = 4
                shootTypeSeq
            } else {
                val shootTypeSeq = Random.nextInt(0, 5)
                shootTypeSeq
            }

            npcData.npcGameState.shootType = if(randNum2 == 4) {
                ShootType.NPCTHROW
            }else ShootType.getShootTypefromNumber(randNum2)
            // Setting this flag sends the caller's next frames to its shooting branch.
            npcData.npcGameState.isShootingInProgress = true

        }

    }

    /**
     * Starts a boss attack with a 1 in 31 chance per call while no throw has been called. Within
     * 30 units of the player, a coin flip picks between the type numbers of ShockwaveSpecialShoot
     * and NONE. Farther away, it picks VFXShoot's number half the time, and otherwise one of 0, 3,
     * 4, 5 and 6. Any number of 3 or more becomes NPCTHROW, so four of the five array values end
     * in a throw, while numbers below 3 go through getShootTypefromNumber.
     */
    open fun bossShootTypeDeciderHelper(bossNpcData: BossAndGuardNPCAbstract, playerToBossDistance:Float, tpf: Float){
        val randNum = (0..30).random()
        if ((randNum == 8) && !bossNpcData.npcThrowHasBeenCalled) {

            val randNum2 = if(playerToBossDistance <= 30f){
                (if (Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NONE).type
            } else if ((0..1).random() == 1) {
                ShootType.VFXShoot.type
            } else {
                arrayOf(0,3,4,5,6).random()
            }

            bossNpcData.npcGameState.shootType = if(randNum2 < 3) {
                ShootType.getShootTypefromNumber(randNum2)
            }else ShootType.NPCTHROW
            bossNpcData.npcGameState.isShootingInProgress = true

        }

    }

    /**
     * Makes the superclass clone public and adds no copying of its own.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Attaching the control to a spatial initialises the NPC data, and detaching it (null) cleans
     * up. super.setSpatial runs first, so the spatial field is already updated when either step
     * runs.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)
        when(spatial){
            null ->{
                cleanNpcControl()
            }
            else ->{
                initializeNpcControl()
            }
        }

    }

    /**
     * Hands the constructor's render, physics, weapon and material arguments to the NPC data, and
     * runs on every attach.
     */
    open fun initializeNpcControl(){
        npcData.initializeNPCData(renderManager, bulletAppState,  currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    /**
     * Undoes an attach. It cleans the NPC data, cancels all running search jobs, clears the flag,
     * and drops the app, boss and guard references, so a later attach must set them again.
     */
    open fun cleanNpcControl(){
        npcData.cleanNPCData(bulletAppState)
        pathMappingScope.coroutineContext.cancelChildren()
        pathMarkerSearchInProgress = false
        appMainRefIfNeeded = null
        bossNpcDataIfNeeded = null
        guardNumber = null
    }

    fun setAppMainRef(application: LegendsOfRaavana) {
        // Only the first reference is kept, and later calls are ignored until cleanNpcControl
        // clears it.
        if(appMainRefIfNeeded == null) {
            appMainRefIfNeeded = application
        }
    }

    companion object {
        /**
         * Passed by the NPCs that attack from afar (NivataKavach boss, Sadhus) as the speed
         * factor of the run helpers; it equals the default NivataKavachNPCControl.runSpeed.
         */
        const val VFX_MIN_DIST_FROM_TARGET = 7f
    }
}
