/*
 * Configures level 2 for the shared level base: asset paths, a marker graph split into three
 * polygon groups for NPC path finding, the three strip polygons that sort positions into those
 * groups, and the boss's horse. initializeNPCPosition sets things up in a fixed order. It creates
 * the regular NPCs through createNewNPC and hands random markers of the current group to the NPC
 * setup. Then it places the boss and guards, builds the horse control and loads the horse's start
 * position. The same two container instances go to every NPC control and to the horse, so all of
 * them read one map. cleanup removes the mount controls before the base cleanup runs.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.DaityaBossControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.HorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SadhusNPCControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.TigerDaanavNPCControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VarahaRoopNPCControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

/**
 * Level 2 state. Tiger Daanav, Varaha Roop and Sadhus NPCs roam the Daitya boss's horse path; the
 * boss starts on his horse at marker 2 with two Varaha Roop guards.
 */
class ThePenanceAppState : LevelAppStateAbstract(), MountStateInterface {
    override val gameLevel: Int = 2

    /**
     * Lies beyond the top edge (z = 850) of all three polygons.
     */
    override val pointOutSidePolyGon: Vector2f = Vector2f(0f, 900f)

    /**
     * At x = 190, z = -136 the player starts east of x = 50, inside strip 3, which matches
     * initialPlayerPolyGroup; moving this point across x = 50 or x = -150 means changing the group
     * too.
     */
    override val initialPlayerPosition: Vector3f = Vector3f(190f, -80f, -136f)
    override val initialPlayerPolyGroup: Int = 3
    override val initialPlayerViewDirection: Vector3f = Vector3f(-1f, 0f, 0f)

    override val terrainAssetAddress: String = "Models/The Penance/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String = "Materials/Generated/The Penance/Terrain.j3m"
    override val terrainTextureScaleX: Float = 8f
    override val terrainTextureScaleY: Float = 8f
    override val levelSceneAssetAddress: String = "Models/The Penance/LevelScenes/LevelScene.j3o"
    override val listOfMaterialNames: Array<String> = arrayOf("Rock.j3m")
    /**
     * Built from listOfMaterialNames while the object is constructed, so that property must stay
     * declared above this one; "Rock.j3m" becomes "Materials/Generated/The Penance/Rock.j3m".
     */
    override val listOfMaterials: Array<String> = listOfMaterialNames.map {
        "Materials/Generated/The Penance/$it"
    }.toTypedArray()
    /**
     * One entry per direct Geometry child of the level scene, in scene order.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(Vector2f(4f, 4f))
    /**
     * Has one entry, like textureScaleArray; 0 is the index of the only material, Rock.j3m, in
     * listOfMaterials.
     */
    override val geometryMaterialsIndex: Array<Int> = arrayOf(0)
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()
    override val nodeMaterialsIndex: Array<Int> = arrayOf()

    /**
     * Counts the regular types 0, 1 and 2 of createNewNPC, not the boss; initializeNPCPosition
     * cycles with a literal i % 3, so a new type needs both places changed.
     */
    override val TOTAL_NPC_TYPES: Int = 3

    /**
     * The NPC markers stand on the points of DaityaBossControl.horseMarkerMap and follow its horse
     * path, so marker 2 is where both the boss and his horse (re)start. At the four mount points
     * the NPC marker carries the number DaityaBossControl.markerUnmountTransition gives it: 63, 74,
     * 37 and 38 for horse markers 6, 14, 17 and 26.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = run {
        // Only the keys are renamed, and every horse marker without a transition keeps its number;
        // the positions stay as they are. Should two keys map to one number, mapKeys keeps the
        // later entry.
        val markers = DaityaBossControl.horseMarkerMap.mapKeys { (horseMarker, _) ->
            DaityaBossControl.markerUnmountTransition[horseMarker] ?: horseMarker
        }
        // Lists the markers reachable in one step from each marker, by the renamed numbers: keys
        // 6, 14, 17 and 26 do not appear, and 63 links 5 and 7. Each of the 36 keys here appears
        // in exactly one group of polygonGroupRanges.
        val connectivity = mapOf(
            1 to arrayOf(9, 18),
            2 to arrayOf(10, 3),
            3 to arrayOf(2, 5),
            4 to arrayOf(3, 63),
            5 to arrayOf(3, 63),
            7 to arrayOf(63, 8),
            8 to arrayOf(7, 9),
            9 to arrayOf(8, 1),
            10 to arrayOf(11, 2),
            11 to arrayOf(12, 10),
            12 to arrayOf(13, 11),
            13 to arrayOf(74, 12),
            15 to arrayOf(16, 74),
            16 to arrayOf(18, 15),
            18 to arrayOf(16, 19, 38, 1),
            19 to arrayOf(18, 20, 37),
            20 to arrayOf(19, 21),
            21 to arrayOf(20, 22),
            22 to arrayOf(21, 23),
            23 to arrayOf(22, 24),
            24 to arrayOf(23, 25, 29),
            25 to arrayOf(24, 28),
            27 to arrayOf(28, 38),
            28 to arrayOf(25, 27),
            29 to arrayOf(30, 24),
            30 to arrayOf(31, 29),
            31 to arrayOf(32, 30),
            32 to arrayOf(33, 31),
            33 to arrayOf(34, 32),
            34 to arrayOf(35, 33),
            35 to arrayOf(36, 34),
            36 to arrayOf(22, 35, 23),
            37 to arrayOf(38, 19),
            38 to arrayOf(27, 37, 18),
            63 to arrayOf(5, 7),
            74 to arrayOf(15, 13),
        )
        // The outer key is the group a marker lies in, the middle key the group to reach, and each
        // inner entry names the next marker toward that group. From marker 2 toward group 2 the
        // steps run 2, 10, 11, 12, 13, 74, and 74 is in group 2. From 18 toward group 3 they run
        // 18, 19, 20, 21, 22, 23. Each inner map has an entry for every marker of its outer group.
        val connectionIndex = mapOf(
            1 to mapOf(
                2 to mapOf(2 to 10, 3 to 5, 4 to 63, 5 to 63, 7 to 8, 10 to 11, 11 to 12, 12 to 13, 13 to 74, 63 to 7),
            ),
            2 to mapOf(
                1 to mapOf(1 to 9, 8 to 7, 9 to 8, 15 to 74, 16 to 15, 18 to 16, 19 to 18, 20 to 19, 21 to 20, 22 to 21, 25 to 28, 27 to 38, 28 to 27, 37 to 38, 38 to 18, 74 to 13),
                3 to mapOf(1 to 18, 8 to 9, 9 to 1, 15 to 16, 16 to 18, 18 to 19, 19 to 20, 20 to 21, 21 to 22, 22 to 23, 25 to 24, 27 to 28, 28 to 25, 37 to 38, 38 to 27, 74 to 15),
            ),
            3 to mapOf(
                2 to mapOf(23 to 22, 24 to 25, 29 to 24, 30 to 29, 31 to 30, 32 to 33, 33 to 34, 34 to 35, 35 to 36, 36 to 22),
            ),
        )
        // The groups lie in a row, 1-2-3, so the way from 1 to 3 and back leads through 2.
        val polyConnections = mapOf(
            1 to arrayOf(2, 2),
            2 to arrayOf(1, 3),
            3 to arrayOf(2, 2)
        )

        PathFindingMapsContainer(
            markers,
            connectivity,
            connectionIndex,
            polyConnections,
            listOf(2),
            connectivity
        )
    }

    /**
     * Three strips across the map, split at x = -150 and x = 50.
     */
    override val polygonCheckContainer: PolygonCheckContainer = run {
        // Each strip's corners run from low z to high z at its west edge, then back down at its
        // east edge. Neighbouring strips share the edges at x = -150 and x = 50, and together the
        // strips cover -850 to 850 both ways.
        val polygonPoints = mapOf(
            1 to arrayOf(
                Vector2f(-850f, -850f),
                Vector2f(-850f, 850f),
                Vector2f(-150f, 850f),
                Vector2f(-150f, -850f),
            ),
            2 to arrayOf(
                Vector2f(-150f, -850f),
                Vector2f(-150f, 850f),
                Vector2f(50f, 850f),
                Vector2f(50f, -850f),
            ),
            3 to arrayOf(
                Vector2f(50f, -850f),
                Vector2f(50f, 850f),
                Vector2f(850f, 850f),
                Vector2f(850f, -850f),
            )
        )
        // Assigns each marker its group. These groups must agree with the outer keys of
        // connectionIndex, or a marker would look up routes under the wrong group.
        val polygonGroupRanges = mapOf(
            1 to arrayOf(2, 3, 4, 5, 7, 10, 11, 12, 13, 63),
            2 to arrayOf(1, 8, 9, 15, 16, 18, 19, 20, 21, 22, 25, 27, 28, 37, 38, 74),
            3 to arrayOf(23, 24, 29, 30, 31, 32, 33, 34, 35, 36)
        )
        PolygonCheckContainer(polygonPoints, polygonGroupRanges)
    }

    /**
     * Spans the same square, -850 to 850, as the three strips together.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(-850f, 850f, 850f, -850f, Vector2f.ZERO)

    /**
     * Nothing in this state adds to either guard map; only the boss gets a mount, below.
     */
    override val guardMountControlMap = mutableMapOf<BossAndGuardEnum, MountControlAbstract>()
    override val guardMountLoadingMarkerMap = mutableMapOf<BossAndGuardEnum, Int>()
    override var bossMountControl: MountControlAbstract? = null
    /**
     * The identity rotation.
     */
    override val bossMountInitialRotation: Quaternion = Quaternion()
    /**
     * initializeMountControl copies this into the horse's initialMarker.
     */
    override var bossMountInitialPositionMarker: Int = 2

    /**
     * 0 gives Tiger Daanav, 1 Varaha Roop, 2 Sadhus, and any other number the Daitya boss.
     */
    override fun createNewNPC(
        assetManager: AssetManager,
        rootNode: Node,
        bulletAppState: BulletAppState,
        renderManager: RenderManager?,
        currWeaponType: WeaponType?,
        currWeaponNode: Node?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>,
        npcTypeNumber: Int
    ): NpcControlAbstract {
        // Each control gets this state's two containers along with the scene and weapon objects;
        // the type number alone picks the class.
        return when (npcTypeNumber) {
            0 -> TigerDaanavNPCControl(
                pathFindingMapsContainer, polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
            1 -> VarahaRoopNPCControl(
                pathFindingMapsContainer, polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
            2 -> SadhusNPCControl(
                pathFindingMapsContainer, polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
            else -> DaityaBossControl(
                pathFindingMapsContainer, polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
        }
    }

    /**
     * The regular NPCs take the three types in turn. The boss and his guards come last, then the
     * boss's horse.
     */
    override fun initializeNPCPosition() {
        val mainApp = application as LegendsOfRaavana
        // Creates MAX_NPC_FOR_LEVEL regular NPCs of type i % 3, so with 7 the types run 0, 1, 2,
        // 0, 1, 2, 0 and Tiger Daanav gets the extra one. The three weapon arguments are null for
        // all of them.
        for (i in 0..<MAX_NPC_FOR_LEVEL) {
            createAndAttachNewNPC(
                mainApp.assetManager, mainApp.rootNode, bulletAppState,
                mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType, i % 3
            )
        }
        // Asks for as many random markers of the current polygon group as NPCs were created above.
        configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(
                polygonCheckContainer.mapOfPolygonsToNpcIndices,
                MAX_NPC_FOR_LEVEL,
                polygonCheckContainer.currentPolyGroup.get()
            )
        )
        // Must run before initializeMountControl, which looks up the BOSS entry and builds no
        // horse when that entry is absent.
        initializeBossAndGuardPosition(3, 1, 1)
        initializeMountControl()
        // Needs bossMountControl from the line above; while it is null this call does nothing.
        initialMountPositionLoad()
    }

    override fun initializeMountControl() {
        val mainApp = application as LegendsOfRaavana
        // Without a boss control the block is skipped and bossMountControl stays null.
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.let { npcControl ->
            bossMountControl = HorseControl(
                mainApp, npcControl,
                mainApp.assetManager,
                mainApp.rootNode,
                mainApp.mountRootNode,
                mainApp.bulletAppState,
                pathFindingMapsContainer,
                polygonCheckContainer
            ).apply {
                // Adding the horse control to its own holder node makes jME update the control
                // along with that node.
                mountNPCAbstract.mountHolderNode.addControl(this)
            }
            // The !! cannot fail, since the property was set just above. The horse is told to
            // start at bossMountInitialPositionMarker, not attached to any NPC.
            with(bossMountControl!!.mountNPCAbstract.mountGameState) {
                initialMarker = bossMountInitialPositionMarker
                isAttachedToNPC = false
            }
        }
    }

    override fun initialMountPositionLoad() {
        bossMountControl?.mountNPCAbstract?.initialLoadingPosition()
    }

    override fun cleanup(app: Application?) {
        // Mount controls go first, before the base state cleans up.
        cleanAllMountControls()
        super.cleanup(app)
    }

    override fun configureLevelNPCWeapons() {
    }
}
