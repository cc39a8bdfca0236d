/*
 * Builds and runs a level that adds boulder launchers and boulder slides to the shared level base.
 * It declares the level's terrain, material and texture tables, its walkable polygon groups, the
 * marker graphs for NPC and boss movement, and the placements of 4 launchers and 10 slides.
 * attachTerrainAndLevelScene clones the launcher and slide models and gives them materials,
 * physics and controls. initializeBoulderInfo then creates the rock bodies and ties each small
 * rock to a slide and each big rock to a launcher through BoulderState. Each frame, update turns
 * close, fast rocks into armour or health damage, or steps the death animation once the player is
 * dead. restartLevel and removeTerrainAndLevelScene act on the control lists and boulderInfo that
 * attach last filled.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.SwargaLokAppStateMethods
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.BoulderLauncherControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.BoulderRigidBodyWithPhysicsTickControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.BoulderSlideControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VayuArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VayuDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Level state that supplies the level data and hooks LevelAppStateAbstract asks for, and adds
 * boulder launchers, boulder slides and their rocks on top of them.
 */
class VayuLokAppState :
    LevelAppStateAbstract(), SwargaLokAppStateMethods {

    override var mapBoundsForLevel: MapBounds? = null
    override val levelHasCollectibles = false
    override val gameLevel = 9
    override val gameSubLevel = 2
    override val portalPositionForLevelIfAny: Vector3f = Vector3f(320.83f, 400.78f, -1030.60f)

    /**
     * Its x of 800 is larger than the x of every vertex in mapOfAllPolyGons (the largest is
     * 679.5), so this point lies outside all four polygons.
     */
    override val pointOutSidePolyGon = Vector2f(800f, -650f)
    override val initialPlayerPosition = Vector3f(-184.33f, 370.09f, -782.52f)
    /**
     * Must be a key of polygonCheckContainer.mapOfAllPolyGons; group 2's NPC markers include
     * marker 1, the marker closest to initialPlayerPosition.
     */
    override val initialPlayerPolyGroup = 2
    override val initialPlayerViewDirection = Vector3f(1f, 0f, -0.80f)
    /**
     * The material for this terrain is loaded from terrainMaterialAddress, and the 16 × 16 scales
     * below tile its texture.
     */
    override val terrainAssetAddress =
        "Models/Swarga Lok/VayuLok/Terrain/Terrain.j3o"
    override val terrainMaterialAddress =
        "Materials/Generated/Swarga Lok/Vayu Lok/Terrain.j3m"
    override val terrainTextureScaleX = 16f
    override val terrainTextureScaleY = 16f
    override val levelSceneAssetAddress =
        "Models/Swarga Lok/VayuLok/LevelScenes/LevelScene.j3o"
    /**
     * Each name is relative to the folder prefix added in listOfMaterials, and the trailing
     * numbers give the position that geometryMaterialsIndex and attachTerrainAndLevelScene use to
     * pick an entry.
     */
    override val listOfMaterialNames = arrayOf(
        "Vayu Lok/Terrain.j3m",//0
        "Vayu Lok/VayuBoulderSlide.j3m",//1
        "Vayu Lok/VayuBoulderLauncher.j3m",//2
        "MultipleIslands/HeavenStoneSlab.j3m",//3
        "MultipleIslands/HeavenMarbles.j3m",//4
    )
    /**
     * Prepends the shared folder, so index 0 becomes "Materials/Generated/Swarga Lok/Vayu
     * Lok/Terrain.j3m", the same path as terrainMaterialAddress; index 1 is used for slides and
     * index 2 for launchers.
     */
    override val listOfMaterials =
        listOfMaterialNames.map { "Materials/Generated/Swarga Lok/$it" }.toTypedArray()

    /**
     * Spread operators expand the Array(n) blocks in place, so each *Array(4) adds four separate
     * Vector2f(1f, 1f) entries rather than one nested array.
     */
    override val textureScaleArray = arrayOf(
        Vector2f(6f, 4f), Vector2f(6f, 4f), Vector2f(1f, 1f),
        Vector2f(1f, 1f), *Array(4) { Vector2f(1f, 1f) }, Vector2f(10f, 10f),
        Vector2f(1f, 1f), Vector2f(1f, 1f), Vector2f(10f, 10f),
        Vector2f(10f, 10f), *Array(4) { Vector2f(1f, 1f) },
        Vector2f(10f, 10f), Vector2f(10f, 10f),
        *Array(3) { Vector2f(1f, 1f) }, Vector2f(10f, 10f), Vector2f(1f, 1f),
        Vector2f(1f, 1f), Vector2f(1f, 1f), Vector2f(1f, 1f),
        Vector2f(6f, 4f), Vector2f(3f, 2f), Vector2f(10f, 10f), Vector2f(10f, 10f)
    )
    /**
     * Expands the same way as textureScaleArray; its values are 0, 3 and 4, which are positions in
     * listOfMaterials, so 3 picks HeavenStoneSlab.j3m and 4 picks HeavenMarbles.j3m.
     */
    override val geometryMaterialsIndex = arrayOf(
        *Array(4) { 4 }, *Array(4) { 3 },
        0,
        3, 3, 0, 0,
        3, 3, 3, 3,
        0,
        0, 3, 3, 3,
        0, 3, 3, 3,
        3, 4, 3, 0, 0
    )
    /**
     * Empty because the level gives no per-node texture scales or node materials.
     */
    override val nodeTextureScaleArray =
        arrayOf<Vector2f>()

    override val nodeMaterialsIndex = arrayOf<Int>()

    /**
     * Polygon keys are the group numbers used everywhere else in this file. The NPC index lists
     * split markers 1 to 52 so that each marker appears in exactly one group: 7 in group 1, 15 in
     * group 2, 24 in group 3 and 6 in group 4. Group 3 shares vertices with groups 1, 2 and 4, for
     * example (137.5420, -972.3886) with 1 and 2 and (386.7530, -1141.3708) with 1 and 4.
     */
    override val polygonCheckContainer =
        PolygonCheckContainer(
            mapOfAllPolyGons = mapOf(
                1 to arrayOf(
                    Vector2f(386.753f, -1141.3708f),
                    Vector2f(234.4610f, -1107.0281f),
                    Vector2f(132.1991f, -1056.8055f),
                    Vector2f(137.5420f, -972.3886f),
                    Vector2f(-417.9040f, -888.4851f),
                    Vector2f(204.2876f, -1497.9138f)
                ),
                2 to arrayOf(
                    Vector2f(503.7105f, -979.9934f),
                    Vector2f(360.6332f, -945.9180f),
                    Vector2f(249.7416f, -857.5175f),
                    Vector2f(168.5304f, -889.5745f),
                    Vector2f(137.5420f, -972.3886f),
                    Vector2f(-417.9040f, -888.4851f),
                    Vector2f(-20.6585f, -633.2269f),
                    Vector2f(529.7417f, -767.2374f)
                ),
                3 to arrayOf(
                    Vector2f(137.5420f, -972.3886f),
                    Vector2f(168.5304f, -889.5745f),
                    Vector2f(249.7416f, -857.5175f),
                    Vector2f(360.6332f, -945.9180f),
                    Vector2f(503.7105f, -979.9934f),
                    Vector2f(386.7530f, -1141.3708f),
                    Vector2f(234.4610f, -1107.0281f),
                    Vector2f(132.1991f, -1056.8055f)
                ),
                4 to arrayOf(
                    Vector2f(386.7530f, -1141.3708f),
                    Vector2f(503.7105f, -979.9934f),
                    Vector2f(679.5040f, -1362.8500f)
                )
            ),
            mapOfPolygonsToNpcIndices = mapOf(
                1 to ((6..8).toMutableList() + arrayOf(33, 34, 36, 37)).toTypedArray(),
                2 to ((1..5).toMutableList() + (9..18)).toTypedArray(),
                3 to ((19..32).toMutableList() + (43..50) + arrayOf(35, 38)).toTypedArray(),
                4 to ((39..42).toMutableList() + arrayOf(51, 52)).toTypedArray()
            )
        )

    /**
     * These counts drive the creation loops in attachTerrainAndLevelScene, and the loops index
     * levelBoulderLauncherTransforms and levelBoulderSlideTransforms with them, so each transform
     * list needs at least this many entries.
     */
    val MAX_BOULDER_LAUNCHER_IN_LEVEL = 4
    val MAX_BOULDER_SLIDE_IN_LEVEL = 10
    /**
     * These three nodes are created once per state and are reused on every attach; attach adds
     * them to rootNode only when missing, and removeTerrainAndLevelScene empties and detaches
     * them.
     */
    val vayuLokBoulderLauncherRootNode = Node("VayuLokLevelBoulderLauncherRoot")
    //to contain all the boulder launchers of the level
    val vayuLokBoulderSlideRootNode = Node("VayuLokLevelBoulderSlideRoot")
    //to contain all boulder slides of the level
    val vayuBoulderRocksRootNode = Node("VayuBouldersRootNode")
    //contains the  launched rocks

    val vayuLokBoulderLauncherAssetAddress =
        "Models/Swarga Lok/VayuLok/LevelScenes/LevelBoulderLauncher.j3o"
    val vayuLokBoulderSlideAssetAddress =
        "Models/Swarga Lok/VayuLok/LevelScenes/LevelBoulderSlide.j3o"
    val vayuLokBoulderBigRockAssetAddress =
        "Models/Swarga Lok/VayuLok/LevelScenes/LevelBoulderBig.j3o"
    val vayuLokBoulderSmallRockAssetAddress =
        "Models/Swarga Lok/VayuLok/LevelScenes/LevelBoulderSmall.j3o"

    /**
     * Holds the live rock bodies; initializeBoulderInfo refills it and update, restartLevel and
     * removeTerrainAndLevelScene read or clear it.
     */
    val boulderInfo = BoulderInfo()

    /**
     * Walks the launcher model by child position (child 0, then its child 2, then that node's
     * child 1), so the launcher asset must keep that hierarchy or the casts fail; the world
     * translation includes the launcher's own placement and rotation.
     */
    fun getBoulderLauncherRockPosition(launcherNode: Node): Vector3f {
        return (launcherNode.getChild(0) as Node)
            .getChild(2)
            .let {
                (it as Node)
                    .getChild(1)
                    .worldTranslation //Transform inherited from parent Nodes
            }

    }

    /**
     * Same walk as for launchers, but through child 1 of the first child, matching the slide
     * asset's hierarchy.
     */
    fun getBoulderSlideRockPosition(slideNode: Node): Vector3f {
        return (slideNode.getChild(0) as Node)
            .getChild(1)
            .let {
                (it as Node)
                    .getChild(1)
                    .worldTranslation //Transform inherited from parent Nodes
            }
    }

    /**
     * Angles are written in degrees as (x, y, z), mapped to radians element by element and given
     * to Quaternion.fromAngles; only the y (yaw) angle is non-zero, so each launcher turns about
     * the vertical axis, for example -94.66° becomes about -1.652 rad.
     */
    val levelBoulderLauncherTransforms = listOf(
        Transform(
            Vector3f(250.1785f, 436.53513f, -826.09125f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -94.66349f, 0f)
                    .map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(243.54025f, 436.53513f, -795.3309f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 120.66484f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(77.26845f, 409.43234f, -1051.1337f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -30.212286f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(177.67108f, 413.32465f, -968.6372f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 116.7418f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        )
    )

    /**
     * Ten placements, one per slide created in attachTerrainAndLevelScene, built the same
     * degree-to-radian way; the first two share the same yaw of -86.62°.
     */
    val levelBoulderSlideTransforms = listOf(
        Transform(
            Vector3f(136.73541f, 436.8663f, -995.7202f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -86.61573f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(134.42715f, 436.73587f, -1026.9513f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -86.61573f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(207.51924f, 434.04367f, -869.4163f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -19.706347f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(175.22078f, 429.75803f, -886.2448f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -30.251772f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(276.76276f, 437.02173f, -867.20795f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 30.627115f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(Vector3f(305.4086f, 436.42645f, -893.09827f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 43.13791f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(277.67703f, 431.33673f, -1080.5314f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -119.98828f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(328.82153f, 427.7918f, -968.75476f),
            Quaternion().fromAngles(
                floatArrayOf(0f, -28.555809f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(176.56186f, 434.44095f, -1087.4492f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 9.780713f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        ),
        Transform(
            Vector3f(213.4631f, 429.0238f, -1098.8157f),
            Quaternion().fromAngles(
                floatArrayOf(0f, 18.150257f, 0f).map { it * FastMath.DEG_TO_RAD }.toFloatArray()
            )
        )
    )

    /**
     * markersMap gives each marker number a world position, and pathConnectivityMap lists its
     * neighbours; markers 1, 49, 50 and 52 have a single neighbour.
     * pathGraphForDifferentGroupsMap[from][to] maps each marker of group "from" to its next marker
     * toward group "to". For example, group 2 to 1 gives 1→2→3→4→5→6, and 6 belongs to group 1.
     * groupConnectivityPathGraph lists, for the other groups in ascending order, a group that has
     * a direct table; group 4's only table leads to group 3, so its array is 3, 3, 3. The boss map
     * is one-way in places: 46 only leads to 45, and 26, 27 and 28 lead on to marker 50.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = PathFindingMapsContainer(
        markersMap = mapOf(
            1 to Vector3f(-110.2844f, 382.5182f, -790.538f),
            2 to Vector3f(-78.3638f, 387.2450f, -840.3374f),
            3 to Vector3f(-60.0936f, 392.3131f, -853.2403f),
            4 to Vector3f(33.5414f, 388.7529f, -903.9135f),
            5 to Vector3f(51.0402f, 389.7795f, -918.0764f),
            6 to Vector3f(30.2297f, 388.9351f, -1020.4964f),
            7 to Vector3f(100.2507f, 391.0013f, -1076.3173f),
            8 to Vector3f(116.2275f, 391.9909f, -999.7106f),
            9 to Vector3f(121.0725f, 393.0749f, -940.5477f),
            10 to Vector3f(96.4588f, 393.0749f, -916.2360f),
            11 to Vector3f(134.2889f, 393.2262f, -901.1442f),
            12 to Vector3f(170.7183f, 394.0281f, -860.0722f),
            13 to Vector3f(223.6360f, 396.3146f, -813.1038f),
            14 to Vector3f(183.4085f, 391.1306f, -787.5452f),
            15 to Vector3f(121.8713f, 390.2449f, -838.4667f),
            16 to Vector3f(268.4124f, 397.7261f, -806.2152f),
            17 to Vector3f(313.5021f, 395.3252f, -868.5265f),
            18 to Vector3f(339.8043f, 392.7868f, -919.5654f),
            19 to Vector3f(289.0785f, 392.9179f, -931.1510f),
            20 to Vector3f(255.1026f, 394.5180f, -895.6649f),
            21 to Vector3f(219.2621f, 399.9399f, -906.7923f),
            22 to Vector3f(204.4313f, 400.8579f, -903.9569f),
            23 to Vector3f(186.1623f, 401.4591f, -922.1785f),
            24 to Vector3f(173.3343f, 406.7281f, -936.5118f),
            25 to Vector3f(181.9273f, 406.7281f, -951.3675f),
            26 to Vector3f(216.8820f, 405.9954f, -964.0386f),
            27 to Vector3f(198.8111f, 404.8253f, -1002.7946f),
            28 to Vector3f(207.6835f, 406.1436f, -981.3913f),
            29 to Vector3f(210.0151f, 392.4895f, -929.5853f),
            30 to Vector3f(165.8464f, 394.6032f, -993.3846f),
            31 to Vector3f(214.6413f, 392.8917f, -1070.0996f),
            32 to Vector3f(266.3533f, 392.4889f, -1090.8520f),
            33 to Vector3f(284.1718f, 391.1869f, -1148.9886f),
            34 to Vector3f(306.9964f, 392.1905f, -1147.0128f),
            35 to Vector3f(324.8922f, 393.3002f, -1130.0870f),
            36 to Vector3f(224.3427f, 391.1927f, -1132.6018f),
            37 to Vector3f(146.5627f, 393.4178f, -1097.9025f),
            38 to Vector3f(357.7264f, 394.3090f, -1105.5157f),
            39 to Vector3f(391.6654f, 396.0392f, -1146.6475f),
            40 to Vector3f(418.5942f, 396.3383f, -1151.6975f),
            41 to Vector3f(441.1690f, 401.7235f, -1145.3254f),
            42 to Vector3f(482.9467f, 408.4463f, -1161.1809f),
            43 to Vector3f(400.5795f, 392.4151f, -1015.2646f),
            44 to Vector3f(387.7184f, 390.5869f, -986.5405f),
            45 to Vector3f(340.4262f, 393.5933f, -988.4323f),
            46 to Vector3f(327.1085f, 395.7935f, -1012.9703f),
            47 to Vector3f(302.8299f, 395.7628f, -1020.4209f),
            48 to Vector3f(303.9216f, 395.8747f, -1037.6285f),
            49 to Vector3f(324.6966f, 395.7935f, -1051.2457f),
            50 to Vector3f(251.0778f, 393.1301f, -997.1542f),
            51 to Vector3f(514.5198f, 413.1841f, -1211.8022f),
            52 to Vector3f(539.3959f, 418.1148f, -1228.6575f),
        ),
        pathConnectivityMap = mapOf(
            1 to arrayOf(2),
            2 to arrayOf(1, 3),
            3 to arrayOf(2, 4),
            4 to arrayOf(3, 5),
            5 to arrayOf(4, 6, 15, 10),
            6 to arrayOf(5, 7),
            7 to arrayOf(8, 6, 37),
            8 to arrayOf(7, 9),
            9 to arrayOf(10, 11, 8),
            10 to arrayOf(9, 11, 5),
            11 to arrayOf(12, 9),
            12 to arrayOf(13, 11),
            13 to arrayOf(12, 16, 14),
            14 to arrayOf(13, 15),
            15 to arrayOf(14, 5),
            16 to arrayOf(13, 17),
            17 to arrayOf(16, 18),
            18 to arrayOf(19, 17),
            19 to arrayOf(18, 20, 29),
            20 to arrayOf(19, 21),
            21 to arrayOf(20, 22),
            22 to arrayOf(21, 23),
            23 to arrayOf(22, 24),
            24 to arrayOf(25, 23),
            25 to arrayOf(26, 24),
            26 to arrayOf(27, 25, 28, 29),
            27 to arrayOf(26, 28, 30),
            28 to arrayOf(27, 26, 30),
            29 to arrayOf(30, 19),
            30 to arrayOf(29, 31),
            31 to arrayOf(30, 32),
            32 to arrayOf(31, 33, 36),
            33 to arrayOf(32, 34),
            34 to arrayOf(33, 35),
            35 to arrayOf(34, 38),
            36 to arrayOf(32, 37),
            37 to arrayOf(7, 36),
            38 to arrayOf(35, 39, 43),
            39 to arrayOf(40, 38),
            40 to arrayOf(39, 41),
            41 to arrayOf(40, 42),
            42 to arrayOf(41, 51),
            43 to arrayOf(38, 44),
            44 to arrayOf(43, 45),
            45 to arrayOf(46, 44),
            46 to arrayOf(47, 45),
            47 to arrayOf(46, 50, 48),
            48 to arrayOf(47, 49),
            49 to arrayOf(48),
            50 to arrayOf(47),
            51 to arrayOf(42, 52),
            52 to arrayOf(51),
        ),
        pathGraphForDifferentGroupsMap = mapOf(
            1 to mapOf(
                2 to mapOf(6 to 5, 7 to 8, 8 to 9, 33 to 32, 34 to 33, 36 to 32, 37 to 36),
                3 to mapOf(6 to 7, 7 to 37, 8 to 7, 33 to 32, 34 to 33, 36 to 32, 37 to 36),
                4 to mapOf(6 to 7, 7 to 37, 8 to 7, 33 to 34, 34 to 35, 36 to 32, 37 to 36)
            ),

            2 to mapOf(
                1 to mapOf(
                    1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6,
                    9 to 8, 10 to 5, 11 to 9, 12 to 11, 13 to 12,
                    14 to 15, 15 to 5, 16 to 13, 17 to 18, 18 to 19
                ),
                3 to mapOf(
                    1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6,
                    9 to 8, 10 to 9, 11 to 12, 12 to 13, 13 to 16,
                    14 to 13, 15 to 14, 16 to 17, 17 to 18, 18 to 19
                )
            ),

            3 to mapOf(
                1 to mapOf(
                    19 to 29, 20 to 21, 21 to 22, 22 to 23, 23 to 24,
                    24 to 25, 25 to 26, 26 to 28, 27 to 30, 28 to 30,
                    29 to 30, 30 to 31, 31 to 32,
                    32 to 36, 35 to 34, 38 to 35,
                    43 to 38, 44 to 43, 45 to 44, 46 to 45, 47 to 46, 48 to 47,
                    49 to 48, 50 to 47
                ),
                2 to mapOf(
                    19 to 18, 20 to 19, 21 to 20, 22 to 21, 23 to 22,
                    24 to 23, 25 to 24, 26 to 29, 27 to 30, 28 to 26,
                    29 to 19, 30 to 29,
                    31 to 30, 32 to 31, 35 to 34, 38 to 35,
                    43 to 38, 44 to 43, 45 to 44, 46 to 45, 47 to 46, 48 to 47,
                    49 to 48, 50 to 47
                ),
                4 to mapOf(
                    19 to 29, 20 to 19, 21 to 22, 22 to 29, 23 to 29, 24 to 23, 25 to 24,
                    26 to 28, 27 to 30, 28 to 30, 29 to 30, 30 to 31, 31 to 32, 32 to 33,
                    35 to 38, 38 to 39,
                    43 to 38, 44 to 43, 45 to 44, 46 to 45, 47 to 46, 48 to 47,
                    49 to 48, 50 to 47
                )
            ),

            4 to mapOf(
                3 to mapOf(
                    39 to 38, 40 to 39, 41 to 40, 42 to 41, 51 to 42, 52 to 51
                )
            ),

        ),
        groupConnectivityPathGraph = mapOf(
            1 to arrayOf(2, 3, 4),
            2 to arrayOf(1, 3, 3),
            3 to arrayOf(1, 2, 4),
            4 to arrayOf(3, 3, 3)
        ),

        bossMarkersList = listOf(50),
        bossPathConnectivityMap = mapOf(
            49 to arrayOf(48),
            48 to arrayOf(49, 47),
            47 to arrayOf(50, 46, 48),
            50 to arrayOf(47),
            46 to arrayOf(45),
            45 to arrayOf(44),
            44 to arrayOf(45, 43),
            43 to arrayOf(38),
            38 to arrayOf(35),
            35 to arrayOf(34),
            34 to arrayOf(35, 33),
            33 to arrayOf(32),
            32 to arrayOf(36, 31),
            36 to arrayOf(32, 37),
            31 to arrayOf(30),
            37 to arrayOf(36),
            30 to arrayOf(31, 29),
            29 to arrayOf(19),
            19 to arrayOf(18, 20, 29),
            18 to arrayOf(19),
            20 to arrayOf(21),
            21 to arrayOf(20, 22),
            22 to arrayOf(23),
            23 to arrayOf(22, 24),
            24 to arrayOf(25),
            25 to arrayOf(26),
            26 to arrayOf(28, 50),
            28 to arrayOf(27, 50),
            27 to arrayOf(50),
            50 to arrayOf(47)
        ),
        emptyMap(),
        bossShortestPathGraphToMount = emptyMap(),
        bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(
            emptyMap(), emptyList(), emptyMap(), emptyList(), -1
        )

    )

    // One (initially empty) coefficient slot per edge of each polygon
    override val cachedCoefficientForPolyEdges by lazy {
        // The !! fails at first access if any of groups 1 to 4 has no polygon; the array sizes
        // follow the vertex counts 6, 8, 8 and 3, since each vertex starts one edge.
        mapOf(
            1 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[1]!!.size) { null },
            2 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[2]!!.size) { null },
            3 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[3]!!.size) { null },
            4 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[4]!!.size) { null }
        )
    }

    private fun updateBoulderInfo() {}

    override fun configureLevelNPCWeapons() {

    }

    /**
     * Filled by createPhysicsAndControlForBoulderLauncher and the slide loop in creation order;
     * initializeBoulderInfo pairs rock i with entry i, so these must be filled before it runs.
     */
    val boulderLauncherControlList = mutableListOf<BoulderLauncherControl>()
    val boulderSlideControlList = mutableListOf<BoulderSlideControl>()

    /**
     * Runs the delayed launcher rotations off the render thread; SupervisorJob keeps one failed
     * child from cancelling the others, and the empty handler discards any exception those
     * children throw.
     */
    val boulderLaunchersAndSlideScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, _ -> }
    )

    /**
     * The base scene is attached first; the boulder roots are then added only if absent, so
     * attaching again after a removal does not add a node twice.
     */
    override fun attachTerrainAndLevelScene() {
        super.attachTerrainAndLevelScene()

        (application as LegendsOfRaavana).rootNode.let { rootNode ->
            if (!rootNode.hasChild(vayuLokBoulderLauncherRootNode)) {
                rootNode.attachChild(vayuLokBoulderLauncherRootNode)
            }
            if (!rootNode.hasChild(vayuLokBoulderSlideRootNode)) {
                rootNode.attachChild(vayuLokBoulderSlideRootNode)
            }
            if (!rootNode.hasChild(vayuBoulderRocksRootNode)) {
                rootNode.attachChild(vayuBoulderRocksRootNode)
            }
        }
        // The launcher model comes from the cache or a fresh load and is used only as a template;
        // each launcher below is a clone of it.
        val launcherNodeRoot = application.assetManager.getFromCache(
            ModelKey(vayuLokBoulderLauncherAssetAddress)
        ) as Node? ?: application.assetManager.loadModel(
            vayuLokBoulderLauncherAssetAddress
        ) as Node
        // The slide template is cloned again per slide in the loop below, so no slide node is
        // shared between instances.
        val boulderSlideNodeRoot = application
            .assetManager.getFromCache(ModelKey(vayuLokBoulderSlideAssetAddress))
            .let { (it as Spatial?)?.clone() as Node? } ?: application.assetManager.loadModel(
            vayuLokBoulderSlideAssetAddress
        ) as Node
        // The loop counter indexes levelBoulderLauncherTransforms, so launcher i gets placement i.
        for (launcher in 0 until MAX_BOULDER_LAUNCHER_IN_LEVEL) {
            val launcherNode = launcherNodeRoot.clone() as Node //clone and add to root
            // Material index 2 is VayuBoulderLauncher.j3m.
            setMaterialForBoulderWeapon(launcherNode, listOfMaterials[2])

            vayuLokBoulderLauncherRootNode.attachChild(launcherNode)
            // Gives the launcher its kinematic body and BoulderLauncherControl and records the
            // control in boulderLauncherControlList; the returned control is not needed here.
            createPhysicsAndControlForBoulderLauncher(launcherNode)
            launcherNode.localTranslation = levelBoulderLauncherTransforms[launcher].translation
            // The position is set right away, but the rotation is applied 100 ms later through
            // application.enqueue. enqueue runs the change on the jME update thread, where
            // scene-graph changes must happen, because this coroutine runs on Dispatchers.Default.
            boulderLaunchersAndSlideScope.launch {
                delay(100)
                application.enqueue {
                    launcherNode.localRotation = levelBoulderLauncherTransforms[launcher].rotation
                }

            }
        }

        // Creates the 10 slides; the counter indexes levelBoulderSlideTransforms, and material
        // index 1 is VayuBoulderSlide.j3m.
        for (launcher in 0 until MAX_BOULDER_SLIDE_IN_LEVEL) {
            val boulderSlideNode = boulderSlideNodeRoot.clone() as Node
            setMaterialForBoulderWeapon(boulderSlideNode, listOfMaterials[1])
            // The slide control is added to the node and to boulderSlideControlList in the same
            // step, so list order matches creation order and the slide transform order.
            boulderSlideNode.addControl(
                BoulderSlideControl(
                    assetManager = application.assetManager,
                    slideRootNode = boulderSlideNode,
                    null,
                    playerCharacterControl = (application as LegendsOfRaavana).playerCharacterControl
                ).apply { boulderSlideControlList.add(this) })
            boulderSlideNode.localTranslation = levelBoulderSlideTransforms[launcher].translation
            boulderSlideNode.localRotation = levelBoulderSlideTransforms[launcher].rotation
            vayuLokBoulderSlideRootNode.attachChild(boulderSlideNode)
        }

        // Must come after both loops, because it looks up boulderLauncherControlList[i] for 4 big
        // rocks and boulderSlideControlList[i] for 10 small rocks.
        initializeBoulderInfo()
    }


    /**
     * Each pair couples a rock's BoulderState with its physics body; the busy counters start at 0
     * and restartLevel sets them back to 0.
     */
    data class BoulderInfo(
        val listOfSmallBoulders: MutableList<Pair<BoulderState, RigidBodyControl>> = mutableListOf(),
        val listOfBigBoulders: MutableList<Pair<BoulderState, RigidBodyControl>> = mutableListOf(),
        var currentBusySmallBoulders: Int = 0,
        var currentBusyBigBoulders: Int = 0
    )

    /**
     * While the player is alive, rock damage is checked and health is then checked for death; once
     * dead, the death animation is stepped by hand. The fall-off check runs every frame in either
     * case.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
        (application as LegendsOfRaavana).let {
            if (!it.playerCharacterControl.npcData.npcGameState.isDead) {
                // Rock hits are skipped while levelTransitionInProgress is true, but the
                // health-based death check below still runs.
                if (!it.levelTransitionInProgress) {
                    //Only check hit damage while no level transition is in progress
                    for (i in boulderInfo.listOfBigBoulders) {
                        // Big rocks use the 4.60 distance and 600 damage, small rocks 3.60 and
                        // 400.
                        checkBoulderCollisionAndUpdateHealth(
                            i, it, bigBouldersCollisionDistance, BIG_BOULDER_DAMAGE_INFLICTED
                        )
                    }
                    for (i in boulderInfo.listOfSmallBoulders) {
                        checkBoulderCollisionAndUpdateHealth(
                            i, it, smallBouldersCollisionDistance, SMALL_BOULDER_DAMAGE_INFLICTED
                        )
                    }
                }
                it.playerCharacterControl.npcData.checkIfPlayerDeadFromHealth(it)
            } else {
                //play dead animation
                val animControl = it.playerCharacterControl.npcData.animControl
                // Read before any action change so that both layers can be advanced from the same
                // time below.
                val upperBodyAnimationTime =
                    animControl.getTime(LegendsOfRaavana.Companion.upperBodyLayerName)
                // The action differs from DeadThrowLRVFX only on the first frame after death; that
                // frame sets the action on both layers, stops movement and hides the hit aura, and
                // later frames skip this block.
                if ((animControl.getCurrentAction(LegendsOfRaavana.Companion.upperBodyLayerName) !=
                            animControl.action("DeadThrowLRVFX"))
                ) {
                    animControl.setCurrentAction(
                        "DeadThrowLRVFX", LegendsOfRaavana.Companion.upperBodyLayerName
                    )
                    animControl.setCurrentAction(
                        "DeadThrowLRVFX",
                        LegendsOfRaavana.Companion.lowerBodyLayerName
                    )
                    // With speed 0 the animation does not advance by itself; the setTime calls
                    // below move it forward by tpf per frame instead.
                    animControl.getCurrentAction(LegendsOfRaavana.Companion.upperBodyLayerName).speed =
                        0.0
                    animControl.getCurrentAction(LegendsOfRaavana.Companion.lowerBodyLayerName).speed =
                        0.0
                    it.playerCharacterControl.npcData.walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                    it.playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always
                }

                // Advances both layers to the upper layer's time plus tpf until that would pass
                // the action length, then leaves the pose on its last reachable frame; for
                // example, at time 1.98 with length 2.0 and tpf 0.03, 2.01 > 2.0, so time stays at
                // 1.98.
                if ((upperBodyAnimationTime + tpf) <= animControl.getCurrentAction(
                        LegendsOfRaavana.Companion.upperBodyLayerName
                    ).length
                ) {
                    animControl.setTime(
                        LegendsOfRaavana.Companion.upperBodyLayerName,
                        upperBodyAnimationTime + tpf
                    )
                    animControl.setTime(
                        LegendsOfRaavana.Companion.lowerBodyLayerName,
                        upperBodyAnimationTime + tpf
                    )
                }
            }

            // Runs whether the player is alive or dead, using the 360 height threshold and the 20
            // fall-velocity limit from the companion object.
            checkIfDeadDueToFallOff(
                initializationDone,
                it,
                YHeightThreshold,
                fallVelocityLimit
            )
        }
    }

    /**
     * Measures the distance from the rock's physics location to the player, or to the mount's
     * first child when mounted. Within distanceMargin, the rock's speed divided by
     * MAX_IMPACT_VELOCITY_LENGTH (15) gives the impact factor. Damage is dealt at most once per
     * rock while damageImpactCounted stays true, and it goes to the armour when armour is donned
     * with a known health, otherwise to the player's health.
     */
    private fun checkBoulderCollisionAndUpdateHealth(
        boulder: Pair<BoulderState, RigidBodyControl>,
        app: LegendsOfRaavana,
        distanceMargin: Float,
        damageFactor: Float = BIG_BOULDER_DAMAGE_INFLICTED
    ) {
        val boulderPosition = boulder.second.physicsLocation
        val distance = if (app.playerCharacterControl.npcData.npcGameState.isMounted) {
            val mountHolderNode = app.playerCharacterControl.npcData.holderNode.getChild(0)
            boulderPosition.distance(mountHolderNode.worldTranslation)
        } else {
            boulderPosition.distance(app.playerCharacterControl.npcData.holderNode.worldTranslation)
        }
        if (distance <= distanceMargin) {
            //Inflict damage
            val npcData = app.playerCharacterControl.npcData.npcGameState
            // Example: a big rock moving at 9 units/s gives 9 / 15 = 0.6, so 600 × 0.6 = 360
            // damage; at 30 units/s the factor of 2 is clamped to 1 below, giving the full 600.
            var boulderImpactVelocityFactor =
                boulder.second.linearVelocity.length().div(MAX_IMPACT_VELOCITY_LENGTH)
            // A factor below 0.2 (speed under 3 units/s) deals nothing and does not set
            // damageImpactCounted, so the same rock can still hurt the player later if it speeds
            // up.
            if (boulderImpactVelocityFactor >= 0.2f && !boulder.first.damageImpactCounted) {
                //Only if velocity factor >= 0.2 of max, counted once to avoid multiple damage hits
                if (app.gameplayViewModel.isArmourDonned && app.gameplayViewModel.currentDonnedArmourHealth.value != null) {
                    // Clamps the factor to at most 1, so damage never exceeds damageFactor.
                    boulderImpactVelocityFactor = if (boulderImpactVelocityFactor <= 1f) {
                        boulderImpactVelocityFactor
                    } else {
                        1f
                    }
                    // With armour on, only the armour takes the damage; the player's health and
                    // hit flags stay unchanged.
                    app.updateArmourHealthHelper(
                        damageDelta = damageFactor * (boulderImpactVelocityFactor)
                    )
                } else {
                    boulderImpactVelocityFactor = if (boulderImpactVelocityFactor <= 1f) {
                        boulderImpactVelocityFactor
                    } else {
                        1f
                    }
                    // Subtracts the damage and marks a hit so the hit animation named here can be
                    // chosen for the player.
                    npcData.currentHealth -= (damageFactor * boulderImpactVelocityFactor)
                    npcData.isHitByPlayerOrNPC = true
                    npcData.hitAnimToBePlayed = "HitThrowVFX"
                    // The death sound starts only on the hit that takes health to zero or below
                    // while the player is not yet marked dead, and only if the sound is not
                    // already playing.
                    if (npcData.currentHealth <= 0f && !npcData.isDead && app.playerOnDeadSound.status != AudioSource.Status.Playing) {
                        app.playerOnDeadSound.play()//play on dead sound if not dead and the sound is not already playing
                    }
                    //update playerHealthScore GUI
                    val currentHealthProportion =
                        (app.playerCharacterControl.npcData.npcGameState.currentHealth * 100 / app.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt()
                    // The score is a whole percent truncated by toInt; for example, a health of
                    // 455 against a MAX_HEALTH of 1000 gives 45.
                    app.gameplayViewModel.setCurrentPlayerHealthScore(score = currentHealthProportion, null)
                }
                // Set after either damage path, so each rock counts at most one hit until this
                // flag is set back to false.
                boulder.first.damageImpactCounted = true
            }
        }
    }

    /**
     * Loads the material from the cache or the asset manager and assigns it to every Geometry
     * under the node.
     */
    private fun setMaterialForBoulderWeapon(
        boulderWeaponNode: Node,
        materialAddress: String
    ) {
        val boulderWeaponMaterial = ((application as LegendsOfRaavana).assetManager.getFromCache(
            MaterialKey(materialAddress)
        ) as Material?) ?: (application as LegendsOfRaavana).assetManager.loadMaterial(
            materialAddress
        )

        boulderWeaponNode.depthFirstTraversal { maceChild ->
            if (maceChild is Geometry) {
                // Tangents are generated for each mesh before the material is assigned, because
                // normal-mapped lighting needs tangent data in the mesh.
                TangentBinormalGenerator.generate((maceChild).mesh)
                maceChild.material = boulderWeaponMaterial
            }
        }

    }

    /**
     * Builds a kinematic body for the launcher, creates the launcher control with it, attaches the
     * control to the model, records it and adds the body to the physics space.
     */
    private fun createPhysicsAndControlForBoulderLauncher(model: Node): BoulderLauncherControl {

        // Box arguments are half-extents, so the shape is 10.5 × 13 × 22 units, shifted by (-0.38,
        // -0.64, 0) from the body's origin.
        val launcherCompoundCollisionShape = CompoundCollisionShape().apply {
            addChildShape(
                BoxCollisionShape(5.25f, 6.50f, 11.00f), Vector3f(-0.38f, -0.64f, 0f)
            )
        }
        // Kinematic bodies follow their spatial's transform instead of being moved by forces, so
        // the 20000 mass does not make the launcher fall or get pushed.
        val launcherRigidBodyControlAttachedToEntityCarrying =
            RigidBodyControl(launcherCompoundCollisionShape, boulderLaunchersAndSlideMass).apply {
                isKinematic = true
            }
        return BoulderLauncherControl(
            assetManager = application.assetManager,
            boulderLauncherRigidBodyControl = launcherRigidBodyControlAttachedToEntityCarrying,
            launcherRootNode = model,
            null,
            playerCharacterControl = (application as LegendsOfRaavana).playerCharacterControl
        ).apply {
            model.addControl(this)
            boulderLauncherControlList.add(this)
            this@VayuLokAppState.bulletAppState.physicsSpace.add(launcherRigidBodyControlAttachedToEntityCarrying)
        }

    }

    /**
     * Clearing the lists and detaching old rocks first lets this run again without duplicating
     * rocks. It creates maxSmallBoulders (10) small rocks tied to slides 0 to 9, then 4 big rocks
     * tied to launchers 0 to 3, and places each rock at its weapon's rock position marked LOADED.
     */
    private fun initializeBoulderInfo() {
        boulderInfo.listOfSmallBoulders.clear()
        boulderInfo.listOfBigBoulders.clear()
        vayuBoulderRocksRootNode.detachAllChildren()
        repeat(maxSmallBoulders) {
            val smallBoulderModelRootNode =
                application.assetManager.getFromCache(ModelKey(vayuLokBoulderSmallRockAssetAddress))
                    .let { (it as Spatial?)?.clone() as Node? } ?: application.assetManager.loadModel(
                    ModelKey(vayuLokBoulderSmallRockAssetAddress)
                ) as Node
            // Rocks share the Boulders.j3m material rather than the launcher or slide materials.
            setMaterialForBoulderWeapon(smallBoulderModelRootNode,  "Materials/Generated/Swarga Lok/MultipleIslands/Boulders.j3m")

            vayuBoulderRocksRootNode.attachChild(smallBoulderModelRootNode)
            val smallBoulderRigidBodyControl =
                createPhysicsForBoulderRocks(smallBoulderModelRootNode)
            // The fifth positional argument is currentSlideControl; with it index i, slide i must
            // already exist.
            val boulderState = BoulderState(
                isBoulderSmall = true,
                boulderNode = smallBoulderModelRootNode,
                boulderLaunchState = BoulderRockLaunchState.NONE,
                currentLauncherControl = null,
                boulderSlideControlList[it]
            )
            boulderInfo.listOfSmallBoulders.add(
                Pair(
                    first = boulderState, second = smallBoulderRigidBodyControl
                )
            )
            // Links in both directions: the slide gets this state and the rock body, and the rock
            // is moved to the slide's rock point.
            with(boulderInfo.listOfSmallBoulders.last().first) {
                currentSlideControl?.let {
                    it.boulderState = this
                    smallBoulderRigidBodyControl.setPhysicsLocation(getBoulderSlideRockPosition(it.slideRootNode))
                    it.boulderRockControl = smallBoulderRigidBodyControl
                    boulderLaunchState = BoulderRockLaunchState.LOADED
                }
            }
        }
        // Uses a literal 4 and boulderLauncherControlList[i], so at least 4 launchers must be
        // created before this loop.
        repeat(4) {
            val bigBoulderModelRootNode =
                application.assetManager.getFromCache(
                    ModelKey(vayuLokBoulderBigRockAssetAddress)
                ).let { (it as Spatial?)?.clone() as Node? } ?: application.assetManager.loadModel(
                    ModelKey(
                        vayuLokBoulderBigRockAssetAddress
                    )
                ) as Node
            setMaterialForBoulderWeapon(bigBoulderModelRootNode,  "Materials/Generated/Swarga Lok/MultipleIslands/Boulders.j3m")
            vayuBoulderRocksRootNode.attachChild(bigBoulderModelRootNode)
            val bigBoulderRigidBodyControl =
                createPhysicsForBoulderRocks(bigBoulderModelRootNode, true)
            val boulderState = BoulderState(
                isBoulderSmall = false,
                boulderNode = bigBoulderModelRootNode,
                boulderLaunchState = BoulderRockLaunchState.NONE,
                currentLauncherControl = boulderLauncherControlList[it],
                currentSlideControl = null
            )
            boulderInfo.listOfBigBoulders.add(Pair(boulderState, bigBoulderRigidBodyControl))
            with(boulderInfo.listOfBigBoulders.last()) {
                // The launcher gets this state and the rock body, and the rock is moved to the
                // launcher's rock point and marked LOADED.
                first.currentLauncherControl?.let {
                    it.boulderState = first
                    bigBoulderRigidBodyControl.setPhysicsLocation(
                        getBoulderLauncherRockPosition(it.launcherRootNode)
                    )
                    it.currentBoulderRockControl = bigBoulderRigidBodyControl
                    first.boulderLaunchState = BoulderRockLaunchState.LOADED
                }
            }
        }
    }

    /**
     * Big rocks get a sphere of radius 2.60 and small rocks 1.7, both with mass 7000. The control
     * is added to the node and the physics space and is registered as a tick listener, so it is
     * called around each physics step; removeTerrainAndLevelScene undoes all three.
     */
    private fun createPhysicsForBoulderRocks(
        boulderNode: Node, isBig: Boolean = false
    ): BoulderRigidBodyWithPhysicsTickControl {

        val rigidBodyCollisionShape = if (isBig) SphereCollisionShape(2.60f)
        else SphereCollisionShape(1.7f)

        return BoulderRigidBodyWithPhysicsTickControl(
            rigidBodyCollisionShape, boulderMass
        ).apply {
            boulderNode.addControl(this)
            with(bulletAppState) {
                physicsSpace.add(this@apply)
                physicsSpace.addTickListener(this@apply)
            }
        }
    }

    /**
     * The Int argument is a plain constructor parameter, not a property, so the code compares enum
     * entries rather than numbers.
     */
    enum class BoulderRockLaunchState(state: Int) {
        NONE(0), LOADED(1), LAUNCHED(2), READYFORRELOAD(3)
    }
    /**
     * A big rock uses currentLauncherControl and a small rock uses currentSlideControl; the other
     * stays null. damageImpactCounted is what checkBoulderCollisionAndUpdateHealth uses to allow
     * one hit per rock.
     */
    data class BoulderState(
        val isBoulderSmall: Boolean = false,
        val boulderNode: Node,
        var boulderLaunchState: BoulderRockLaunchState = BoulderRockLaunchState.NONE,
        var currentLauncherControl: BoulderLauncherControl? = null,
        var currentSlideControl: BoulderSlideControl? = null,
        var damageImpactCounted: Boolean = false
    )

    /**
     * Stops every launcher and slide sound, zeroes the busy counters, and moves each rock back to
     * its weapon's rock point; rocks with no linked weapon are left where they are.
     */
    override fun restartLevel() {
        boulderLauncherControlList.forEach {
            it.boulderLauncherRetractSound.stop()
            it.boulderLauncherRotationSound.stop()
            it.boulderThrowSound.stop()
        }
        boulderSlideControlList.forEach {
            it.boulderSlideRetractSound.stop()
            it.boulderSlideRotationSound.stop()

        }
        boulderInfo.currentBusyBigBoulders = 0
        boulderInfo.currentBusySmallBoulders = 0
        /**
         * Positions are read from the current world transform of each launcher, so a rotated
         * launcher returns its rotated rock point.
         */
        for (bigBoulder in boulderInfo.listOfBigBoulders) {
            bigBoulder.first.currentLauncherControl?.let {
                val position = getBoulderLauncherRockPosition(it.launcherRootNode)
                bigBoulder.second.setPhysicsLocation(position)

            }
        }

        for (smallBoulder in boulderInfo.listOfSmallBoulders) {
            smallBoulder.first.currentSlideControl?.let {
                val position = getBoulderSlideRockPosition(it.slideRootNode)
                smallBoulder.second.setPhysicsLocation(position)
            }

        }
    }

    /**
     * Type 0 creates a VayuArmyControl; any other number creates a VayuDevaControl, which also
     * receives the application.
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
        return if (npcTypeNumber == 0) {
            VayuArmyControl(
                pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager = assetManager,
                rootNode = rootNode,
                bulletAppState,
                renderManager,
                currWeaponType = currWeaponType,
                currWeaponNode,
                currWeaponBone = currWeaponBone,
                materialMap
            )
        } else {
            VayuDevaControl(
                (application as LegendsOfRaavana),
                pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager = assetManager,
                rootNode = rootNode,
                bulletAppState,
                renderManager,
                currWeaponType = currWeaponType,
                currWeaponNode,
                currWeaponBone = currWeaponBone,
                materialMap
            )
        }
    }

    override fun initializeNPCPosition() {
        (application as LegendsOfRaavana).let {
            // Every regular NPC is created as type 0; MAX_NPC_FOR_LEVEL sets both how many are
            // created and how many markers are requested below.
            repeat(MAX_NPC_FOR_LEVEL) { _ ->
                createAndAttachNewNPC(
                    it.assetManager,
                    it.rootNode,
                    bulletAppState = bulletAppState,
                    renderManager = it.renderManager,
                    currWeaponType = null,
                    currWeaponNode = null,
                    currWeaponBone = null,
                    materialMap = it.materialForEachVFXType,
                    npcTypeNumber = 0
                )
            }
            // Markers are drawn from the NPC index list of the group the player is currently in,
            // as read from currentPolyGroup.
            configureNPCControlHelper(
                fetchListOfRandomMarkerForCurrentGroup(
                    polygonCheckContainer.mapOfPolygonsToNpcIndices,
                    length = MAX_NPC_FOR_LEVEL,
                    group = polygonCheckContainer.currentPolyGroup.get()
                )
            )
            //An early initialization for boss and guards
            initializeBossAndGuardPosition(1, 0, 3)
        }
    }

    /**
     * The base lights are configured first, and then the ambient and sun settings are overridden.
     */
    override fun configureLevelLights() {
        (application as LegendsOfRaavana).let {
            super.configureLevelLights()
            it.al.setColor(ColorRGBA.White.mult(0.78f))
            // fromRGBA255 divides each channel by 255, giving about (0.82, 0.82, 0.94), and
            // mult(3.0f) scales this to about (2.45, 2.45, 2.82), a bright, slightly blue sun.
            it.sun.setColor(ColorRGBA.fromRGBA255(208, 208, 240, 1).mult(3.0f))
            // normalizeLocal turns the vector into unit length, about (-0.577, -0.577, -0.577).
            it.sun.direction = Vector3f(-0.5f, -0.5f, -0.5f).normalizeLocal()
        }
    }

    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {

        (application as LegendsOfRaavana?)?.let {
            // The boss control is passed as null when bossAndGuardsControlMap has no BOSS entry or
            // holds something that is not an NpcControlAbstract.
            portalLevelTransitionManagement(
                it, this, tpf,
                (bossAndGuardsControlMap.get(
                    BossAndGuardEnum.BOSS
                ) as NpcControlAbstract?)
            )
        }
    }

    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    override fun cleanup(app: Application?) {
        super.cleanup(app)
    }

    /**
     * Physics bodies and tick listeners are removed before their nodes are detached. The lists are
     * then cleared, so a later attach starts from empty control lists and boulderInfo.
     */
    override fun removeTerrainAndLevelScene() {
        super.removeTerrainAndLevelScene()
        for (launcherNode in vayuLokBoulderLauncherRootNode.children) {
            val rigidBodyControl = launcherNode.getControl(RigidBodyControl::class.java)
            bulletAppState.physicsSpace.remove(rigidBodyControl)
            launcherNode.removeControl(rigidBodyControl)
        }
        // Each rock's body must leave both the physics space and the tick-listener list, mirroring
        // createPhysicsForBoulderRocks.
        for (boulderNode in vayuBoulderRocksRootNode.children) {
            val rigidBodyControl =
                boulderNode.getControl(BoulderRigidBodyWithPhysicsTickControl::class.java)
            bulletAppState.physicsSpace.remove(rigidBodyControl)
            bulletAppState.physicsSpace.removeTickListener(rigidBodyControl)
            boulderNode.removeControl(rigidBodyControl)
        }
        // Slides have no body removed here; their nodes are only detached with the rest.
        vayuLokBoulderLauncherRootNode.detachAllChildren()
        vayuLokBoulderSlideRootNode.detachAllChildren()
        vayuBoulderRocksRootNode.detachAllChildren()
        boulderInfo.listOfBigBoulders.clear()
        boulderInfo.listOfSmallBoulders.clear()
        boulderLauncherControlList.clear()
        boulderSlideControlList.clear()
        // The root nodes stay alive in the fields, so the next attachTerrainAndLevelScene can add
        // them again.
        application?.let {
            (it as LegendsOfRaavana).rootNode.detachChild(vayuLokBoulderSlideRootNode)
            (it as LegendsOfRaavana).rootNode.detachChild(vayuLokBoulderLauncherRootNode)
            (it as LegendsOfRaavana).rootNode.detachChild(vayuBoulderRocksRootNode)
        }
    }


    companion object {
        /**
         * The player starts at y = 370.09, about 10 units above this threshold.
         */
        const val YHeightThreshold = 360f
        const val fallVelocityLimit = 20f
        const val maxBigBoulders = 4
        const val maxSmallBoulders = 10

        /**
         * Both are compared with the distance between a rock's centre and the player's holder
         * node, and they are larger than the sphere radii of 2.60 and 1.7.
         */
        const val bigBouldersCollisionDistance = 4.60f
        const val smallBouldersCollisionDistance = 3.60f

        /**
         * Full damage per rock hit, scaled down by the impact factor; at factor 1, a small rock
         * deals 400 and a big rock 600.
         */
        const val SMALL_BOULDER_DAMAGE_INFLICTED = 400f
        const val BIG_BOULDER_DAMAGE_INFLICTED = 600f

        /**
         * Speed at which the impact factor reaches 1; any faster impact is clamped to full damage.
         */
        const val MAX_IMPACT_VELOCITY_LENGTH = 15.0f

        /**
         * The launcher mass goes into its kinematic body; boulderMass is used for both rock sizes.
         */
        const val boulderLaunchersAndSlideMass = 20000f
        const val boulderMass = 7000f
    }

}
