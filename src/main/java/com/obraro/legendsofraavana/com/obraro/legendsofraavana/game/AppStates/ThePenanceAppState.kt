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

    override val initialPlayerPosition: Vector3f = Vector3f(190f, -80f, -136f)
    override val initialPlayerPolyGroup: Int = 3
    override val initialPlayerViewDirection: Vector3f = Vector3f(-1f, 0f, 0f)

    override val terrainAssetAddress: String = "Models/The Penance/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String = "Materials/Generated/The Penance/Terrain.j3m"
    override val terrainTextureScaleX: Float = 8f
    override val terrainTextureScaleY: Float = 8f
    override val levelSceneAssetAddress: String = "Models/The Penance/LevelScenes/LevelScene.j3o"
    override val listOfMaterialNames: Array<String> = arrayOf("Rock.j3m")
    override val listOfMaterials: Array<String> = listOfMaterialNames.map {
        "Materials/Generated/The Penance/$it"
    }.toTypedArray()
    /**
     * One entry per direct Geometry child of the level scene, in scene order.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(Vector2f(4f, 4f))
    override val geometryMaterialsIndex: Array<Int> = arrayOf(0)
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()
    override val nodeMaterialsIndex: Array<Int> = arrayOf()

    override val TOTAL_NPC_TYPES: Int = 3

    /**
     * The NPC markers stand on the points of DaityaBossControl.horseMarkerMap and follow its horse
     * path, so marker 2 is where both the boss and his horse (re)start. At the four mount points
     * the NPC marker carries the number DaityaBossControl.markerMountTransition gives it: 63, 74,
     * 37 and 38 for horse markers 6, 14, 17 and 26.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = run {
        val markers = mapOf(
            1 to Vector3f(-101.1846f, -76.6696f, -175.4729f),
            2 to Vector3f(-319.61f, -68.265f, -149.02f),
            3 to Vector3f(-306.0557f, -68.429f, -181.221f),
            4 to Vector3f(-260.994f, -70.6396f, -191.7673f),
            5 to Vector3f(-277.7723f, -70.1348f, -214.2981f),
            7 to Vector3f(-208.1184f, -73.6776f, -236.5893f),
            8 to Vector3f(-122.0673f, -75.7388f, -230.9703f),
            9 to Vector3f(-107.2973f, -76.1137f, -209.618f),
            10 to Vector3f(-309.026f, -69.1003f, -117.3268f),
            11 to Vector3f(-259.7674f, -72.3709f, -92.0909f),
            12 to Vector3f(-228.991f, -73.1324f, -84.0165f),
            13 to Vector3f(-196.8104f, -74.1508f, -87.4101f),
            15 to Vector3f(-120.4645f, -76.3435f, -100.9409f),
            16 to Vector3f(-111.5672f, -76.8189f, -120.3531f),
            18 to Vector3f(-84.6706f, -80.6157f, -156.7684f),
            19 to Vector3f(-58.5474f, -83.5345f, -182.7555f),
            20 to Vector3f(-28.2157f, -83.7757f, -201.6825f),
            21 to Vector3f(9.3954f, -80.1901f, -211.7498f),
            22 to Vector3f(39.1272f, -80.0509f, -195.5392f),
            23 to Vector3f(51.9878f, -84.0814f, -161.5677f),
            24 to Vector3f(52.9584f, -83.6891f, -117.6475f),
            25 to Vector3f(37.2015f, -85.1071f, -66.537f),
            27 to Vector3f(-49.2781f, -84.1033f, -63.9525f),
            28 to Vector3f(-1.2327f, -83.7736f, -46.4815f),
            29 to Vector3f(66.6441f, -83.6891f, -89.985f),
            30 to Vector3f(102.7596f, -85.3051f, -68.9564f),
            31 to Vector3f(148.4755f, -84.1045f, -80.3126f),
            32 to Vector3f(167.9849f, -84.5439f, -118.1665f),
            33 to Vector3f(170.0231f, -84.5439f, -154.2733f),
            34 to Vector3f(147.3108f, -77.4519f, -207.8511f),
            35 to Vector3f(104.134f, -71.9926f, -225.858f),
            36 to Vector3f(64.533f, -71.9926f, -213.0459f),
            37 to Vector3f(-83.0554f, -81.0289f, -149.2694f),
            38 to Vector3f(-68.816f, -85.1411f, -98.773f),
            63 to Vector3f(-242.316f, -73.4523f, -234.7145f),
            74 to Vector3f(-143.6289f, -75.0969f, -85.6852f),
        )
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
        val polygonGroupRanges = mapOf(
            1 to arrayOf(2, 3, 4, 5, 7, 10, 11, 12, 13, 63),
            2 to arrayOf(1, 8, 9, 15, 16, 18, 19, 20, 21, 22, 25, 27, 28, 37, 38, 74),
            3 to arrayOf(23, 24, 29, 30, 31, 32, 33, 34, 35, 36)
        )
        PolygonCheckContainer(polygonPoints, polygonGroupRanges)
    }

    override var mapBoundsForLevel: MapBounds? = MapBounds(-850f, 850f, 850f, -850f, Vector2f.ZERO)

    override val guardMountControlMap = mutableMapOf<BossAndGuardEnum, MountControlAbstract>()
    override val guardMountLoadingMarkerMap = mutableMapOf<BossAndGuardEnum, Int>()
    override var bossMountControl: MountControlAbstract? = null
    override val bossMountInitialRotation: Quaternion = Quaternion()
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
        for (i in 0..<MAX_NPC_FOR_LEVEL) {
            createAndAttachNewNPC(
                mainApp.assetManager, mainApp.rootNode, bulletAppState,
                mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType, i % 3
            )
        }
        configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(
                polygonCheckContainer.mapOfPolygonsToNpcIndices,
                MAX_NPC_FOR_LEVEL,
                polygonCheckContainer.currentPolyGroup.get()
            )
        )
        initializeBossAndGuardPosition(3, 1, 1)
        initializeMountControl()
        initialMountPositionLoad()
    }

    override fun initializeMountControl() {
        val mainApp = application as LegendsOfRaavana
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
                mountNPCAbstract.mountHolderNode.addControl(this)
            }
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
        cleanAllMountControls()
        super.cleanup(app)
    }

    override fun configureLevelNPCWeapons() {
    }
}
