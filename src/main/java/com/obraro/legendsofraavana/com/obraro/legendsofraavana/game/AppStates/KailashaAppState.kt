/*
 * Sets up the fourth game level: terrain and scene assets, per-geometry texture scales and
 * material choices, a numbered marker graph for NPC movement, four polygons that split the ground
 * into groups, and the lighting. On startup, initializeNPCPosition creates the ordinary army NPCs
 * and places them on random markers of the current polygon group. It then calls
 * initializeBossAndGuardPosition, which spawns a Shiva boss, a Nandi guard that shares the boss
 * data, and Kubera, who is given his own stroll and escape marker maps. Both mission checks read
 * only Kubera, through bossAndGuardsControlMap[GUARD2]: if he is dead away from escape marker 89
 * the level is accomplished, and if he stands alive on marker 89 it fails. While Kubera is flagged
 * for both roles, the portal node follows him and the map view tracks his position as the boss
 * location.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KailashaArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KailashaNandiControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KailashaShivaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KuberaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.math.min

/**
 * Marker numbers used throughout this class are keys of pathFindingMapsContainer.markersMap, and
 * polygon group numbers are the keys 1 to 4 of polygonCheckContainer.mapOfAllPolyGons.
 */
class KailashaAppState : LevelAppStateAbstract() {

    override val levelHasCollectibles = false
    override  val gameLevel = 4
    /**
     * Lies about half a unit from marker 58 (-49.4809, -30.2279, 184.3806), which belongs to
     * polygon group 3's marker list.
     */
    override  val portalPositionForLevelIfAny = Vector3f(-49.0f, -30.357f, 184.572f)
    /**
     * Its x of 570 is greater than every polygon vertex x below (the largest is 329.96), so the
     * point lies outside all four polygons.
     */
    override val pointOutSidePolyGon = Vector2f(570f, -150f)
    companion object{
        // Radius in world units around marker 89. Within it, a living Kubera on that marker fails
        // the mission; beyond it, a dead Kubera accomplishes the mission.
        const val kuberaPortalDistanceMargin = 3.5f
        // Key into markersMap. The last step of kuberaEscapePath is 75 to 89, and
        // pathConnectivityMap links 89 only back to 75.
        const val kuberaEscapeMarker = 89
    }
    override val initialPlayerPosition: Vector3f =Vector3f(-535.64f, -35.8f, 359.06f)
    /**
     * Refers to key 1 of both mapOfAllPolyGons and mapOfPolygonsToNpcIndices.
     */
    override val initialPlayerPolyGroup = 1
    override val initialPlayerViewDirection = Vector3f(1f, 0f, 0f)
    override val terrainAssetAddress = "Models/Kailasha/Terrain/Terrain.j3o"
    override val terrainMaterialAddress = "Materials/Generated/Kailasha/Terrain.j3m"
    override val terrainTextureScaleX = 6.8f
    override val terrainTextureScaleY = 3.7f
    override val levelSceneAssetAddress = "Models/Kailasha/LevelScenes/LevelScene.j3o"
    override val listOfMaterialNames: Array<String> = arrayOf(
        "KailashaAbode.j3m",
        "SnowHouse.j3m"
    )
    /**
     * Prefixes each name with the level's material folder, so "SnowHouse.j3m" becomes
     * "Materials/Generated/Kailasha/SnowHouse.j3m". Order is kept, so position 0 is KailashaAbode
     * and position 1 is SnowHouse.
     */
    override val listOfMaterials = listOfMaterialNames.map { e->"Materials/Generated/Kailasha/$e" }.toTypedArray()
    /**
     * Concatenates fixed arrays into 22 entries. Array(n) { ... } creates a separate Vector2f for
     * each slot. For example, Vector2f(2f * .2f, 1f * .5f) evaluates to (0.4, 0.5) and
     * Vector2f(.4f * 5f, .4f * 3f) to (2.0, 1.2).
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(3f, 2f), // 0 geometry 0
    ) + Array(2) {
        Vector2f(2f * .2f, 1f * .5f)
    } + Array(2) {
        Vector2f(1f * 1f, 1f * 1f)
    } + Array(2) {
        Vector2f(3f, 2f)
    } + Array(2) {
        Vector2f(1f * 1f, 1f * 1f)
    } + arrayOf(
        Vector2f(3f, 2f)
    ) + Array(2) {
        Vector2f(1f * 1f, 1f * 1f)
    } + arrayOf(
        Vector2f(.4f * 5f, .4f * 3f),
        Vector2f(1.45f, 0.8f), Vector2f(.4f * 5f, .4f * 3f),
    ) + Array(4) {
        Vector2f(.4f * 5f, .4f * 3f)
    } + arrayOf(
        Vector2f(3f, 2f),
        Vector2f(.4f * 5f, .4f * 3f),
        Vector2f(.4f * 5f, .4f * 3f),
    )
    /**
     * Also 22 entries, the same count as textureScaleArray. The only values are 0 and 1, and
     * listOfMaterials holds exactly two paths, so adding a material or geometry means extending
     * these arrays together.
     */
    override val geometryMaterialsIndex: Array<Int> = Array(3) {
         0
    } + arrayOf(1, 1) + arrayOf(0, 0) + arrayOf(1, 1) + arrayOf(
        0,
    ) + arrayOf(1, 1) + arrayOf(0, 0, 0) + Array(7) {
         0
    }

    /**
     * Both node-level arrays are left empty for this level.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()
    override val nodeMaterialsIndex: Array<Int> = arrayOf()
    /**
     * Holds the marker positions, a directed adjacency list per marker, and routes between polygon
     * groups keyed as source group, then target group, then marker to next marker. Tracing group 1
     * to group 2 from marker 3 gives 3, 88, 4, 5, ... 17, 18, 19, 20, and marker 20 is in group
     * 2's list. Adjacency lists need not mirror each other: 41 lists only 42, although 40 lists
     * 41. The only boss marker is 87, which is linked both ways with 86. The boss weight, mount
     * and aerial maps are empty, with -1 as the aerial container's final argument.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = PathFindingMapsContainer (
        markersMap = mapOf(
            1 to Vector3f(-265.874f, -2.0793f, 426.4099f),
            2 to Vector3f(-261.8347f, 0.3139f, 539.8757f),
            3  to Vector3f(-418.3311f, -22.4195f, 400.8036f),
            4  to Vector3f(-490.8386f, -16.3195f, 497.2587f),
            5  to Vector3f(-439.4297f, -17.1809f, 496.8006f),
            6  to Vector3f(-441.2147f, -17.1809f, 467.9854f),
            7  to Vector3f(-413.9295f, -17.4915f, 438.4051f),
            8 to Vector3f(-390.2615f, -17.4915f, 429.0293f),
            9 to Vector3f(-371.6443f, -17.4915f, 456.1864f),
            10 to Vector3f(-360.5765f, -16.3249f, 494.1121f),
            11 to Vector3f(-362.0571f, -16.234f, 533.4643f),
            12 to Vector3f(-340.7404f, -15.3589f, 548.1429f),
            13 to Vector3f(-314.6722f, -15.7949f, 507.5904f),
            14 to Vector3f(-341.7163f, -17.3433f, 448.7766f),
            15  to Vector3f(-338.4369f, -18.0972f, 413.5278f),
            16  to Vector3f(-315.4298f, -18.0972f, 417.2773f),
            17  to Vector3f(-300.0043f, -17.0948f, 449.8330f),

            18 to Vector3f(-246.2494f,-18.4786f,450.4279f),
            19 to Vector3f(-245.0924f,-18.4786f,427.8665f),
            20 to Vector3f(-210.5754f,-22.3283f,427.2880f),
            21 to Vector3f(-209.4184f,-30.5056f,462.3835f),
            22 to Vector3f(-286.2839f,-17.0948f,446.0893f),

            23 to Vector3f(-169.3789f,-29.5244f,463.4548f),
            24 to Vector3f(-166.8345f,-32.0165f,435.3521f),
            25 to Vector3f(-138.7669f,-31.4162f,425.0434f),
            26 to Vector3f(-145.052f,-28.4039f,455.1997f),
            27 to Vector3f(-122.8799f,-31.4812f,454.9844f),
            28 to Vector3f(-119.8669f,-35.6458f,425.0599f),
            29 to Vector3f(-111.8445f,-33.4837f,445.2541f),
            30 to Vector3f(-82.534f,-30.5003f,466.2728f),
            31 to Vector3f(-48.1514f,-33.4988f,443.3555f),
            32 to Vector3f(-18.1013f,-33.7166f,442.2826f),
            33 to Vector3f(-21.5723f,-31.7812f,473.4087f),
            34 to Vector3f(6.4076f,-33.3979f,433.8780f),
            35 to Vector3f(0.8633f,-30.7768f,463.6148f),
            36 to Vector3f(-92.8804f,-35.6665f,429.8544f),
            37 to Vector3f(-63.0248f,-35.3213f,430.7917f),
            38 to Vector3f(-104.1421f,-35.3569f,397.4149f),
            39 to Vector3f(-73.9641f,-34.8995f,399.0527f),
            40 to Vector3f(-74.3516f,-37.302f,381.4614f),
            44 to Vector3f(-93.1829f,-38.4703f,388.3367f),
            45 to Vector3f(-62.7325f,-30.0737f,324.9615f),
            41 to Vector3f(-210.1755f,-25.8007f,402.8967f),
            42 to Vector3f(-120.9274f,-37.0980f,381.7843f),
            43 to Vector3f(-98.2750f,-29.9348f,321.3259f),
            46 to Vector3f(-72.5621f,-32.9279f,359.6158f),

            47 to  Vector3f(62.3896f,-34.2124f,392.6040f),
            48 to  Vector3f(61.1400f,-30.2279f,323.6565f),
            49 to  Vector3f(-6.0581f,-30.2279f, 299.7762f),
            50 to  Vector3f(-44.3777f,-30.2279f, 288.3913f),
            51 to  Vector3f(40.0365f,-30.2279f, 280.6163f),
            52 to  Vector3f(-15.3744f ,-30.2279f,269.4664f),
            53 to  Vector3f(4.1351f,-30.2279f, 262.6935f),
            54 to  Vector3f(4.1351f,-30.2279f, 240.8497f),
            55 to  Vector3f(-14.6496f ,-30.2279f,240.8497f),
            56 to  Vector3f(2.8449f ,-30.2279f,202.6300f),

            57 to  Vector3f(-49.4809f  ,-30.2279f,214.1426f),
            58 to  Vector3f(-49.4809f,-30.2279f,184.3806f),
            59 to  Vector3f(-3.5930f,-30.2279f,169.6773f),
            60 to  Vector3f(35.7388f ,-30.2279f,184.3806f),
            61 to  Vector3f(43.2429f ,-30.3510f,211.9942f),
            62 to  Vector3f(-14.1600f ,-30.2279f,152.0528f),
            63 to  Vector3f(7.7437f,-30.2279f,130.8175f),
            64 to  Vector3f(-14.6864f,-30.1147f,118.6539f),
            65 to  Vector3f(15.4395f,-30.1147f,82.1244f),
            66 to  Vector3f(-36.0255f,-30.1147f,100.1756f),
            67 to  Vector3f(30.3706f,-30.1147f,97.1097f),
            68 to  Vector3f(-49.5512f,-30.5117f,90.6458f),
            69 to  Vector3f(41.8690f,-30.5414f,91.5543f),
            70  to Vector3f(-40.2273f ,-30.5117f,63.4618f),
            71 to Vector3f(-16.7644f ,-30.5117f,34.5358f),
            85 to Vector3f(49.6286f ,-30.4955f,65.9042f),
            72 to Vector3f(5.2766f ,-30.5117f,36.8510f),
            73 to  Vector3f(33.5468f,-24.4935f, 37.2230f),
            74 to  Vector3f(39.9014f ,-24.4935f,72.0957f),
            75 to  Vector3f(-6.6113f ,-21.7204f,78.7650f),
            76 to  Vector3f(-34.0631f,-21.7204f,80.1041f),
            77 to  Vector3f(-35.1343f,-21.7204f,112.2428f),
            78 to Vector3f(29.2170f,-21.7204f,114.6532f),
            79 to Vector3f(29.4108f,-21.7204f,96.9770f),
            80  to Vector3f(43.7393f ,-21.7204f,96.7091f),
            81 to Vector3f(-36.7541f ,-21.7204f,96.2763f),
            82 to Vector3f(-49.4811f ,-21.7204f,96.0449f),
            83  to Vector3f(27.8038f ,-21.7204f,78.6579f),
            84 to Vector3f(2.8696f ,-21.8968f,72.1766f),
            86 to Vector3f(-42.9831f ,-16.5047f,-51.8334f),
            87 to Vector3f(20.1693f ,-15.5878f,-51.8334f),

            88 to Vector3f(-458.1700f,-24.8060f,451.1110f),
            //Kubera escape
            89 to Vector3f(-7.2809f ,-22.357f,49.572f),
        ),
        pathConnectivityMap = mapOf(
            1 to arrayOf(2),
            2 to arrayOf(1),
            3 to arrayOf(88),
            4 to arrayOf(88,5),
            5 to arrayOf(6,4),
            6 to arrayOf(7,5),
            7 to arrayOf(6, 8),
            8 to arrayOf(7,9),
            9  to arrayOf(10,8),
            10  to arrayOf(9,11),
            11 to arrayOf(10,12),
            12 to arrayOf(13,11),
            13 to arrayOf(12,14),
            14 to arrayOf(13,15),
            15 to arrayOf(14,16),
            16 to arrayOf(15,17),
            17 to arrayOf(16,22),
            18 to  arrayOf(19,22),
            19 to  arrayOf(18,20),
            20 to  arrayOf(19,21),
            21 to  arrayOf(23,20),
            22 to arrayOf(18,17),
            23 to  arrayOf(21,24,26),
            24 to  arrayOf(25,23,21),
            25 to arrayOf(24,28),
            26 to arrayOf(23,27),
            27 to arrayOf(28,26,29),
            28 to arrayOf(25,27,29),
            29 to arrayOf(27, 30,36),
            30 to arrayOf(29,31,37),
            31 to arrayOf(37, 32,33),
            32 to arrayOf(34,31,33),
            33 to arrayOf(31,35),
            34 to arrayOf(32),
            35 to arrayOf(33),
            36 to arrayOf(30, 37),
            37 to arrayOf(31,29),
            38 to arrayOf(44, 36),
            39 to arrayOf(40, 37),
            40 to arrayOf(41, 38),
            41 to arrayOf(42),
            42 to arrayOf(41,43),
            43 to arrayOf(42,45,46),
            44 to arrayOf(40,46),
            45 to arrayOf(49,43,46),
            46 to arrayOf(45, 40),
            47 to arrayOf(48),
            48 to arrayOf(47,49),
            49 to arrayOf(45,53,51),
            50 to arrayOf(48,49),
            51 to arrayOf(49),
            52 to arrayOf(53),
            53 to arrayOf(52,54,49),
            54 to   arrayOf(55,53),
            55 to  arrayOf(54,56),
            56 to  arrayOf(57,61,55),
            57 to  arrayOf(58,61),
            58 to  arrayOf(59,57,60),
            59 to  arrayOf(62,58,60),
            60 to  arrayOf(59,61,58),
            61 to  arrayOf(56,60),
            62 to arrayOf(63,59),
            63 to arrayOf(62,64,59),
            64 to arrayOf(63,65),
            65  to arrayOf(64,66,67),
            66 to arrayOf(64,68),
            67 to arrayOf(65,69),
            68 to   arrayOf(70,66),
            69 to   arrayOf(85,67),
            70 to arrayOf(68,71,85),
            71 to arrayOf(72, 70),
            72 to arrayOf(73, 71,),
            73 to   arrayOf(74,72),
            74 to   arrayOf(73,84),
            75 to arrayOf(84,83,76),
            76 to arrayOf(75,81,),
            77 to arrayOf(81,78),
            78 to arrayOf(77,79),
            79 to arrayOf(80, 78, 73),
            80 to arrayOf(79,),
            81 to arrayOf(76,77,82),
            82 to arrayOf(81,),
            83 to arrayOf(75,79),
            84 to arrayOf(74,75),
            85 to arrayOf(69,71),
            86 to arrayOf(87),
            87 to arrayOf(86),
            88 to arrayOf(3,4),
            89 to arrayOf(75),
        ),
        pathGraphForDifferentGroupsMap = mapOf(
            1 to mapOf(
                2 to mapOf(1 to 19, 2 to 1,
                    3 to 88,4 to 5, 5 to 6,6 to 7, 7 to 8, 8 to 9, 9 to 10, 10 to 11,
                    11 to 12,12 to 13, 13 to 14, 14 to 15, 15 to 16, 16 to 17, 17 to 18, 18 to 19,
                    19 to 20, 22 to 18,
                    88 to 4
                ),
            ),
            2 to mapOf(
                1 to mapOf(
                    20 to 19, 21 to 20, 23 to 21, 24 to 23, 25 to 24, 26 to 23,
                    27 to 26, 28 to 25, 29 to 27, 30 to 29, 31 to 29,
                    32 to 31, 33 to 31, 34 to 32, 35 to 33, 36 to 29,
                    37 to 29, 38 to 36, 39 to 37, 40 to 39, 41 to 42,
                    42 to 43, 43 to 46, 44 to 40, 45 to 40, 46 to 40,
                    47 to 48, 48 to 45
                ),
                3 to mapOf(
                    20 to 21, 21 to 23, 23 to 26, 24 to 25, 25 to 28, 26 to 27,
                    27 to 29, 28 to 29, 29 to 37, 30 to 37, 31 to 37, 32 to 31,
                    33 to 31, 34 to 32, 35 to 33, 36 to 38,
                    37 to 39, 38 to 44, 39 to 40, 40 to 46,
                    41 to 42, 42 to 43, 43 to 45, 44 to 45, 45 to 49, 46 to 45,
                    47 to 48, 48 to 49,
                ),
            ),
            3 to mapOf(
                2 to mapOf(49 to 45, 50 to 49, 51 to 45, 52 to 53,
                    53 to 49, 54 to 53, 55 to 54, 56 to 55, 57 to 56, 58 to 57, 59 to 58, 60 to 61,
                    61 to 56, 62 to 59, 63 to 59),
                4 to mapOf(49 to 54, 50 to 49, 51 to 49, 52 to 53,53 to 54,54 to 55,55 to 56,56 to 61,
                    57 to 58,58 to 59,59 to 63,60 to 59,61 to 60, 62 to 63, 63 to 64),
            ),
            4 to mapOf(
                3 to mapOf(64 to 63, 65 to 64, 66 to 64, 67 to 64, 68 to 66, 69 to 67,
                    70 to 68, 71 to 70, 72 to 71, 73 to 72,
                    74 to 73, 75 to 84, 76 to 75,77 to 76,78 to 83, 79 to 78, 80 to 60,
                    81 to 77, 82 to 58, 83 to 75, 84 to 74, 85 to 69, 86 to 87, 87 to 86, 89 to 75),
            ),
        ),
        mapOf(
            1 to arrayOf(2, 2, 2),
            2 to arrayOf(1, 3, 3),
            3 to arrayOf(2, 2, 4),
            4 to arrayOf(3, 3, 3),
        ),
        bossMarkersList = listOf(
            87,
        ),
        bossPathConnectivityMap = mapOf(
            87 to arrayOf(86),
            86 to arrayOf(87)
        ),
        bossPathConnectivityWeightMap = mapOf(),
        bossShortestPathGraphToMount = mapOf(),
        bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(emptyMap(), emptyList(), emptyMap<Int, Array<Int>>(), emptyList(),-1)
    )


    /**
     * Kubera's roaming graph over markers 20, 21, 23 and 24, all of them in polygon group 2. Its
     * keys also supply his random starting marker in initializeBossAndGuardPosition.
     */
    val kuberaStrollPath = mapOf(20 to arrayOf(21), 21 to arrayOf(23,20), 23 to arrayOf(21,24), 24 to arrayOf(23))

    /**
     * Directed graph Kubera follows toward marker 89. One route is 20, 21, 23, 26, 27, 29, 30, 31,
     * 36, 37, 39, 40, 45, 49, 53, 54, 55, 56, 57, 58, 60, 59, 63, 64, 65, 67, 69, 85, 70, 71, 72,
     * 73, 74, 84, 75, 89. Some markers branch or lead back, for example 31 to 30 and 63 to 62.
     */
    val kuberaEscapePath = mapOf(20 to arrayOf(21), 21 to arrayOf(23,24), 23 to arrayOf(26),
        24 to arrayOf(25),25 to arrayOf(28), 26 to arrayOf(27), 28 to arrayOf(27),27 to arrayOf(29), 29 to arrayOf(30,31),
        30 to arrayOf(31), 31 to arrayOf(30,32,36), 32 to arrayOf(34,31,33), 34 to arrayOf(32),33 to arrayOf(31,35),
        35 to arrayOf(33),
        36 to arrayOf(37,38), 37 to arrayOf(39), 38 to arrayOf(44), 39 to arrayOf(40), 40 to arrayOf(45),
        44 to arrayOf(45), 45 to arrayOf(49,43), 43 to arrayOf(45),
        47 to arrayOf(48), 49 to arrayOf(50,51,53), 48 to arrayOf(49,47), 51 to arrayOf(49,45),
        50 to arrayOf(49,48), 53 to arrayOf(52,54), 52 to arrayOf(53), 54 to arrayOf(55,53), 55 to arrayOf(56),
        56 to arrayOf(57,55), 57 to arrayOf(61,58), 58 to arrayOf(57,60), 60 to arrayOf(58,59), 61 to arrayOf(60),
        59 to arrayOf(60,62,63), 63 to arrayOf(62,64), 62 to arrayOf(63), 64 to arrayOf(65),
        65 to arrayOf(66,67,64), 66 to arrayOf(67,68,65), 67 to arrayOf(65,66,69),
        68 to arrayOf(70), 69 to arrayOf(85), 85 to arrayOf(70,69),
        70 to arrayOf(85,71,68), 71 to arrayOf(72,85),
        72 to arrayOf(73), 73 to arrayOf(74,72),
        74 to arrayOf(84), 84 to arrayOf(75,74), 75 to arrayOf(89)
    )
    /**
     * Builds one null slot per polygon vertex, giving four slots for each of the four polygons. It
     * is lazy because polygonCheckContainer is declared below: reading it during construction
     * would find it not yet initialized, and the !! would throw.
     */
    override  val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy { mapOf(
        1 to  Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[1]!!.size){ null },
        2 to  Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[2]!!.size){ null },
        3 to  Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[3]!!.size){ null },
        4 to  Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[4]!!.size){ null },
    ) }
    /**
     * Four quadrilaterals. Adjacent ones share corner points: polygons 2 and 3 share the edge
     * (-256.19, 315.99) to (311.62, 307.18), and polygons 3 and 4 share (-264.83, 123.19) to
     * (300.73, 116.34). The index map assigns markers 1 to 19, 22 and 88 to group 1; 20, 21 and 23
     * to 48 to group 2; 49 to 63 to group 3; and 64 to 87 plus 89 to group 4.
     */
    override val polygonCheckContainer: PolygonCheckContainer = PolygonCheckContainer(
        mapOfAllPolyGons = mapOf(
            1 to arrayOf(Vector2f(-483.16f , 167.87f),
                Vector2f(-733.15f , 447.47f),
                Vector2f(-206.85f ,728.17f),
                Vector2f(-256.19f ,296.89f)
            ),
            2 to arrayOf(
                Vector2f(-256.19f, 315.99f),
                Vector2f(-206.85f, 728.17f), Vector2f(329.96f, 699.91f),
                Vector2f(311.62f, 307.18f)
            ),
            3 to arrayOf(
                Vector2f(-256.19f, 315.99f), Vector2f(311.62f, 307.18f),
                Vector2f(300.73f,116.34f), Vector2f(-264.83f, 123.19f)
            ),
            4 to arrayOf(
                Vector2f(-264.83f,123.19f), Vector2f( -345.01f ,  -358.99f),
                Vector2f( 256.32f , -356.96f), Vector2f(300.73f,116.34f),
        ),
        ),
        mapOfPolygonsToNpcIndices = mapOf(
            1 to ( (1..19).toList() + listOf(22, 88)).toTypedArray(),
            2 to ( (23..48).toList()+ listOf(20, 21)).toTypedArray(),
            3 to (49..63).toList().toTypedArray(),
            4 to ((64..87).toList() + 89).toTypedArray(),
        )
    )

    override var mapBoundsForLevel: MapBounds? = MapBounds(-850f, 850f, 850f, -850f, Vector2f.ZERO)


    /**
     * Chooses the control class by npcTypeNumber: 0 gives army, 1 gives Nandi, 2 gives Kubera, and
     * any other number gives Shiva. This file passes 3 for the boss, which therefore falls into
     * the last branch. Every control receives the same path and polygon containers.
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
        return if(npcTypeNumber == 0){//if army
            KailashaArmyControl(
                pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager,
                rootNode,
                bulletAppState,
                renderManager,
                currWeaponType,
                currWeaponNode,
                currWeaponBone,
                materialMap
            )
        }else if(npcTypeNumber == 1){//if nandi
            KailashaNandiControl(
                pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
        } else if(npcTypeNumber == 2){//kubera
            // Only Kubera also receives the application, cast to LegendsOfRaavana; a different
            // application type would throw ClassCastException here.
            KuberaControl(
                application as LegendsOfRaavana, pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
        }else {
            KailashaShivaControl(
                pathFindingMapsContainer,
                polygonCheckContainer,
                assetManager, rootNode, bulletAppState, renderManager, currWeaponType, currWeaponNode, currWeaponBone, materialMap
            )
        }
    }

    /**
     * Order matters: the army NPCs are created first, then given markers, and only then are the
     * boss, guard and Kubera added.
     */
    override fun initializeNPCPosition() {
        val mainApp = application as LegendsOfRaavana
        // One army NPC (type 0) is created per slot up to MAX_NPC_FOR_LEVEL. Each is created with
        // no weapon type, node or bone.
        val length: Int = MAX_NPC_FOR_LEVEL
        for (index: Int in 0..< length) {
            val assetManager: AssetManager = mainApp.assetManager
            val rootNode: Node = mainApp.rootNode

            createAndAttachNewNPC(
                assetManager, rootNode, bulletAppState,
                mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType, 0
            )
        }
        // The marker list comes from the polygon group the player is in at this moment; the final
        // argument to fetchListOfRandomMarkerForCurrentGroup repeats the same group value.
        configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(
                polygonCheckContainer.mapOfPolygonsToNpcIndices,
                MAX_NPC_FOR_LEVEL,
                polygonCheckContainer.currentPolyGroup.get()
            )
        )
        // Boss type 3 selects Shiva in createNewNPC, guard type 1 selects Nandi, and the group
        // argument is 3.
        initializeBossAndGuardPosition(3, 1, 3)
    }

    /**
     * Draws up to length distinct markers from the current group's index list, without
     * replacement. For group 4, the list of 25 entries shrinks to 23 once the boss markers are
     * removed, so asking for 10 yields 10 different markers. Asking for 30 yields all 23 in random
     * order.
     */
    override fun fetchListOfRandomMarkerForCurrentGroup(
        mapOfPolyToNPCIndices: Map< Int, Array<Int>>,
        length: Int,
        group: Int
    ): Array<Int> {
        // Works on a mutable copy, so removing entries below leaves polygonCheckContainer's arrays
        // unchanged.
        val npcIndicesForGroup = mapOfPolyToNPCIndices[polygonCheckContainer.currentPolyGroup.get()]?.toMutableList()
        // Markers 86 and 87 form the boss path, so army NPCs in group 4 are never placed on them.
        if(polygonCheckContainer.currentPolyGroup.get() == 4) npcIndicesForGroup?.removeAll(arrayOf(86,87))
        return  npcIndicesForGroup
            ?.let {list->
                ArrayList<Int>().also{ indexList -> val minLength = min(length, list.size)
                    for(i in 0..< minLength){
                        // Each drawn marker is removed from the working list right away, which
                        // prevents duplicates. With min(length, list.size), an empty list gives an
                        // empty array.
                        val randomI =list.random()
                        indexList.add(randomI)
                        list.remove(randomI)
                    }
                }.toTypedArray()
            }?: fetchListOfRandomMarkersIndex(length, pathFindingMapsContainer.markersMap.size)
    }


    /**
     * Creates three NPCs in sequence — boss, guard, Kubera — and registers each under its own key
     * in bossAndGuardsControlMap. Each one is warped to a marker and its game state is reset to
     * alive and inside the scene.
     */
    override fun initializeBossAndGuardPosition(bossTypeNumber: Int, guardsTypeNumber: Int, group: Int) {
        // bossMarkersList holds only 87, so the boss always starts at marker 87.
        val markerForBoss =  pathFindingMapsContainer.bossMarkersList.random()
        pathFindingMapsContainer.bossMarkersList.toMutableList().remove(markerForBoss)

        val mainApp = (application as LegendsOfRaavana)
        val assetManager: AssetManager = mainApp.assetManager

        val rootNode: Node = mainApp.rootNode

        val npcControlAbstract = createNewNPC(
            assetManager, rootNode, bulletAppState,
            mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType,bossTypeNumber
        ).also{
            // Boss and guard both receive the application's arrowBallMaterial after creation;
            // Kubera does not.
            it.npcData.arrowBallMaterial = (application as LegendsOfRaavana).arrowBallMaterial
        }
        attachNPCControlHelper(npcControlAbstract)
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS] = npcControlAbstract
        npcControlAbstract.npcData.npcGameState.isBossOrGuardType = BossAndGuardEnum.BOSS
        // The !! throws if the drawn boss marker is missing from markersMap.
        val startMarkerPosition: Vector3f =
            pathFindingMapsContainer.markersMap.get(markerForBoss)!!

        val missionsPosition = mainApp.gameplayViewModel.mapOfNPCBossAndMissionLocation
        // Moves the physics walk control to the marker, then records that marker as both current
        // and initial.
        npcControlAbstract.npcData.walkControl.warp(startMarkerPosition)
        npcControlAbstract.npcData.npcGameState   .currentMarker = markerForBoss
        npcControlAbstract.npcData.npcGameState   .initialMarkerAtStart = npcControlAbstract.npcData.npcGameState   .currentMarker
        npcControlAbstract.npcData.npcGameState   .currentMarkerPos = pathFindingMapsContainer.markersMap.get( npcControlAbstract.npcData.npcGameState   .currentMarker)
        npcControlAbstract.npcData.npcGameState   .isOutsideScene = false
        npcControlAbstract.npcData.npcGameState   .isDead = false
        // Publishes the start position as (x, z), dropping the height, under the "BOSS" key of the
        // view model's map.
        missionsPosition.set(
            "BOSS",
            Vector2f(startMarkerPosition.x, startMarkerPosition.z)
        )

        // The cast requires the boss data to be a BossAndGuardNPCAbstract; otherwise it throws
        // ClassCastException. Both traversal stacks are cleared and seeded with the start marker.
        npcControlAbstract.npcData.let { it as BossAndGuardNPCAbstract}
            .also{bossData ->
                bossData.stackOfTraversedPathMarkers.clear()
                bossData.stackOfTraversedPathMarkers.addLast(markerForBoss)
                bossData.stackOfFirstGuardTraversedMarkers.clear()
                bossData.stackOfFirstGuardTraversedMarkers.addLast(markerForBoss)
            }

        val npcControlAbstract1 = createNewNPC(
            assetManager, rootNode, bulletAppState,
            mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType, guardsTypeNumber
        ).also{
            it.npcData.arrowBallMaterial = (application as LegendsOfRaavana).arrowBallMaterial
        }
        attachNPCControlHelper(npcControlAbstract1)
        bossAndGuardsControlMap[BossAndGuardEnum.GUARD1] = npcControlAbstract1
        // The guard holds a reference to the boss's data object rather than a copy of its fields.
        npcControlAbstract1.bossNpcDataIfNeeded = npcControlAbstract.npcData as BossAndGuardNPCAbstract
        // the guard spawns next to the boss, shifted by up to one unit along x
        val startMarkerPosition1: Vector3f = startMarkerPosition.add((-1..1).random().toFloat(), 0f, 0f)
        // Starting from marker 87 at x 20.1693, the integer offset puts the guard at x 19.1693,
        // 20.1693 or 21.1693.
        npcControlAbstract1.npcData.walkControl.warp(startMarkerPosition1)
        npcControlAbstract1.npcData.npcGameState   .currentMarker = markerForBoss
        npcControlAbstract1.npcData.npcGameState   .initialMarkerAtStart = npcControlAbstract1.npcData.npcGameState   .currentMarker
        // Unlike the boss, the guard stores its shifted position as currentMarkerPos, not the
        // marker's exact coordinates.
        npcControlAbstract1.npcData.npcGameState   .currentMarkerPos = (startMarkerPosition1)
        npcControlAbstract1.npcData.npcGameState   .isOutsideScene = false
        npcControlAbstract1.npcData.npcGameState   .isDead = false
        npcControlAbstract1.npcData.npcGameState   .isBossOrGuardType = BossAndGuardEnum.GUARD1

        val npcControlAbstract2 = createNewNPC(
            assetManager, rootNode, bulletAppState,
            mainApp.renderManager, null, null, null, mainApp.materialForEachVFXType, 2
        ).also{
            // Kubera is flagged for both roles on the control and on its KuberaNPC data, has
            // normalRunUpdate switched off, and receives both path maps. Both mission checks
            // require the control-level flag.
            it.canBeUsedAsBothBossAndNormal = true //for kuber
            (it as KuberaControl).normalRunUpdate = false
            (it.npcData as KuberaNPC).canBeUsedAsBothBossAndNormal = true //for kuber
            (it.npcData as KuberaNPC).strollPath = kuberaStrollPath
            (it.npcData as KuberaNPC).escapePath = kuberaEscapePath

        }
        attachNPCControlHelper(npcControlAbstract2)
        bossAndGuardsControlMap[BossAndGuardEnum.GUARD2] = npcControlAbstract2

        // Draws one of 20, 21, 23 or 24. For example, 23 warps him to (-169.3789, -29.5244,
        // 463.4548).
        val kuberaMarker = kuberaStrollPath.keys.random()
        val kuberaPosition = pathFindingMapsContainer.markersMap[kuberaMarker]
        ((npcControlAbstract2) as KuberaControl).npcData.walkControl.warp(kuberaPosition)
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.currentMarker = kuberaMarker
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.initialMarkerAtStart = ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.currentMarker
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.currentMarkerPos = pathFindingMapsContainer.markersMap.get( ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.currentMarker)
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.isOutsideScene = false
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.isDead = false
        ((npcControlAbstract2) as KuberaControl).npcData.npcGameState.isBossOrGuardType = BossAndGuardEnum.GUARD2
    }


    override fun update(tpf: Float) {
        super.update(tpf)
    }

    /**
     * Calls the base setup first, so the colours and direction set below replace anything it
     * assigns to the same lights.
     */
    override fun configureLevelLights(){
        val mainApp = ( (application as LegendsOfRaavana))
        super.configureLevelLights()
        // Ambient light becomes 0.83 in each colour channel.
        mainApp.al.color = ( ColorRGBA.White.mult(0.83f))
        // 108/255 × 2.83 gives about 1.2 for red and green, and 240/255 × 2.83 about 2.66 for
        // blue: a bright, bluish sun.
        mainApp.sun.color = (ColorRGBA.fromRGBA255(108,108,240, 1 ).mult(2.83f) )
        // Normalizing (-0.35, -2.85, -0.5), whose length is about 2.915, gives roughly (-0.12,
        // -0.98, -0.17), so the light points almost straight down.
        mainApp.sun.direction = (Vector3f( -.35f,  -2.85f ,-.5f).normalizeLocal())
    }
    override fun configureLevelNPCWeapons(){

    }

    /**
     * The bossControlAbstract argument is not read. If no GUARD2 entry exists, nothing is updated.
     */
    override fun updateBossLocationInMapview(bossControlAbstract: NpcControlAbstract) {
        // Kubera is the one tracked on the map for this level
        val kuberaControl = bossAndGuardsControlMap.get(BossAndGuardEnum.GUARD2)
        if(kuberaControl != null){
            // Uses the holder node's local translation (x, z), stores it in this state's map, then
            // copies it into the view model's map under the same "BOSS" key.
            val currentTranslation = kuberaControl.npcData.holderNode.localTranslation
            mapOfNPCBossAndMissionLocation.set(
                "BOSS",
                Vector2f(currentTranslation.x, currentTranslation.z)
            )
            val bossLocationForMap = ((application as LegendsOfRaavana).gameplayViewModel.mapOfNPCBossAndMissionLocation)
            bossLocationForMap.set(
                "BOSS", mapOfNPCBossAndMissionLocation.get("BOSS")
            )
        }

    }

    override fun restartLevel() {
        super.restartLevel()
    }

    /**
     * Once either flag is set, neither mission check runs again. A null application returns early;
     * an application of another type would throw on the cast.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        (application as LegendsOfRaavana?)?:return
        if(isMissionFailed || isMissionAccomplished) return
        val kuberaControl = bossAndGuardsControlMap.get(BossAndGuardEnum.GUARD2)
        if(kuberaControl == null) return
       // Success needs Kubera flagged for both roles, dead, and farther than 3.5 units from marker
       // 89. Dying at marker 75 (-6.6113, -21.7204, 78.765), about 29.2 units from marker 89,
       // counts; dying within 3.5 units of marker 89 does not.
       if(kuberaControl.canBeUsedAsBothBossAndNormal &&
           (kuberaControl.npcData.holderNode.worldTranslation)
                .distance(pathFindingMapsContainer.markersMap[ kuberaEscapeMarker]) > kuberaPortalDistanceMargin &&
            kuberaControl.npcData.npcGameState.isDead) {

            // Success clears the failure flag so only one outcome stands.
            isMissionFailed = false
            isMissionAccomplished = true
        }

    }

    /**
     * While Kubera is flagged for both roles, each call makes the portal visible if it was always
     * culled, then moves it to Kubera's world position.
     */
    override fun hasLevelMissionTaskFailed() {
        val mainApp = (application as LegendsOfRaavana?)?:return
        if(isMissionFailed || isMissionAccomplished) return
        val kuberaControl = bossAndGuardsControlMap.get(BossAndGuardEnum.GUARD2)
        if(kuberaControl == null) return
        if(kuberaControl.canBeUsedAsBothBossAndNormal){
            val portal = mainApp.portalNode
            if(portal.cullHint == Spatial.CullHint.Always) portal.cullHint = Spatial.CullHint.Dynamic
            portal.setLocalTranslation( kuberaControl.npcData.holderNode.worldTranslation )
            // Failure needs all three conditions at once: within 3.5 units of marker 89, alive,
            // and currentMarker equal to 89. Standing on marker 84, about 25 units from marker 89,
            // does not fail.
            if((kuberaControl.npcData.holderNode.worldTranslation)
                .distance(pathFindingMapsContainer.markersMap[kuberaEscapeMarker]) <= kuberaPortalDistanceMargin && kuberaControl.npcData.npcGameState.isDead == false ){
                val currentMarker = kuberaControl.npcData.npcGameState.currentMarker
                if(currentMarker == kuberaEscapeMarker){
                    isMissionFailed = true
                    isMissionAccomplished = false
                    // The message is set only when no other notification text is showing. Since
                    // failure also stops further checks, this runs at most once per attempt.
                    if(mainApp.gameplayViewModel.textNotification.value == ""){//once
                        mainApp.gameplayViewModel.setTextNotification("Make Kubera Surrender before he reaches \nelevated platform and take refuge with shiva/")
                    }

                }
            }
        }

    }
    }
