/*
 * Sets up the eighth game level: its scene and terrain assets, material and texture tables, marker
 * graphs for NPC and boss pathing, polygroup outlines, lights and an NPC roster of lizards,
 * buffalo and a deva boss. On top of the shared level flow it adds lava. loadLevelScene gives the
 * visible lava meshes an animated custom material and hides the physics lava polygons. update
 * advances the lava animation and, at most every 0.35 seconds, runs a background point-in-polygon
 * test of the player against three lava outlines. A hit sets a volatile flag, which the next
 * update turns into zero health on the render thread, while cleanup cancels pending checks,
 * detaches the lava node and wipes the edge coefficients that initializeNPCPosition caches.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.texture.Texture
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.SwargaLokAppStateMethods
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.YamaBuffaloControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.YamaDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.YamaLizardControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YamaDevaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class YamaLokAppState : LevelAppStateAbstract(), SwargaLokAppStateMethods {

    /**
     * Assigned in init. Besides the walk graph, it holds a separate directed graph for the boss
     * that runs from marker 21 onward. bossPathConnectivityWeightMap gives weights only at markers
     * 74 and 75, three apiece to match their three boss exits, and each set sums to 1.0. The boss
     * markers 79 and 77 each have a single exit, back to 78 and 76.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer
    override val polygonCheckContainer: PolygonCheckContainer
    /**
     * Nullable in the declaration, but init always assigns it.
     */
    override var mapBoundsForLevel: MapBounds?

    companion object {
        const val YamaLokMaterialsBaseAddress = "Materials/Generated/Yama Lok/"
        const val YamaVisibleLavaNodeAddress = "Models/Yama Lok/LevelScenes/YamaLokVisiblelavaPolygons.j3o"
        // Names of scene geometries that loadLevelScene makes fully transparent; each must exist
        // in the level scene as a Geometry, or the cast there fails.
        val transparentPolyGonList = listOf(
            "PhysicsLavaPolygonLeftMost",
            "PhysicsLavaPolygonCentral.002",
            "PhysicsLavaPolygonRightMost.002",
            "PhysicsYamaLokCave1LavaPolygon.002",
            "PhysicsLavaPolygonPalace.001"
        )

        // All four lava textures are set to repeat wrapping in loadLevelScene, because the lava
        // meshes' texture coordinates are scaled past the 0 to 1 range.
        const val lavaDiffuseMapAddress = "Textures/Yama Lok/YamLokLavaPond/YamaLokLavaPondDiffuseTileNew.jpg"
        const val lavaNormalMapAddress = "Textures/Yama Lok/YamLokLavaPond/YamaLokLavaPondNormalTile.jpg"
        const val lavaSpecularMapAddress = "Textures/Yama Lok/YamLokLavaPond/YamaLokLavaPondSpecularTile.jpg"
        const val lavaDuDvMapAddress = "Textures/waterDUDV.jpg"

        // Keys shared by lavaPolygonsVerticesMap, lavaPolyGonYthresholdMap and
        // lavalCachedCoefficient. The three maps must keep the same key set, since update and
        // buildLavaCachedCoeffvalue look each key up with !!.
        const val cavePolygonName = "CaveLavaPolygon"
        const val lavaPoly70 = "LavaPolygon70"
        const val lavaPoly66 = "LavaPolygon66"


        const val lavaPolyCheckTimeInterval = 0.35f
    }

    /**
     * Background scope for lava checks. The Default dispatcher runs them off the render thread,
     * SupervisorJob keeps one failed check from cancelling the scope so later checks can still
     * launch, and the empty handler discards uncaught exceptions from checks.
     */
    val lavaPolyCheckScope = CoroutineScope(
        context = Dispatchers.Default +
                SupervisorJob() +
                CoroutineExceptionHandler { _, _ -> }
    )

    /**
     * lazy defers creation, and with it the read of application.assetManager, until loadLevelScene
     * first touches the material.
     */
    val lavalVisibleCustomMaterial: Material by lazy {
        Material(application.assetManager, "MatDefs/LightningCustom.j3md")
    }

    /**
     * Plain lighting material, made fully transparent in loadLevelScene and shared by every
     * geometry named in transparentPolyGonList; lazy for the same reason as the lava material.
     */
    val yamaTransparentMaterialPhysics: Material by lazy {
        Material(application.assetManager, "Common/MatDefs/Light/Lighting.j3md")
    }

    /**
     * Lava outlines in the XZ plane, x first and z second, matching the test point update builds
     * from the player's x and z. Vertex i joins vertex i + 1 and the last closes back to the
     * first. lavaPoly66 is a large outline with a notch cut down from its top side, between x of
     * about -119 and 55 and from z of about 105 upward. lavaPoly70's rectangle covers the lower
     * part of that notch, from z 102 to 302.
     */
    val lavaPolygonsVerticesMap = mapOf(
        //cave
        cavePolygonName to arrayOf (
            Vector2f(-239.850f, -144.120f),
            Vector2f(-269.430f, -224.330f),
            Vector2f(-255.910f, -257.770f),
            Vector2f(-195.910f, -303.310f),
            Vector2f(-153.510f, -307.440f),
            Vector2f(-118.660f, -286.310f),
            Vector2f(-92.982f, -213.920f),
            Vector2f(-96.760f, -167.090f),
            Vector2f(-140.710f, -152.490f)
        ),
        lavaPoly66 to arrayOf(
            Vector2f(-114.150f, 105.010f),
            Vector2f(-119.410f, 387.980f),
            Vector2f(-396.510f, 389.140f),
            Vector2f(-391.070f, -415.150f),
            Vector2f(419.350f, -384.060f),
            Vector2f(379.550f, 385.640f),
            Vector2f(46.008f, 386.810f),
            Vector2f(54.827f, 107.960f)
        ),

        lavaPoly70 to arrayOf(
            Vector2f(-125.750f, 302.650f),
            Vector2f(-124.390f, 102.260f),
            Vector2f(77.5180f, 110.010f),
            Vector2f(67.6030f, 301.770f)
        ),
    )
    /**
     * Height gate per outline: the player is tested against an outline only when their y is at or
     * below its value. A player at y = -68 can be caught by lavaPoly66 (-66.9) but not by
     * lavaPoly70 (-70.0).
     */
    val lavaPolyGonYthresholdMap = mapOf(
        cavePolygonName to -9.810f,
        lavaPoly66 to -66.900f,
        lavaPoly70 to -70.000f
    )

    /**
     * One slot per edge of each lava outline, sized 9, 8 and 4 from the vertex counts. Slots start
     * null, buildLavaCachedCoeffvalue fills them, and clearLavaCoeffCientCaches nulls them again.
     */
    val lavalCachedCoefficient : Map<String, Array<Array<Float>?>> by lazy {
        mapOf(
            cavePolygonName to arrayOfNulls(lavaPolygonsVerticesMap[cavePolygonName]!!.size),
            lavaPoly66 to arrayOfNulls(lavaPolygonsVerticesMap[lavaPoly66]!!.size),
            lavaPoly70 to arrayOfNulls(lavaPolygonsVerticesMap[lavaPoly70]!!.size),
        )
    }

    /**
     * Seconds since the last lava check was launched; update launches a new one once this reaches
     * 0.35.
     */
    var currentLavaPolyCheckTime = 0f
    /**
     * Written from the coroutine thread and read in update, so volatile keeps both threads seeing
     * the latest value.
     */
    @Volatile var lavaPolyCheckInProgress = false
    /**
     * Set only after loadLevelScene has configured the lava material; while false, update leaves
     * the material alone and holds lavaTimer at 0.
     */
    var lavaConfigurationComplete = false
    /**
     * Animation clock fed to the lava shader's Time1 and Time2 each frame.
     */
    var lavaTimer = 0f
    /**
     * Kept so cleanup can detach the same node from levelSceneRootNode.
     */
    var lavaVisible: Node? = null
    /**
     * Set by the background check, then applied and reset by the next update on the render thread.
     */
    @Volatile var playerDeadDueToLava = false

    override val levelHasCollectibles: Boolean = false
    override val levelSceneAssetAddress = "Models/Yama Lok/LevelScenes/LevelScene.j3o"
    override val terrainAssetAddress = "Models/Yama Lok/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String = "Materials/Generated/Yama Lok/Terrain.j3m"
    override val terrainTextureScaleX: Float = 6f
    override val terrainTextureScaleY: Float = 6f

    /**
     * Order matters: geometryMaterialsIndex refers to these by position, 0 for LavaPond, 1 for
     * YamaTemple and 2 for Terrain.
     */
    override val listOfMaterialNames = arrayOf("LavaPond.j3m", "YamaTemple.j3m", "Terrain.j3m")
    override val geometryMaterialsIndex: Array<Int>
    override val nodeMaterialsIndex: Array<Int> = arrayOf()

    /**
     * Prefixes each name with the level's material folder, giving for example
     * "Materials/Generated/Yama Lok/LavaPond.j3m".
     */
    override val listOfMaterials: Array<String> = arrayOf(*listOfMaterialNames.map {
        "$YamaLokMaterialsBaseAddress${it}"
    }.toTypedArray())

    /**
     * Lies in polygroup 4 between boss markers 77 and 79, within about 6 units of each in x and z.
     */
    override val portalPositionForLevelIfAny = Vector3f(-24.363f, -58.916f, 277.860f)
    /**
     * (500, 500) lies outside every lava outline, whose largest x is 419.35 and largest z 389.14,
     * and outside the 400-unit map bounds. A segment from it to the player therefore serves as the
     * ray for the parity test.
     */
    override val pointOutSidePolyGon = Vector2f(500f, 500f)
    override val gameLevel: Int = 8
    /**
     * Starts inside polygroup 1, near marker 1. At z = -40.65 the group 1 outline spans x from
     * about -255 to -170, and -210.7 falls between them, matching initialPlayerPolyGroup.
     */
    override val initialPlayerPosition = Vector3f(-210.700f, 17.380f, -40.650f)
    override val initialPlayerPolyGroup = 1
    override val initialPlayerViewDirection: Vector3f = Vector3f(0f, 0f, -1f)

    override val textureScaleArray: Array<Vector2f>
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()

    /**
     * One slot per edge, sized from each group's entry in polygonCheckContainer.mapOfAllPolyGons.
     * lazy is needed because polygonCheckContainer is only assigned later, in init.
     */
    override val cachedCoefficientForPolyEdges: Map<Int , Array<Array<Float>?>> by lazy {
        mapOf(
            1 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[1]!!.size),
            2 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[2]!!.size),
            3 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[3]!!.size),
            4 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[4]!!.size),
        )
    }

    /**
     * Builds the walk graph: 82 numbered waypoints, their neighbour lists, and for each pair of
     * neighbouring polygroups a next-hop table. Going from group 1 toward group 2, a walker at
     * marker 1 steps to 4, 5, 6 and on through 12, 14, 15 and 16 to 17, the lowest marker of group
     * 2. The groupConnectivityPathGraph entries line up with the other groups in ascending order,
     * so from group 3 the way to 1 or 2 runs through 2, and the way to 4 is direct.
     */
    init {

        //path finding stuff
        pathFindingMapsContainer = PathFindingMapsContainer(
            markersMap = mapOf(
                    1 to Vector3f(-203.7628f, 17.5151f, -38.3107f),
                    2 to Vector3f(-235.5438f, 17.5151f, -53.6127f),
                    3 to Vector3f(-241.4292f, 17.5151f, -80.3912f),
                    4 to Vector3f(-211.2667f, 17.5151f, -84.8052f),
                    5 to Vector3f(-201.9972f, 17.5151f, -75.2415f),
                    6 to Vector3f(-184.4882f, 17.5151f, -78.6256f),
                    7 to Vector3f(-188.3137f, 17.5151f, -103.0499f),
                    8 to Vector3f(-190.5859f, 17.2564f, -125.1316f),
                    9 to Vector3f(-188.7386f, 14.2042f, -139.3948f),
                    10 to Vector3f(-188.7386f, -0.5012f, -186.0836f),
                    11 to Vector3f(-188.5325f, -10.4729f, -217.2697f),
                    12 to Vector3f(-162.2626f, -10.5598f, -239.5585f),
                    13 to Vector3f(-162.2626f, -10.4844f, -187.5892f),
                    14 to Vector3f(-119.5833f, -10.4844f, -176.6214f),
                    15 to Vector3f(-112.6542f, -6.9105f, -169.8600f),
                    16 to Vector3f(-94.8491f, -11.2662f, -141.2672f),
                    17 to Vector3f(-31.9728f, -11.4374f, -143.8871f),
                    18 to Vector3f(-0.3321f, -10.9454f, -188.9801f),
                    19 to Vector3f(19.0404f, -10.8388f, -171.9940f),
                    20 to Vector3f(33.7446f, -10.8388f, -169.1506f),
                    21 to Vector3f(53.7910f, -10.8388f, -149.4411f),
                    22 to Vector3f(16.5135f, -10.8388f, -162.3919f),
                    23 to Vector3f(8.4276f, -10.8388f, -152.6214f),
                    24 to Vector3f(28.4740f, -10.8388f, -137.1233f),
                    25 to Vector3f(42.6244f, -10.8388f, -132.9119f),
                    26 to Vector3f(56.7748f, -10.8388f, -134.0911f),
                    27 to Vector3f(55.9325f, -10.8388f, -119.2669f),
                    28 to Vector3f(37.5707f, -10.8388f, -116.0662f),
                    29 to Vector3f(22.7464f, -10.8388f, -120.4461f),
                    30 to Vector3f(9.9437f, -10.8388f, -137.9656f),
                    31 to Vector3f(-7.2389f, -11.5933f, -122.1306f),
                    32 to Vector3f(16.7136f, -10.8388f, -148.5252f),
                    33 to Vector3f(-29.8281f, -22.6436f, -78.2239f),
                    34 to Vector3f(-45.5666f, -23.8229f, -58.9502f),
                    35 to Vector3f(-74.8353f, -25.8838f, -69.7612f),
                    36 to Vector3f(-84.9411f, -27.0135f, -78.1565f),
                    37 to Vector3f(-117.576f, -29.0302f, -41.8915f),
                    38 to Vector3f(-121.0250f, -32.8305f, -22.1504f),
                    39 to Vector3f(-104.8450f, -39.6529f, 8.7335f),
                    40 to Vector3f(-75.9962f, -39.8610f, 38.0353f),
                    41 to Vector3f(-62.8034f, -38.7208f, 8.9149f),
                    42 to Vector3f(-46.8116f, -46.6087f, -25.8435f),
                    43 to Vector3f(-27.8602f, -48.1181f, -37.4952f),
                    44 to Vector3f(12.0078f, -49.5077f, -30.8973f),
                    45 to Vector3f(59.7373f, -38.5198f, -24.9545f),
                    46 to Vector3f(86.1715f, -39.0234f, -40.0194f),
                    47 to Vector3f(71.8526f, -39.0790f, -3.0993f),
                    48 to Vector3f(24.6954f, -39.2190f, 36.0236f),
                    49 to Vector3f(30.1930f, -40.3290f, 69.9300f),
                    50 to Vector3f(-34.9787f, -38.9280f, 56.1091f),
                    51 to Vector3f(-30.7906f, -38.5495f, 114.8470f),
                    52 to Vector3f(-31.5512f, -40.7901f, 120.6632f),
                    53 to Vector3f(-39.2012f, -40.7901f, 132.9844f),
                    54 to Vector3f(-26.4293f, -44.8131f, 140.3498f),
                    55 to Vector3f(-26.7730f, -48.8428f, 122.3719f),
                    56 to Vector3f(-39.5566f, -51.9889f, 128.9913f),
                    57 to Vector3f(-38.1480f, -52.6828f, 142.4692f),
                    58 to Vector3f(-47.6939f, -52.6828f, 156.2265f),
                    59 to Vector3f(-14.8448f, -52.6828f, 151.7344f),
                    60 to Vector3f(-61.2608f, -55.4578f, 168.7694f),
                    61 to Vector3f(-43.7165f, -58.5097f, 176.6670f),
                    62 to Vector3f(-28.7238f, -58.5097f, 181.2153f),
                    63 to Vector3f(-33.9460f, -58.5097f, 200.2510f),
                    64 to Vector3f(-32.7370f, -58.4614f, 210.8340f),
                    65 to Vector3f(-12.6385f, -58.9097f, 180.0780f),
                    66 to Vector3f(-7.3580f, -59.5097f, 187.0645f),
                    67 to Vector3f(-16.7567f, -61.4144f, 200.7783f),
                    68 to Vector3f(-18.5322f, -61.9038f, 209.8525f),
                    69 to Vector3f(-2.3862f, -64.9735f, 212.9512f),
                    70 to Vector3f(-4.9046f, -70.6262f, 231.2299f),
                    71 to Vector3f(-23.2234f, -70.6262f, 232.0682f),
                    72 to Vector3f(-24.7447f, -69.2919f, 237.1119f),
                    73 to Vector3f(-23.5658f, -65.2691f, 251.7649f),
                    74 to Vector3f(-7.3050f, -65.2691f, 261.8255f),
                    75 to Vector3f(-42.6342f, -65.2691f, 262.9953f),
                    76 to Vector3f(-41.8153f, -61.6066f, 277.7353f),
                    77 to Vector3f(-29.8538f, -60.0099f, 278.1740f),
                    78 to Vector3f(-6.3848f, -61.7850f, 277.7791f),
                    79 to Vector3f(-18.6270f, -60.0099f, 277.4406f),
                    80 to Vector3f(-6.1352f, -65.2691f, 241.9382f),
                    81 to Vector3f(-38.5008f, -65.2691f, 243.2055f),
                    82 to Vector3f(68.4650f, -10.9710f, -139.2900f)
                ),
            pathConnectivityMap = mapOf(
                    1 to arrayOf (2, 4),
                    2 to arrayOf (1, 3),
                    3 to arrayOf (2, 4),
                    4 to arrayOf (3, 5, 1),
                    5 to arrayOf (4, 6),
                    6 to arrayOf (5, 7),
                    7 to arrayOf (8, 6),
                    8 to arrayOf (7, 9),
                    9 to arrayOf (10, 8),
                    10 to arrayOf (9, 11),
                    11 to arrayOf (10, 12),
                    12 to arrayOf (13, 11, 14),
                    13 to arrayOf (12, 14),
                    14 to arrayOf (13, 12, 15),
                    15 to arrayOf (14, 16),
                    16 to arrayOf (15, 17),
                    17 to arrayOf (16, 18),
                    18 to arrayOf (19, 17),
                    19 to arrayOf (18, 20, 22),
                    20 to arrayOf (19, 22, 21),
                    21 to arrayOf (20, 32, 26, 27),
                    22 to arrayOf (20, 19, 23),
                    23 to arrayOf (22, 32),
                    24 to arrayOf (32, 25),
                    25 to arrayOf (26, 24),
                    26 to arrayOf (21, 27, 25),
                    27 to arrayOf (26, 21, 28),
                    28 to arrayOf (27, 29),
                    29 to arrayOf (30, 28),
                    30 to arrayOf (29, 31),
                    31 to arrayOf (32, 33),
                    32 to arrayOf (23, 24, 21),
                    33 to arrayOf (31, 34),
                    34 to arrayOf (33, 35),
                    35 to arrayOf (36, 34),
                    36 to arrayOf (35, 37),
                    37 to arrayOf (38, 36),
                    38 to arrayOf (37, 39),
                    39 to arrayOf (40, 38),
                    40 to arrayOf (39, 41),
                    41 to arrayOf (40, 42),
                    42 to arrayOf (41, 43),
                    43 to arrayOf (42, 44),
                    44 to arrayOf (43, 45),
                    45 to arrayOf (46, 44, 47),
                    46 to arrayOf (45, 47),
                    47 to arrayOf (46, 45, 48),
                    48 to arrayOf (47, 49, 50),
                    49 to arrayOf (48, 50),
                    50 to arrayOf (48, 51),
                    51 to arrayOf (50, 52),
                    52 to arrayOf (53, 51),
                    53 to arrayOf (52, 54),
                    54 to arrayOf (53, 55),
                    55 to arrayOf (56, 54),
                    56 to arrayOf (57, 55),
                    57 to arrayOf (56, 58),
                    58 to arrayOf (57, 59, 60),
                    59 to arrayOf (58),
                    60 to arrayOf (58, 61),
                    61 to arrayOf (60, 62),
                    62 to arrayOf (63, 61, 65),
                    63 to arrayOf (62, 64),
                    64 to arrayOf (63),
                    65 to arrayOf (66, 62),
                    66 to arrayOf (65, 67),
                    67 to arrayOf (66, 68),
                    68 to arrayOf (67, 69),
                    69 to arrayOf (70, 68),
                    70 to arrayOf (71, 69),
                    71 to arrayOf (72, 70),
                    72 to arrayOf (71, 73),
                    73 to arrayOf (74, 72, 75),
                    74 to arrayOf (73, 78, 75, 80),
                    75 to arrayOf (74, 73, 76, 81),
                    76 to arrayOf (75, 77),
                    77 to arrayOf (76),
                    78 to arrayOf (79, 74),
                    79 to arrayOf (78),
                    80 to arrayOf (74),
                    81 to arrayOf (75),
                    82 to arrayOf (21)
                ),
            pathGraphForDifferentGroupsMap = mapOf(
                    1 to mapOf(
                        2 to mapOf(
                            1 to 4, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 7,
                            7 to 8, 8 to 9, 9 to 10, 10 to 11, 11 to 12,
                            12 to 14, 13 to 14, 14 to 15, 15 to 16, 16 to 17
                            )
                        ),
                    2 to mapOf(
                        1 to mapOf(
                            17 to 16, 18 to 17, 19 to 18, 20 to 19, 21 to 20,
                            22 to 19, 23 to 22, 24 to 23, 25 to 24, 26 to 21,
                            27 to 21, 28 to 27, 29 to 28, 30 to 29, 31 to 30,
                            32 to 23, 82 to 21
                            ),
                        3 to mapOf(
                            17 to 18, 18 to 19, 19 to 22, 20 to 22, 21 to 27,
                            22 to 23, 23 to 24, 24 to 25, 25 to 26, 26 to 27,
                            27 to 28, 28 to 29, 29 to 30, 30 to 31, 31 to 33,
                            32 to 24, 82 to 21
                        )
                    ),
                    3 to mapOf(
                        2 to mapOf(
                            33 to 31, 34 to 33, 35 to 34, 36 to 35, 37 to 36,
                            38 to 37, 39 to 38, 40 to 39, 41 to 40, 42 to 41,
                            43 to 42, 44 to 43, 45 to 44, 46 to 45, 47 to 45,
                            48 to 47, 49 to 48, 50 to 47
                        ),
                        4 to mapOf(
                            33 to 34, 34 to 35, 35 to 36, 36 to 37, 37 to 38,
                            38 to 39, 39 to 40, 40 to 41, 41 to 42, 42 to 43,
                            43 to 44, 44 to 45, 45 to 47, 46 to 47, 47 to 48,
                            48 to 50, 49 to 48, 50 to 51
                        )
                    ),
                    4 to mapOf(
                        3 to mapOf(
                            51 to 50, 52 to 51, 53 to 52, 54 to 53, 55 to 54,
                            56 to 55, 57 to 56, 58 to 57, 59 to 58, 60 to 58,
                            61 to 60, 62 to 61, 63 to 62, 64 to 63, 65 to 62,
                            66 to 65, 67 to 66, 68 to 67, 69 to 68, 70 to 69,
                            71 to 70, 72 to 71, 73 to 72, 74 to 73, 75 to 73,
                            76 to 75, 77 to 76, 78 to 74, 79 to 78, 80 to 74,
                            81 to 75)
                    )
                ),
            groupConnectivityPathGraph = mapOf(
                1 to arrayOf(2, 2, 2),
                2 to arrayOf(1, 3, 3),

                3 to arrayOf(2, 2, 4),
                4 to arrayOf(3, 3, 3)

            ),
            bossMarkersList = listOf(79, 77),
            bossPathConnectivityMap = mapOf(
                    81 to arrayOf (75),
                    75 to arrayOf (73, 76, 81),
                    73 to arrayOf (72, 74),
                    76 to arrayOf (77, 75),
                    72 to arrayOf (70),
                    74 to arrayOf (73, 78, 80),
                    71 to arrayOf (70),
                    80 to arrayOf (74),
                    78 to arrayOf (79, 74),
                    79 to arrayOf (78),
                    70 to arrayOf (72, 69),
                    69 to arrayOf (68),
                    68 to arrayOf (72, 67, 66),
                    67 to arrayOf (66),
                    66 to arrayOf (65),
                    65 to arrayOf (62),
                    62 to arrayOf (61, 63),
                    63 to arrayOf (64, 62),
                    61 to arrayOf (60),
                    64 to arrayOf (72),
                    60 to arrayOf (61, 58),
                    58 to arrayOf (60, 59, 57),
                    59 to arrayOf (58),
                    57 to arrayOf (56),
                    77 to arrayOf (76),
                    56 to arrayOf (55),
                    55 to arrayOf (56, 54),
                    54 to arrayOf (53),
                    53 to arrayOf (52),
                    52 to arrayOf (51),
                    51 to arrayOf (50),
                    50 to arrayOf (51, 48),
                    48 to arrayOf (47, 50, 49),
                    49 to arrayOf (48),
                    47 to arrayOf (49, 45),
                    46 to arrayOf (47),
                    45 to arrayOf (44),
                    44 to arrayOf (45, 43),
                    43 to arrayOf (42),
                    42 to arrayOf (41),
                    41 to arrayOf (40),
                    40 to arrayOf (39, 41),
                    39 to arrayOf (38),
                    38 to arrayOf (39, 37),
                    37 to arrayOf (36),
                    36 to arrayOf (35),
                    35 to arrayOf (34),
                    34 to arrayOf (33),
                    33 to arrayOf (31, 34),
                    31 to arrayOf (30),
                    30 to arrayOf (29),
                    29 to arrayOf (30, 28),
                    28 to arrayOf (27),
                    27 to arrayOf (26),
                    26 to arrayOf (21),
                    21 to arrayOf (26, 82),
                    82 to arrayOf (46)
                ),
            bossPathConnectivityWeightMap = mapOf(
                    74 to arrayOf(0.15f, 0.35f, 0.50f),
                    75 to arrayOf(0.15f, 0.35f, 0.50f)
                ),
            bossShortestPathGraphToMount = emptyMap(),
            bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(
                emptyMap(),
                emptyList(),
                emptyMap(),
                emptyList(),
                -1
            )
        )

        // The first map holds the four polygroup outlines in XZ. The second lists the path
        // polygons of each group: 1 to 16, 17 to 32 plus 82, 33 to 50, and 51 to 81. Neighbouring
        // outlines share exact vertices; groups 1 and 2, for example, share (-65.588, -180.964)
        // and (-76.032, -388.586).
        polygonCheckContainer = PolygonCheckContainer(
            mapOf(
                    1 to arrayOf(
                        Vector2f(-320.0386f, -307.2508f),
                        Vector2f(-76.0319f, -388.5864f),
                        Vector2f(-65.5880f, -180.9640f),
                        Vector2f(-189.8290f, -13.7440f),
                        Vector2f(-309.4130f, -62.9820f)
                    ),
                    2 to arrayOf(
                        Vector2f(-65.5880f, -180.9640f),
                        Vector2f(-76.0319f, -388.5864f),
                        Vector2f(213.6350f, -228.3568f),
                        Vector2f(24.5079f, -93.0890f)
                    ),
                    3 to arrayOf(
                        Vector2f(-189.8290f, -13.7440f),
                        Vector2f(-65.5880f, -180.9640f),
                        Vector2f(24.5079f, -93.0890f),
                        Vector2f(158.9740f, -1.2585500f),
                        Vector2f(-168.9920f, 116.8090f)
                    ),
                    4 to arrayOf(
                        Vector2f(158.9740f, -1.2585500f),
                        Vector2f(-168.9920f, 116.8090f),
                        Vector2f(-217.7930f, 359.2400f),
                        Vector2f(185.2110f, 357.6670f)
                    )
                ),

            mapOf(
                1 to ((1..16).toMutableList().toTypedArray()),
                2 to (((17..32).toMutableList() + arrayOf(82)).toTypedArray()),
                3 to ((33..50).toMutableList().toTypedArray()),
                4 to ((51..81).toMutableList().toTypedArray())
            )
        )
        // 24 entries, paired by position with the 24 of geometryMaterialsIndex. The five 3x3
        // entries at positions 15 to 19 fall on the five slots that take material 0, LavaPond.
        textureScaleArray = arrayOf(
            Vector2f(6f,6f),
            Vector2f(6f,6f),
            Vector2f(8f,8f),
            Vector2f(4f,4f),
            Vector2f(4f,4f),
            Vector2f(8f,8f),
            *Array(9) { Vector2f(4f,4f) },
            *Array(5) { Vector2f(3f,3f) },
            Vector2f(4f,4f),
            Vector2f(4f,4f),
            Vector2f(4f,4f),
            Vector2f(4f,4f),
        )
        // Indexes listOfMaterialNames: positions 0 and 1 take Terrain, 2 to 14 YamaTemple, 15 to
        // 19 LavaPond and 20 to 23 YamaTemple.
        geometryMaterialsIndex = arrayOf(
            2, 2,
            *Array(13) {1},
            *Array(5) {0},
            1, 1, 1, 1)

        // An 800 by 800 square centred on the origin, with negative z as the top edge; every
        // marker and polygroup vertex above falls inside it.
        mapBoundsForLevel = MapBounds(
            xL = -400f,
            xR = 400f,
            zB = 400f,
            zT = -400f,
            mapCentre = Vector2f.ZERO
        )
    }

    /**
     * Loads the scene through the base class, then adds lava: it configures the shader material,
     * loads and attaches the visible lava model, and hides the physics lava geometries.
     * lavaConfigurationComplete is set only at the end, so update animates the material only once
     * all of this has run.
     */
    override fun loadLevelScene(
        levelSceneAssetAddress: String,
        listOfAllMaterials: Array<String>,
        textureScales: Array<Vector2f>,
        GeometryMaterialsIndex: Array<Int>,
        nodeTextureScales: Array<Vector2f>,
        NodeMaterialsIndex: Array<Int>
    ): Node {
        val levelScene = super.loadLevelScene(levelSceneAssetAddress, listOfAllMaterials, textureScales, GeometryMaterialsIndex, nodeTextureScales, NodeMaterialsIndex)

        //create lava visible custom material
        lavalVisibleCustomMaterial.setBoolean("isLava", true)
        // The colour parameters below take effect only because UseMaterialColors is on.
        lavalVisibleCustomMaterial.setBoolean("UseMaterialColors", true)
        lavalVisibleCustomMaterial.setColor("Ambient", ColorRGBA(0.2f, 0.2f, 0.2f, 1.0f))
        lavalVisibleCustomMaterial.setColor("Diffuse", ColorRGBA(0.79f, 0.73f, 0.52f, 1.0f))
        lavalVisibleCustomMaterial.setColor("Specular", ColorRGBA(0.94f, 0.91f, 0.27f, 1.0f))
        lavalVisibleCustomMaterial.setFloat("Shininess", 98f)
        lavalVisibleCustomMaterial.setBoolean("BackfaceShadows", false)

        // Each texture is set to repeat because the UVs are multiplied by 2 or 8 below; under
        // jME's default edge clamping, coordinates past 1 would smear the texture's border.
        application.assetManager.apply {
            val dudvMap = loadTexture(lavaDuDvMapAddress)
            dudvMap.setWrap(Texture.WrapMode.Repeat)
            lavalVisibleCustomMaterial.setTexture("DUDVMap", dudvMap)

            val diffuseTexture = loadTexture(lavaDiffuseMapAddress)
            diffuseTexture.setWrap(Texture.WrapMode.Repeat)
            lavalVisibleCustomMaterial.setTexture("DiffuseMap", diffuseTexture)

            val normalMapTexture = loadTexture(lavaNormalMapAddress)
            normalMapTexture.setWrap(Texture.WrapMode.Repeat)
            lavalVisibleCustomMaterial.setTexture("NormalMap", normalMapTexture)

            val specularMapTexture = loadTexture(lavaSpecularMapAddress)
            specularMapTexture.setWrap(Texture.WrapMode.Repeat)
            lavalVisibleCustomMaterial.setTexture("SpecularMap", specularMapTexture)
        }

        //apply lava visible custom material to visible geometry
        lavaVisible = application.assetManager.loadModel(YamaVisibleLavaNodeAddress) as Node
        (application as LegendsOfRaavana).levelSceneRootNode.attachChild(lavaVisible)
        // Walks every spatial under the lava node, scaling UVs, generating tangents and assigning
        // the lava material to each Geometry it meets.
        lavaVisible?.depthFirstTraversal { spatial ->
            if(spatial is Geometry) {
                // A geometry named LavaPolygon66 gets 8x tiling; every other lava geometry gets
                // 2x.
                if(spatial.name == lavaPoly66) spatial.mesh.scaleTextureCoordinates(Vector2f(8f, 8f))
                else spatial.mesh.scaleTextureCoordinates(Vector2f(2f, 2f))
                // Adds the tangent data that lighting with the NormalMap texture needs.
                TangentBinormalGenerator.generate(spatial.mesh)
                // All lava geometries share this one material instance, so the Time1 and Time2
                // values set in update animate them all together.
                spatial.material = lavalVisibleCustomMaterial
            }
        }

        //apply transparent polygon material to transparent geometries.
        yamaTransparentMaterialPhysics.apply {
            // Zero alpha in Ambient and Diffuse, with alpha blending, makes these surfaces
            // invisible while they stay in the scene graph.
            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA(1.0f, 1f, 1f, 0.0f))
            setColor("Diffuse",  ColorRGBA(1.0f, 1f, 1f, 0.0f))
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        }
        transparentPolyGonList.forEach {
            (levelScene.getChild(it) as Geometry).apply {
                // The transparent bucket draws them after opaque geometry, as alpha blending
                // requires.
                queueBucket = RenderQueue.Bucket.Transparent
                material = yamaTransparentMaterialPhysics
            }
        }
        lavaConfigurationComplete = true
        return levelScene
    }

    /**
     * Besides the base teardown, it cancels pending lava checks, releases the boss's multi-throw
     * controls, detaches the lava and thrown objects, and clears the lava edge caches so that
     * initializeNPCPosition can rebuild them.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)
        lavaPolyCheckScope.coroutineContext.cancelChildren()
        // Runs only when a boss entry with npcData exists; the cast requires that npcData to be a
        // YamaDevaNPC.
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.npcData?.let {
            (it as YamaDevaNPC).multiThrowControlMap.forEach { (_, cntrl) ->
                cntrl.cleanMultiThrowControl()
            }
        }
        (app as LegendsOfRaavana?)?.apply {
            // lavaVisible was attached to levelSceneRootNode, not to the level scene node, so it
            // is detached from there.
            levelSceneRootNode.detachChild(lavaVisible)
            NpcMultiThrowableRootNode.detachAllChildren()
        }
        lavaConfigurationComplete = false
        clearLavaCoeffCientCaches()
    }

    /**
     * Each frame it advances the lava animation, launches a background lava check when the gate
     * allows, and applies any death a finished check has flagged.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
        if(lavaConfigurationComplete) {
            lavalVisibleCustomMaterial.apply {
                setFloat("Time1", lavaTimer)
                setFloat("Time2", lavaTimer)
            }
            // The clock climbs by 0.005 per second, so it passes 2.0 after about 400 seconds; the
            // modulo then folds it back below 1, for example 2.00004 becomes 0.00004.
            if (lavaTimer <= 2.0f) lavaTimer += 0.005f * tpf
            else lavaTimer %= 1
        }
        else lavaTimer = 0f
        currentLavaPolyCheckTime += tpf
        // A check whose flag is still set one second after launch stops blocking; the flag is
        // forced back to false. A new check then launches only while the player has health above
        // 0, no check is in progress, and 0.35 seconds have passed.
        if(currentLavaPolyCheckTime >= 1.0f) lavaPolyCheckInProgress = false
        //Lava Collision Check
        if ((application as LegendsOfRaavana).playerCharacterControl.npcData.npcGameState.currentHealth > 0 && !lavaPolyCheckInProgress && currentLavaPolyCheckTime >= 0.35f) {
            // Asks any leftover check to stop before a new one starts.
            lavaPolyCheckScope.coroutineContext.cancelChildren()
            // Cloned on the render thread, so the coroutine works on a snapshot rather than on the
            // live translation.
            val playerLoc = (application as LegendsOfRaavana).playerCharacterControl.npcData.holderNode.localTranslation.clone()
            lavaPolyCheckScope.launch {
                lavaPolyCheckInProgress = true
                try {
                    // Map order is cave, lavaPoly66, lavaPoly70; the first outline found to
                    // contain the player ends the loop.
                    for (it in lavaPolygonsVerticesMap) {
                        if (playerLoc.y <= lavaPolyGonYthresholdMap[it.key]!!) {
                            if (checkIfPlayerInsideLavaPolyGon(
                                    Vector2f(playerLoc.x, playerLoc.z),
                                    it.key,
                                    it.value
                                )
                            ) {
                                // Only the flag is set here; health is changed later, on the
                                // update thread.
                                playerDeadDueToLava = true
                                break
                            }
                        }
                    }
                    // The flag is cleared on normal finish and on cancellation alike, so a later
                    // gate can open.
                    lavaPolyCheckInProgress = false
                } catch (e: CancellationException) {
                    lavaPolyCheckInProgress = false
                }
            }
            // Reset at launch, so the next check comes no sooner than 0.35 seconds later.
            currentLavaPolyCheckTime = 0f
        }
        // Health drops to zero with the hit flag set, the check timer restarts, and remaining
        // checks are cancelled. Because the launch gate requires health above 0, no new check
        // starts afterwards.
        if(playerDeadDueToLava) {
            (application as LegendsOfRaavana).playerCharacterControl.npcData.npcGameState.apply {
                isHitByPlayerOrNPC = true
                currentHealth = 0.0f
            }
            currentLavaPolyCheckTime = 0f
            playerDeadDueToLava = false
            lavaPolyCheckScope.coroutineContext.cancelChildren()
        }
    }

    /**
     * Hands the portal transition to portalLevelTransitionManagement with this state and the boss
     * control; map lookup gives null when no boss entry is registered.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        (application as LegendsOfRaavana?)?.apply {
            portalLevelTransitionManagement(
                this,
                this@YamaLokAppState,
                tpf,
                bossAndGuardsControlMap[BossAndGuardEnum.BOSS]
            )
        }
    }

    override fun hasLevelMissionTaskFailed() = super.hasLevelMissionTaskFailed()

    /**
     * Ray-parity test: it takes a segment from pointOutSidePolyGon to the player and counts the
     * outline edges it crosses, and an odd count means inside. For a player at (200, 0) tested
     * against lavaPoly66, the segment from (500, 500) crosses only the edge from (419.35, -384.06)
     * to (379.55, 385.64), near z = 306, so the count is 1 and the player is inside. polyGonKey
     * must name the same outline as polyGon, because it selects the cached coefficients.
     */
    fun checkIfPlayerInsideLavaPolyGon(
        playerLocXZ: Vector2f,
        polyGonKey: String = lavaPoly66,
        polyGon: Array<Vector2f>
    ): Boolean {
        var edgeIntersectionCount = 0
        for (index in polyGon.indices) {
            val currentEdgeStart: Vector2f
            val currentEdgeEnd: Vector2f
            val currentEdgeCoeffValue: Array<Float>?
            if(index == polyGon.lastIndex) {
                currentEdgeStart = polyGon[index]
                currentEdgeEnd = polyGon[0]
                // Null when the cache has not been built or has been cleared; the null is passed
                // on to checkIfSegmentsIntersects as cachedCoeff.
                currentEdgeCoeffValue = lavalCachedCoefficient[polyGonKey]?.get(index)
            }
            else {
                currentEdgeStart = polyGon[index]
                currentEdgeEnd = polyGon[index+1]
                currentEdgeCoeffValue = lavalCachedCoefficient[polyGonKey]?.get(index)
            }
            if(checkIfSegmentsIntersects(
                    p1 = pointOutSidePolyGon,
                    p2 = playerLocXZ,
                    edgeV1 = currentEdgeStart,
                    edgeV2 = currentEdgeEnd,
                    cachedCoeff = currentEdgeCoeffValue
                )) edgeIntersectionCount++
        }
        // The and 1 tests the lowest bit, so 1 or 3 crossings mean inside and 0 or 2 mean outside.
        return (edgeIntersectionCount and 1) == 1
    }

    /**
     * Precomputes findCoefficientforPoints for every lava edge, in the same edge order
     * checkIfPlayerInsideLavaPolyGon uses, so slot i always belongs to the edge from vertex i to
     * the next. initializeNPCPosition calls it at the end of NPC setup.
     */
    fun buildLavaCachedCoeffvalue() {
        lavaPolygonsVerticesMap.forEach{ edgePolyGonEntry ->
            repeat(edgePolyGonEntry.value.size) { index ->
                val currentEdgeCoeffValue : Array<Float>?
                if(index == edgePolyGonEntry.value.lastIndex) {
                    currentEdgeCoeffValue = findCoefficientforPoints(
                        edgeV1 = edgePolyGonEntry.value[index],
                        edgeV2 = edgePolyGonEntry.value[0]
                    )
                }
                else {
                    currentEdgeCoeffValue = findCoefficientforPoints(
                        edgeV1 = edgePolyGonEntry.value[index],
                        edgeV2 = edgePolyGonEntry.value[index+1]
                    )
                }
                // Relies on lavalCachedCoefficient holding an array for every key of
                // lavaPolygonsVerticesMap, sized to that outline's vertex count.
                lavalCachedCoefficient[edgePolyGonEntry.key]!![index] = currentEdgeCoeffValue
            }
        }
    }

    /**
     * Nulls each slot rather than replacing the arrays, so the lazy map and its fixed-size arrays
     * are reused by the next buildLavaCachedCoeffvalue.
     */
    fun clearLavaCoeffCientCaches() {
        lavalCachedCoefficient.forEach { (_,coeffCache)->
            repeat(coeffCache.size) {
                coeffCache[it] = null
            }
        }
    }

    /**
     * Maps type numbers to controls: 0 makes a lizard, 1 a buffalo and any other number a deva.
     * initializeNPCPosition asks for 0 and 1 for regular NPCs, 2 for the boss and 1 for guards.
     */
    override fun createNewNPC(assetManager: AssetManager, rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?, currWeaponType: WeaponType?, currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>, npcTypeNumber: Int): NpcControlAbstract {
        return when(npcTypeNumber) {
            0 -> {
                YamaLizardControl(
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState,
                    renderManager = renderManager,
                    currWeaponType = currWeaponType,
                    currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone,
                    materialMap = materialMap
                )
            }
            1-> {
                YamaBuffaloControl(
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState,
                    renderManager = renderManager,
                    currWeaponType = currWeaponType,
                    currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone,
                    materialMap = materialMap
                )
            }
            else -> {
                // Unlike the other two, the deva control is given the application itself instead
                // of the asset manager, root node and render manager.
                YamaDevaControl(
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    application as LegendsOfRaavana,
                    bulletAppState = bulletAppState,
                    currWeaponType = currWeaponType,
                    currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone,
                    materialMap = materialMap
                )
            }
        }
    }

    /**
     * Creates and attaches the regular NPCs, scatters them over random markers of the current
     * polygroup, places the boss and guards, and finally fills the lava edge cache.
     */
    override fun initializeNPCPosition() {
        (application as LegendsOfRaavana).apply {
            repeat(MAX_NPC_FOR_LEVEL){ npcIndex ->
                val npcTypeNumber: Int
                // The first three NPC slots become lizards (type 0) and every later slot a buffalo
                // (type 1); with eight slots, say, that is three lizards and five buffalo.
                if(npcIndex < 3) npcTypeNumber = 0
                else npcTypeNumber = 1
                createAndAttachNewNPC(
                    assetManager,
                    rootNode,
                    this@YamaLokAppState.bulletAppState,
                    renderManager,
                    null,
                    null,
                    null,
                    materialForEachVFXType,
                    npcTypeNumber
                )
            }
            // Draws MAX_NPC_FOR_LEVEL random markers from the polygroup the player is currently
            // in, and hands them to configureNPCControlHelper to place the NPCs.
            val randomPolyGonMarkerMap = fetchListOfRandomMarkerForCurrentGroup(
                mapOfPolyToNPCIndices = polygonCheckContainer.mapOfPolygonsToNpcIndices,
                length = MAX_NPC_FOR_LEVEL,
                group = polygonCheckContainer.currentPolyGroup.get()
            )
            configureNPCControlHelper(randomPolyGonMarkerMap)
            // The deva boss (type 2) and buffalo guards (type 1) go to polygroup 4, which holds
            // markers 51 to 81, including the boss markers 77 and 79.
            initializeBossAndGuardPosition(
                bossTypeNumber = 2,
                guardsTypeNumber = 1,
                group = 4
            )
            // Built last; until it runs, the lava test passes null coefficients.
            buildLavaCachedCoeffvalue()
        }
    }

    override fun configureLevelNPCWeapons() {

    }

    override fun configureLevelLights() {
        super.configureLevelLights()
        (application as LegendsOfRaavana).apply {
            al.apply {
                color = ColorRGBA.White.mult(0.88f)
            }
            sun.apply {
                // fromRGBA255 turns 208, 208, 240 into about 0.82, 0.82, 0.94, a faint bluish
                // white, and the factor of 4 brightens it well past 1.
                color = ColorRGBA.fromRGBA255(208,208,240,1).mult(4f)
                // Normalised to about (-0.36, -0.78, -0.52): mostly downward, slanted toward
                // negative x and z.
                direction = Vector3f(-0.35f,-0.75f,-0.5f).normalizeLocal()
            }
        }
    }

    override fun restartLevel() {
    }
}
