/*
 * Drives the Daitya boss each frame. After a start delay it plays a hit reaction, walks or rides
 * between path markers, or carries out an attack. While no attack is running,
 * bossNPCRunControlUpdateHelper resolves marker positions and may dismount or remount the horse at
 * paired markers. It then launches a coroutine that picks the next marker, either from the foot
 * path through the boss data's path finders or from the horse path graph through
 * findNextHorseMountMarker. bossShootTypeDeciderHelper occasionally starts an attack, which moves
 * the helper into its shooting branch until isShootingInProgress is cleared. The fields
 * bossOnHorsePath, horsePathDirectionIsCCW and isRecentlyAttached, together with the horse's
 * stationed marker, carry state between frames and between the frame thread and the coroutine.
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
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.DaityaBoss
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.HorseMount
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * Passes the shared path-finding and polygon containers, the weapon setup and the VFX materials to
 * the base control; assetManager and rootNode are only used to build the boss data.
 */
class DaityaBossControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState,
    renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>,
): NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode,
    currWeaponBone,
    materialMap
) {

    /**
     * Fixed data shared by every instance. weaponAttachmentNodeName locates the node whose first
     * two children are toggled per attack, horseMarkerMap gives the position of each horse-path
     * marker, and markerUnmountTransition maps a dismount horse marker to the foot-path marker the
     * boss lands on; for example, horse marker 14 leads to foot marker 74.
     */
    companion object {
        const val weaponAttachmentNodeName = "weapon.R_attachnode"

        val horseMarkerMap = mapOf(
            1 to Vector3f(-101.1846f, -76.6696f, -175.4729f),
            2 to Vector3f(-319.61f, -68.265f, -149.02f),
            3 to Vector3f(-306.0557f, -68.429f, -181.221f),
            4 to Vector3f(-260.994f, -70.6396f, -191.7673f),
            5 to Vector3f(-277.7723f, -70.1348f, -214.2981f),
            6 to Vector3f(-242.316f, -73.4523f, -234.7145f),
            7 to Vector3f(-208.1184f, -73.6776f, -236.5893f),
            8 to Vector3f(-122.0673f, -75.7388f, -230.9703f),
            9 to Vector3f(-107.2973f, -76.1137f, -209.618f),
            10 to Vector3f(-309.026f, -69.1003f, -117.3268f),
            11 to Vector3f(-259.7674f, -72.3709f, -92.0909f),
            12 to Vector3f(-228.991f, -73.1324f, -84.0165f),
            13 to Vector3f(-196.8104f, -74.1508f, -87.4101f),
            14 to Vector3f(-143.6289f, -75.0969f, -85.6852f),
            15 to Vector3f(-120.4645f, -76.3435f, -100.9409f),
            16 to Vector3f(-111.5672f, -76.8189f, -120.3531f),
            17 to Vector3f(-83.0554f, -81.0289f, -149.2694f),
            18 to Vector3f(-84.6706f, -80.6157f, -156.7684f),
            19 to Vector3f(-58.5474f, -83.5345f, -182.7555f),
            20 to Vector3f(-28.2157f, -83.7757f, -201.6825f),
            21 to Vector3f(9.3954f, -80.1901f, -211.7498f),
            22 to Vector3f(39.1272f, -80.0509f, -195.5392f),
            23 to Vector3f(51.9878f, -84.0814f, -161.5677f),
            24 to Vector3f(52.9584f, -83.6891f, -117.6475f),
            25 to Vector3f(37.2015f, -85.1071f, -66.537f),
            26 to Vector3f(-68.816f, -85.1411f, -98.773f),
            27 to Vector3f(-49.2781f, -84.1033f, -63.9525f),
            28 to Vector3f(-1.2327f, -83.7736f, -46.4815f),
            29 to Vector3f(66.6441f, -83.6891f, -89.985f),
            30 to Vector3f(102.7596f, -85.3051f, -68.9564f),
            31 to Vector3f(148.4755f, -84.1045f, -80.3126f),
            32 to Vector3f(167.9849f, -84.5439f, -118.1665f),
            33 to Vector3f(170.0231f, -84.5439f, -154.2733f),
            34 to Vector3f(147.3108f, -77.4519f, -207.8511f),
            35 to Vector3f(104.134f, -71.9926f, -225.858f),
            36 to Vector3f(64.533f, -71.9926f, -213.0459f)

        )

        /**
         * @key Horse path marker where the boss dismounts
         * @value NPC path marker
         * */
        val markerUnmountTransition = mapOf(
            6 to 63,
            14 to 74,
            26 to 38,
            17 to 37,
        )
    }

    /**
     * Boss data built from the asset manager and scene root; most of the per-frame state this
     * control reads and writes lives in its npcGameState.
     */
    override val npcData = DaityaBoss(
        assetManager, rootNode
    )

    /**
     * Selects which side of a horse-path pair is taken: true picks the first (CCW) entry and false
     * the second (CW). findNextHorseMountMarker rewrites it at junctions and at random where there
     * is no history, so it holds the choice made at the last decision.
     */
    var horsePathDirectionIsCCW = false

    /**
     * Set when the boss remounts. While it is true the boss won't dismount. It is cleared, along
     * with the horse's stationed marker, once more than four next markers have been recorded after
     * mounting.
     */
    var isRecentlyAttached = false



    /**
     * Horse markers where a dismount may happen, or, with a dead mount, a switch to the foot path;
     * these are the same numbers as the keys of markerUnmountTransition.
     */
    val horseUnmountMarkers = arrayOf<Int>(6, 14, 26, 17)

    /**
     * Foot-path markers where the boss may remount; these are the same numbers as the values of
     * markerUnmountTransition, so horseUnmountMarkers[i] and horseMountMarkers[i] form a pair.
     */
    private val horseMountMarkers = arrayOf<Int>(63, 74, 38, 37)

    /**
     * @key NPC path marker where the boss mounts the horse
     * @value Horse path marker
     * */
    val markerMountTransition = mapOf(
        63 to 6,
        74 to 14,
        38 to 26,
        37 to 17,
    )



    /**
     * True while marker numbers refer to the horse path. It decides whether nextMarkerPos is
     * looked up in horseMarkerMap or in the foot-path markersMap, so it must match the path that
     * produced the number.
     */
    var bossOnHorsePath = true

    /**
     * @key Marker Number
     * @value Array<Pair<Int, Int>> -> Pair(CCW next marker, CW next marker)
     * */
    private val horseMountPathMap = mapOf(
        1 to arrayOf(Pair(9, 18)),
        2 to arrayOf(Pair(10, 3)),
        3 to arrayOf(Pair(2, 5)),
        4 to arrayOf(Pair(3, 6)),
        5 to arrayOf(Pair(3, 6)),
        6 to arrayOf(Pair(5, 7)),
        7 to arrayOf(Pair(6, 8)),
        8 to arrayOf(Pair(7, 9)),
        9 to arrayOf(Pair(8, 1)),
        10 to arrayOf(Pair(11, 2)),
        11 to arrayOf(Pair(12, 10)),
        12 to arrayOf(Pair(13, 11)),
        13 to arrayOf(Pair(14, 12)),
        14 to arrayOf(Pair(15, 13)),
        15 to arrayOf(Pair(16, 14)),
        16 to arrayOf(Pair(18, 15)),
        17 to arrayOf(Pair(26, 19)),
        18 to arrayOf(Pair(16, 19), Pair(26, 1)),
        19 to arrayOf(Pair(18, 20), Pair(17, 20)),
        20 to arrayOf(Pair(19, 21)),
        21 to arrayOf(Pair(20, 22)),
        22 to arrayOf(Pair(21, 23)),
        23 to arrayOf(Pair(22, 24)),
        24 to arrayOf(Pair(23, 25), Pair(29, 23)),
        25 to arrayOf(Pair(24, 28)),
        28 to arrayOf(Pair(25, 27)),
        29 to arrayOf(Pair(30, 24)),
        26 to arrayOf(Pair(27, 17), Pair(27, 18)),
        30 to arrayOf(Pair(31, 29)),
        31 to arrayOf(Pair(32, 30)),
        32 to arrayOf(Pair(33, 31)),
        33 to arrayOf(Pair(34, 32)),
        27 to arrayOf(Pair(28, 26)),
        34 to arrayOf(Pair(35, 33)),
        35 to arrayOf(Pair(36, 34)),
        36 to arrayOf(Pair(22, 35), Pair(23, 35)),
    )

    /**
     * Finds the next marker on the horse path
     * */
    private fun findNextHorseMountMarker(
        connectivityMap: Map<Int, Array<Pair<Int, Int>>>,
        currentMarkerNumber: Int,
        npcNodeTransforms: Transform? = null,
        previousMarker: Int?,
    ): Int? {

        // Picks the next horse-path marker from the current marker and the marker the mount came
        // from. It returns null for a marker missing from the map, for a missing mount, or for an
        // empty entry. Markers with a single pair follow the current direction. The two-pair
        // junctions 18, 19, 24, 26 and 36 are routed by previousMarker below, and the direction is
        // set to match the branch chosen.
        val pairs = connectivityMap[currentMarkerNumber] ?: return null

        // Without a mount there is no horse path to follow.
        val mountNPCAbstract = mountControl?.mountNPCAbstract ?: return null

        when {

            (mountNPCAbstract.mountGameState.isDead
                    && bossOnHorsePath && currentMarkerNumber in horseUnmountMarkers) -> {
                // A dead mount can't carry the boss on. For example, at horse marker 17 the flag
                // is cleared and foot marker 37 is returned, so an unmounted caller looks the
                // position up in markersMap.
                bossOnHorsePath = false
                return markerUnmountTransition[currentMarkerNumber]
            }

            pairs.isEmpty() -> {
                return null
            }

            // With a single pair there is no choice and the stored direction decides; at marker 7,
            // for example, CCW true gives 6 and false gives 8.
            pairs.size == 1 -> {
                return if (horsePathDirectionIsCCW) pairs[0].first else pairs[0].second
            }

        }

        // With no history (the first pick) the direction is a coin flip, and the final line takes
        // the first pair.
        if (previousMarker == null) {
            horsePathDirectionIsCCW = java.util.Random().nextBoolean()
        } else {
            when (currentMarkerNumber) {
                // Junction 18 has pairs (16,19) and (26,1). Arriving from 19 it randomly branches
                // to 26 (CCW) or 16 (CW); from 16 it continues to 19, from 26 to 1, and from any
                // other marker it heads for 26.
                18 -> {
                    return when (previousMarker) {
                        19 -> {
                            val nextMarker = if (java.util.Random().nextBoolean()) 26 else 16
                            horsePathDirectionIsCCW = if (nextMarker == 26) true else false
                            nextMarker
                        }

                        16 -> {
                            horsePathDirectionIsCCW = false
                            19
                        }

                        26 -> {
                            horsePathDirectionIsCCW = true
                            1
                        }

                        else -> {
                            horsePathDirectionIsCCW = true
                            26
                        }
                    }
                }

                // Junction 19: arriving from 20 it randomly takes 17 (CCW) or 18 (CW); from
                // anywhere else it returns clockwise to 20.
                19 -> {
                    return when (previousMarker) {
                        20 -> {
                            val nextMarker = arrayOf(17, 18).random()
                            horsePathDirectionIsCCW = if (nextMarker == 17) true else false
                            nextMarker
                        }

                        else -> {
                            horsePathDirectionIsCCW = false
                            20
                        }
                    }
                }

                // At 24, arriving from 23 picks 25 or 29 at random. Arriving from 29 or from
                // anywhere else leads to 23, with the direction set to CCW in both cases.
                24 -> {
                    return when (previousMarker) {
                        23 -> {
                            val nextMarker = arrayOf(25, 29).random()
                            horsePathDirectionIsCCW = if (nextMarker == 29) true else false
                            nextMarker
                        }

                        29 -> {
                            horsePathDirectionIsCCW = true
                            23
                        }

                        else -> {
                            horsePathDirectionIsCCW = true
                            23
                        }
                    }
                }

                // Junction 26: arriving from 27 it randomly takes 18 (CCW) or 17 (CW); from 17, 18
                // or anywhere else it goes on to 27 with CCW set.
                26 -> {
                    return when (previousMarker) {
                        27 -> {
                            val nextMarker = arrayOf(17, 18).random()
                            horsePathDirectionIsCCW = if (nextMarker == 18) true else false
                            nextMarker
                        }

                        else -> {
                            horsePathDirectionIsCCW = true
                            27
                        }
                    }
                }

                // Junction 36: arriving from 35 it randomly takes 22 (CCW) or 23 (CW); from
                // anywhere else it goes back clockwise to 35.
                36 -> {
                    return when (previousMarker) {
                        35 -> {
                            val nextMarker = arrayOf(23, 22).random()
                            horsePathDirectionIsCCW = if (nextMarker == 22) true else false
                            nextMarker
                        }

                        else -> {
                            horsePathDirectionIsCCW = false
                            35
                        }
                    }
                }

                else -> {
                    // For any other marker with more than one pair the direction is random and the
                    // first pair is used.
                    horsePathDirectionIsCCW = java.util.Random().nextBoolean()
                }
            }

        }

        // Reached only when there is no previous marker or through the else branch above; the
        // second pair of a junction is only used through the explicit cases.
        return if (horsePathDirectionIsCCW) pairs[0].first else pairs[0].second

    }

    /**
     * Called on every movement frame. It starts an attack with a 1 in 31 chance (a roll of 0 from
     * 0..30), unless a throw has already been called. On foot within 30 units, shockwave and throw
     * are equally likely. Otherwise a VFX shot has a 1 in 3 chance, since nextInt(0, 3) returns 0,
     * 1 or 2 and only 1 selects it, and a throw has a 2 in 3 chance. The mounted check reads this
     * control's own boss data.
     */
    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {

        if (((0..30).random() == 0) && !bossNpcData.npcThrowHasBeenCalled) {
            /**
             * Shockwave is only an option when the Player is within 30 units and the boss isn't mounted
             * */
            val type = if (playerToBossDistance <= 30f && !npcData.npcGameState.isMounted) {
                if (Random.nextBoolean()) {
                    ShootType.ShockwaveSpecialShoot
                } else {
                    ShootType.NPCTHROW
                }
            } else {
                if (Random.nextInt(0, 3) == 1) {
                    ShootType.VFXShoot
                } else {
                    ShootType.NPCTHROW
                }
            }

            // Setting isShootingInProgress sends the following frames of
            // bossNPCRunControlUpdateHelper into its shooting branch, where this type is passed to
            // shoot.
            bossNpcData.run {
                npcGameState.shootType = type
                npcGameState.isShootingInProgress = true
            }

            // The attachment node must exist and hold at least two children; if the node is
            // missing, the cast throws. Child 1 is shown for a VFX shot and child 0 for throws and
            // shockwaves, and the other child is hidden.
            if (bossNpcData.npcGameState.shootType == ShootType.VFXShoot) {
                (npcData.holderNode
                    .getChild(weaponAttachmentNodeName) as Node)
                    .getChild(0)
                    .cullHint = Spatial.CullHint.Always
                (npcData.holderNode
                    .getChild(weaponAttachmentNodeName) as Node)
                    .getChild(1)
                    .cullHint = Spatial.CullHint.Dynamic
            } else {
                (npcData.holderNode
                    .getChild(weaponAttachmentNodeName) as Node)
                    .getChild(0)
                    .cullHint = Spatial.CullHint.Dynamic
                (npcData.holderNode
                    .getChild(weaponAttachmentNodeName) as Node)
                    .getChild(1)
                    .cullHint = Spatial.CullHint.Always
            }
        }

    }

    /**
     * Per-frame boss logic with two modes chosen by isShootingInProgress. In movement mode it
     * resolves marker positions, may dismount or remount, searches for the next marker in a
     * coroutine, moves, and may start an attack. In attacking mode it keeps the mounted progress
     * counters running and calls shoot toward the player.
     */
    override fun bossNPCRunControlUpdateHelper(
        tpf: Float,
        speedFactor: Float,
        walkAnimName: String,
        runAnimName: String,
        standAnimName: String,
        shootVFXAnimName: String,
        LRShootAnimName: String,
        throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String,
        throwCallTimeFactor: Float
    ) {
        // The cast requires the boss data to be a BossAndGuardNPCAbstract. totalSpeedFactor starts
        // as the foot speed and is replaced by the mount's fast speed while riding.
        val bossNpcData = npcData as BossAndGuardNPCAbstract
        var totalSpeedFactor = speedFactor

        if (!bossNpcData.npcGameState.isShootingInProgress) {
            // Measured from the holder node's local translation; it chooses the path finder and,
            // in bossShootTypeDeciderHelper, the attack type.
            val playerToBossDistance =
                bossNpcData.holderNode.getLocalTranslation().distance(playerLocationClone)

            // Positions are resolved lazily from marker numbers, so a null position next to a
            // known number is filled here.
            if ((bossNpcData.npcGameState
                    .currentMarkerPos == null)
                && (bossNpcData.npcGameState.currentMarker != null)
            ) {
                bossNpcData.npcGameState
                    .currentMarkerPos = (
                        pathFindingMapsContainer.markersMap[
                                bossNpcData.npcGameState.currentMarker
                        ]
                    )
            }

            // A null nextMarkerPos means the boss needs a target. A known nextMarker is resolved
            // directly; otherwise a new search starts from currentMarker.
            if (bossNpcData.npcGameState
                    .nextMarkerPos == null
            ) {

                if (bossNpcData.npcGameState.nextMarker != null) {
                    bossNpcData.npcGameState
                        .nextMarkerPos = (
                            pathFindingMapsContainer.markersMap[
                                    bossNpcData.npcGameState.nextMarker
                            ]
                        )
                } else {
                    // Without a current marker no search is started and the boss keeps waiting.
                    bossNpcData.npcGameState.currentMarker?.let { currentMarkerNumber ->
                        var tempNextMarkerNumber: Int = currentMarkerNumber

                        // Dismounting and remounting only happen while the mount exists and is
                        // alive.
                        mountControl?.mountNPCAbstract?.mountGameState?.let { mountGameState ->
                            if (!mountGameState.isDead) {
                                // Dismount requires all of these: the boss is riding, it is at a
                                // dismount horse marker, the horse is below full health (100), a 1
                                // in 6 roll passes ((0..5) gives 4), and the horse is neither
                                // already stationed nor just remounted.
                                if (bossNpcData.npcGameState.isMounted
                                    && currentMarkerNumber in horseUnmountMarkers
                                ) {
                                    mountControl?.mountNPCAbstract?.let { mountNPCAbstract ->
                                        if (mountGameState.currentHealth < 100f && ((0..5).random() == 4)) {
                                            val horseNPC = mountNPCAbstract as HorseMount
                                            if (horseNPC.horseStationedMarker == null && !isRecentlyAttached) {
                                                val linearVelocity: Vector3f? =
                                                    horseNPC.mountWalkControl
                                                        ?.getWalkDirection(null)
                                                linearVelocity?.multLocal(0f)

                                                // The horse stays at this horse marker. The boss
                                                // moves to the paired foot marker (6 becomes 63, for
                                                // example) with its position taken from markersMap,
                                                // and the search below starts from that foot marker.
                                                horseNPC.detachNPCFromMount(bossNpcData)
                                                horseNPC.horseStationedMarker = (
                                                    currentMarkerNumber
                                                )
                                                bossNpcData.npcGameState
                                                    .currentMarker = (
                                                        markerUnmountTransition[currentMarkerNumber]
                                                    )
                                                bossNpcData.npcGameState
                                                    .currentMarkerPos = (
                                                        pathFindingMapsContainer.markersMap[bossNpcData.npcGameState
                                                            .currentMarker]
                                                    )
                                                tempNextMarkerNumber =
                                                    bossNpcData.npcGameState.currentMarker
                                                        ?: currentMarkerNumber
                                            }
                                        }
                                    }
                                } else if (!bossNpcData.npcGameState.isMounted
                                    && currentMarkerNumber in horseMountMarkers
                                ) {
                                    // Remount requires the boss to be on foot at a remount marker,
                                    // the horse to be back at full health (100 or more), and the
                                    // boss to stand at the foot marker paired with the horse's
                                    // stationed marker; a horse stationed at 26, for example,
                                    // needs the boss at 38. With no stationed marker the check
                                    // gives false.
                                    val isHorseHealthy = mountGameState.currentHealth >= 100f
                                    val isAtHorseStationedMarker =
                                        (mountControl?.mountNPCAbstract as HorseMount?)
                                            ?.horseStationedMarker?.let { horseStationedMarker ->
                                                bossNpcData.npcGameState.currentMarker ==
                                                        markerUnmountTransition[horseStationedMarker]
                                            } ?: false
                                    if (isHorseHealthy && isAtHorseStationedMarker) {
                                        // After attaching, the boss's marker becomes the horse
                                        // marker (38 becomes 26) with its position from
                                        // horseMarkerMap. The mount's path state is reset to start
                                        // from there: no next marker, a path length of -1, and run
                                        // time and distance of 0.
                                        mountControl?.mountNPCAbstract
                                            ?.attachNpcToMount(
                                                bossNpcData,
                                                mountControl
                                            )
                                        bossNpcData.npcGameState
                                            .currentMarker = (
                                                markerMountTransition[currentMarkerNumber]
                                            )
                                        bossNpcData.npcGameState
                                            .currentMarkerPos = (
                                                horseMarkerMap[bossNpcData.npcGameState
                                                    .currentMarker]
                                            )
                                        mountGameState.currentMarker = (
                                            bossNpcData.npcGameState
                                                .currentMarker
                                        )
                                        mountGameState.nextMarker = null
                                        mountGameState
                                            .currentMountPathLength = -1f
                                        mountGameState
                                            .mountRunTimeSinceLastMarker = 0f
                                        mountGameState.mountAccumulatedRunLengthSinceLastMarker = (
                                            0f
                                        )
                                        // Blocks another dismount until several markers have been
                                        // travelled; see the stack check after the search.
                                        isRecentlyAttached = true
                                    }
                                }
                            }
                        }

                        // The search runs on pathMappingScope, outside this frame. Results are
                        // written back into npcGameState and this control's fields, and
                        // nextMarkerPos stays null until the search finishes, so the movement
                        // below is skipped meanwhile.
                        pathMappingScope.launch {
                            try {
                                // The first polygon group whose list contains the current marker
                                // becomes the boss's group; with no match the previous group is
                                // kept.
                                for ((key, listOfNpcIndices) in polygonCheckContainer.mapOfPolygonsToNpcIndices) {
                                    if (listOfNpcIndices.contains(currentMarkerNumber)) {
                                        bossNpcData.npcGameState
                                            .currentPolyGroup = key
                                        break
                                    }
                                }

                                // This block is launched on every frame where nextMarkerPos is
                                // null. The flag makes later launches skip the search while one is
                                // running; it is cleared at the end and on cancellation.
                                if (!pathMarkerSearchInProgress) {

                                    pathMarkerSearchInProgress = true

                                    val isMountHorse =
                                        npcData.mountControl
                                            ?.let {
                                                (it.mountNPCAbstract
                                                    ?.mountType == MountNPCAbstract.MountType.HORSE)
                                            } ?: false

                                    // The transform to search from: the horse's holder transform
                                    // when riding a horse (falling back to the boss's own),
                                    // otherwise the boss's own. It is cloned so later scene
                                    // changes don't alter it during the search.
                                    val nodeTransform =
                                        if (npcData.npcGameState
                                                .isMounted && isMountHorse
                                        ) {
                                            bossNpcData
                                                .mountControl
                                                ?.mountNPCAbstract
                                                ?.mountHolderNode?.getLocalTransform()
                                                ?.clone() ?: bossNpcData.holderNode
                                                .getLocalTransform().clone()
                                        } else {
                                            bossNpcData.holderNode
                                                .getLocalTransform().clone()
                                        }

                                    // The foot path is used when the boss is not mounted and is
                                    // either already off the horse path or has a mount that isn't
                                    // dead, including having no mount. Otherwise, when riding or
                                    // on the horse path with a dead mount, the horse graph is
                                    // used.
                                    val nextMarker =
                                        if (!bossNpcData.npcGameState
                                                .isMounted && (!bossOnHorsePath || mountControl?.mountNPCAbstract
                                                ?.mountGameState
                                                ?.isDead != true)
                                        ) {

                                            if (bossOnHorsePath) {
                                                bossOnHorsePath = false
                                            }

                                            // When the player is in a different polygon group and
                                            // beyond the shockwave radius, the general path finder
                                            // heads toward the player; in the same group or within
                                            // the radius, the same-group variant is used.
                                            if (bossNpcData.npcGameState
                                                    .currentPolyGroup != polygonCheckContainer.currentPolyGroup.get()
                                                && !(playerToBossDistance <= bossNpcData.bossShockwaveBlastRadius)
                                            ) {

                                                /**
                                                 * Player is in a different PolyGroup and outside the Boss Shockwave Blast Radius.
                                                 * */

                                                bossNpcData.bossFindNextPathMarker(
                                                    pathFindingMapsContainer.markersMap,
                                                    pathFindingMapsContainer.bossPathConnectivityMap,
                                                    pathFindingMapsContainer.bossPathConnectivityWeightMap,
                                                    tempNextMarkerNumber,
                                                    nodeTransform,
                                                    playerLocationClone,
                                                    null
                                                )

                                            } else {

                                                /**
                                                 * Player is within the same PolyGroup as NPC, or within the Boss Shockwave Blast Radius.
                                                 * */

                                                bossNpcData.bossFindNextPathMarkerIfGroupsSame(
                                                    bossNpcData.npcGameState
                                                        .currentPolyGroup,
                                                    polygonCheckContainer.currentPolyGroup.get(),
                                                    pathFindingMapsContainer.markersMap,
                                                    pathFindingMapsContainer.bossPathConnectivityMap,
                                                    pathFindingMapsContainer.bossPathConnectivityWeightMap,
                                                    nodeTransform,
                                                    tempNextMarkerNumber,
                                                    playerLocationClone,
                                                    null
                                                )
                                            }
                                        } else {
                                            // Searches the horse graph from the current horse
                                            // marker and the mount's previous marker; gives null
                                            // without a mount.
                                            if (!bossOnHorsePath) {
                                                bossOnHorsePath = true
                                            }

                                            val horseMount =
                                                bossNpcData.mountControl
                                                    ?.mountNPCAbstract

                                            horseMount?.let {
                                                findNextHorseMountMarker(
                                                    horseMountPathMap,
                                                    tempNextMarkerNumber,
                                                    nodeTransform,
                                                    horseMount.mountGameState
                                                        .previousMarker
                                                )
                                            }
                                        }

                                    // Written even when null, which leaves the boss without a
                                    // target until a later frame searches again.
                                    bossNpcData.npcGameState
                                        .nextMarker = nextMarker

                                    // After remounting, each non-null pick is recorded. More than
                                    // ten entries drops the oldest. More than four ends the
                                    // recent-attach period, frees the horse's stationed marker and
                                    // empties the stack; starting from an empty stack, that
                                    // happens on the fifth recorded marker.
                                    if (isRecentlyAttached) {
                                        mountControl?.mountNPCAbstract?.let { horseCaller ->

                                            with(bossNpcData) {

                                                if (nextMarker != null) {
                                                    stackOfTraversedPathMarkers.addLast(
                                                        nextMarker
                                                    )
                                                }

                                                if (stackOfTraversedPathMarkers.size > 10) {
                                                    stackOfTraversedPathMarkers.removeFirst()
                                                }

                                                if (stackOfTraversedPathMarkers.size > 4) {
                                                    isRecentlyAttached = false
                                                    (horseCaller as HorseMount).horseStationedMarker = (
                                                        null
                                                    )
                                                    stackOfTraversedPathMarkers.clear()
                                                }

                                            }

                                        }
                                    }

                                    // The position lookup follows the path that produced the
                                    // number: horseMarkerMap when riding or on the horse path,
                                    // markersMap otherwise. A null pick leaves the position null,
                                    // so the next frame searches again.
                                    bossNpcData.npcGameState
                                        .nextMarkerPos = (
                                            if (nextMarker == null) null
                                            else if (
                                                bossNpcData.npcGameState
                                                    .isMounted || bossOnHorsePath
                                            ) {
                                                horseMarkerMap[nextMarker]
                                            } else {
                                                pathFindingMapsContainer.markersMap[nextMarker]
                                            }
                                        )

                                    pathMarkerSearchInProgress = false

                                }
                            } catch (e: CancellationException) {
                                // On cancellation the boss is put back at the marker the search
                                // started from, with no target. Both traversal stacks are emptied
                                // and the flag is released so a later frame can search again.
                                bossNpcData.npcGameState.run {
                                    currentMarker = tempNextMarkerNumber
                                    nextMarker = null
                                    nextMarkerPos = null
                                }
                                bossNpcData.stackOfTraversedPathMarkers.clear()
                                bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
                                pathMarkerSearchInProgress = false
                            }
                        }
                    }
                }

            }

            // The boss moves only once both ends of the current leg are known.
            if ((bossNpcData.npcGameState
                    .currentMarkerPos != null)
                && (bossNpcData.npcGameState
                    .nextMarkerPos != null)
            ) {

                // Run To The Next Marker
                if (bossNpcData.npcGameState.isMounted) {
                    // While riding, the mount's fast speed replaces the foot speed, and the mount
                    // control moves along the leg using both marker numbers and positions.
                    bossNpcData.mountControl
                        ?.mountNPCAbstract?.let { totalSpeedFactor = it.fastSpeedFactor }

                    bossNpcData.mountControl?.runMountBetweenMarkers(
                        bossNpcData.npcGameState
                            .currentMarker,
                        bossNpcData.npcGameState
                            .currentMarkerPos,
                        bossNpcData.npcGameState
                            .nextMarker,
                        bossNpcData.npcGameState
                            .nextMarkerPos,
                        totalSpeedFactor,
                        tpf
                    )
                } else {

                    // On foot the boss moves itself at the given speedFactor. It passes the
                    // literal "Run" as the moving animation name, with the standing animation as
                    // the idle pose.
                    bossNpcData
                        .runNpcBetweenMarkers(
                            appMainRefIfNeeded,
                            bossNpcData.npcGameState
                                .currentMarkerPos,
                            bossNpcData.npcGameState
                                .nextMarkerPos,
                            null,
                            speedFactor,
                            tpf,
                            "Run",
                            standAnimName,
                        )

                }

            }

            // Runs on every movement frame, including frames that have no target yet.
            bossShootTypeDeciderHelper(
                bossNpcData,
                playerToBossDistance,
                tpf
            )
        } else {

            // While attacking on a living mount, the run time and run length keep growing, the
            // length by the fast speed times tpf; a fast speed of 20 at tpf 0.05, for example,
            // adds 1 unit. Both values are copied to the mount's counters so they match the
            // boss's.
            if (bossNpcData.npcGameState.isMounted && !bossNpcData.npcGameState.isDead) {

                mountControl?.mountNPCAbstract?.mountGameState?.let { mountGameState ->
                    if (!mountGameState.isDead) {

                        /**
                         * Boss NPC is mounted.
                         * */

                        bossNpcData.npcGameState
                            .let { npcGameState ->
                                npcGameState.runTimeSinceLastMarker = (
                                    npcGameState.runTimeSinceLastMarker + tpf
                                )
                            }

                        bossNpcData.mountControl
                            ?.mountNPCAbstract?.let { totalSpeedFactor = it.fastSpeedFactor }

                        bossNpcData.npcGameState
                            .let { npcGameState ->
                                npcGameState.accumulatedRunLengthSinceLastMarker = (
                                    npcGameState.accumulatedRunLengthSinceLastMarker + (totalSpeedFactor * tpf)
                                )
                            }

                        bossNpcData.mountControl
                            ?.mountNPCAbstract?.mountGameState
                            ?.let { mountNPCGameState ->
                                mountNPCGameState.mountAccumulatedRunLengthSinceLastMarker = (
                                    bossNpcData.npcGameState
                                        .accumulatedRunLengthSinceLastMarker
                                )
                                mountNPCGameState.mountRunTimeSinceLastMarker = (
                                    bossNpcData.npcGameState
                                        .runTimeSinceLastMarker
                                )
                            }

                    }
                }

            }

            // Without the app reference or a known player location, no shot is fired this frame.
            val appMainRef = (appMainRefIfNeeded ?: return)

            val playerLocation = playerLocationClone

            /**
             * Direction from the boss towards the Player
             * */

            val direction = playerLocation?.let {
                // On foot the aim starts at the holder node. When mounted it starts at the
                // holder's first child's world translation, falling back to the local translation
                // if that lookup throws. The result is a unit vector.
                if (npcData.npcGameState.isMounted.not()) {
                    playerLocation.subtract(
                        bossNpcData.holderNode
                            .getLocalTranslation()
                    ).normalize()
                } else {
                    playerLocation.subtract(
                        (try {
                            bossNpcData.holderNode
                                .getChild(0).worldTranslation
                        } catch (e: Exception) {
                            bossNpcData.holderNode
                                .localTranslation
                        })
                    ).normalize()
                }
            } ?: return

            // No attack while the player is dead or the level is changing; isShootingInProgress
            // stays set.
            if (appMainRef.playerCharacterControl
                    .npcData.npcGameState.isDead || appMainRef.levelTransitionInProgress
            ) {
                return
            }

            npcData.let { bossData ->
                val defaultBossWeaponType = bossData.defaultNPCWeaponType

                val bossAnimComposer = bossData.animControl

                val shootType = bossData.npcGameState.shootType
                // Runs the attack of the chosen type with the boss's default weapon and animation
                // control. The shockwave uses the emitter held by LegendsOfRaavana, and
                // initialThrowAlignment and throwCallTimeFactor are passed through for the throw.
                bossNpcData.shoot(
                    appMainRef,
                    defaultBossWeaponType,
                    bossAnimComposer,
                    direction,
                    tpf,
                    shootType,
                    shootVFXAnimName,
                    LRShootAnimName,
                    throwAttackAnimName,
                    shockWaveSpecialAttackAnimName,
                    LegendsOfRaavana.shockwaveEmitter,
                    standAnimName,
                    initialThrowAlignment,
                    throwCallTimeFactor,
                )
            }

        }
    }

    /**
     * Frame entry point. Nothing acts until initialNPCActionDelay reaches 4 seconds, and then only
     * while the boss is alive. tpf is capped at 0.1, so a 0.5 s frame moves the boss as if 0.1 s
     * had passed. A pending hit plays its reaction instead of movement and attacks.
     */
    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {
            val realTpf = if (tpf > 0.1f)  0.1f else tpf
            if (npcData.npcGameState.isHitByPlayerOrNPC){
                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRef =  appMainRefIfNeeded,
                    hitByNPCData =  null,
                    onHitAnimString =  npcData.npcGameState.hitAnimToBePlayed,
                    tpf = realTpf
                )
            } else{
            // The omitted arguments (the walk, run, stand, shoot and throw animation names and the
            // throw time factor) take their defaults from the base declaration.
            bossNPCRunControlUpdateHelper(
                tpf = realTpf,
                speedFactor = 8f,
                shootVFXAnimName = "VFXPose",
                shockWaveSpecialAttackAnimName = "LeftRightAttack"
            )
            }
        }

        // The delay clock is set back to 10 once it passes 10. A frame longer than a second adds
        // only 1/60 s, so a single 2.5 s stall can't skip the 4 s start delay by itself.
        if (initialNPCActionDelay > 10f) {
            initialNPCActionDelay = 10f
        } else if (tpf > 1f) {
            initialNPCActionDelay = initialNPCActionDelay + (1f / 60f)
        } else {
            initialNPCActionDelay = initialNPCActionDelay + tpf
        }

    }

    /**
     * This control does no render-time work.
     */
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {

    }

    /**
     * Delegates to the base clone and adds no copying of this class's own fields.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
}
