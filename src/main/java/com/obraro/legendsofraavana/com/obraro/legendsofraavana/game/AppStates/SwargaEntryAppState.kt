/*
 * Configures the level numbered 9, sub-level 0, on top of LevelAppStateAbstract. It supplies asset
 * paths, per-geometry texture scales and material indices, a 73-marker navigation graph split over
 * four ground polygons, and the level lighting. At startup, initializeNPCPosition spawns the
 * regular army NPCs on random markers of the player's current polygon group. It then calls
 * initializeSpecialNPCPosition, which adds one boss and two guards on three distinct markers from
 * bossMarkersList. Each frame, update refreshes the boss's map-view location and checks for a
 * fatal fall, and hasLevelMissionTaskBeingAccomplished hands the boss control to the portal
 * transition logic; the boss reference is set at spawn and cleared in cleanup.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.SwargaLokAppStateMethods
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SwargaEntryArmyControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class SwargaEntryAppState : LevelAppStateAbstract(), SwargaLokAppStateMethods {

    companion object {
        /**
         * checkIfDeadDueToFallOff tests the player against this height. It lies below the player
         * start (y 189.58) and below every marker, the lowest of which is at y 194.2456.
         */
        const val YHeightThreshold = 165f
        /**
         * Passed to the same fall check as its velocity limit.
         */
        const val fallVelocityLimit = 20f
    }

    override val gameLevel = 9
    override val gameSubLevel = 0
    /**
     * In x/z this point is within about 2 units of marker 66 (43.1393, -110.3527), which belongs
     * to polygon 4 and to bossMarkersList.
     */
    override val portalPositionForLevelIfAny =
        Vector3f(44.721f, 217.0600f, -110.64f)
    /**
     * Its second coordinate, 500, is larger than the largest second coordinate of any polygon
     * vertex below (305.6749), so this point lies outside all four polygons.
     */
    override val pointOutSidePolyGon =
        Vector2f(180f, 500f)
    /**
     * The x/z pair (-3.96, 254.11) falls inside polygon 1 below, which matches
     * initialPlayerPolyGroup.
     */
    override val initialPlayerPosition =
        Vector3f(-3.96f, 189.58f, 254.11f)

    /**
     * Refers to key 1 in mapOfAllPolyGons and mapOfPolygonsToNpcIndices.
     */
    override val initialPlayerPolyGroup = 1
    override val initialPlayerViewDirection = Vector3f(0f, 0f, -1f)
    override val levelHasCollectibles = false

    override val terrainAssetAddress =
        "Models/Swarga Lok/EntryIsland/Terrain/Terrain.j3o"
    override val terrainMaterialAddress =
        "Materials/Generated/Swarga Lok/EntryIsland/Terrain.j3m"
    override val terrainTextureScaleX = 16f
    override val terrainTextureScaleY = 16f

    override val levelSceneAssetAddress =
        "Models/Swarga Lok/EntryIsland/LevelScenes/LevelScene.j3o"
    override var mapBoundsForLevel: LevelAppStateAbstract.MapBounds? = null
    override val listOfMaterialNames = arrayOf(
        "MultipleIslands/HeavenFountainMarbles.j3m",
        "MultipleIslands/HeavenMarbles.j3m",
        "MultipleIslands/HeavenStoneSlab.j3m",

    )

    /**
     * Prefixes each name with the shared folder and keeps the order, so index 1 becomes
     * "Materials/Generated/Swarga Lok/MultipleIslands/HeavenMarbles.j3m".
     */
    override val listOfMaterials =
        listOfMaterialNames.map { "Materials/Generated/Swarga Lok/$it" }.toTypedArray()

    /**
     * Concatenates runs into 30 scale pairs in total (3+3+3+4+3+6+2+3+3), the same count as
     * geometryMaterialsIndex. Inserting or removing one run shifts the position of every later
     * entry.
     */
    override val textureScaleArray =
        Array(3) { Vector2f(1f, 1f) } +
                arrayOf(
                    Vector2f(5f, 2.5f),
                    Vector2f(1f, 1f),
                    Vector2f(1f, 1f)
                ) +
                arrayOf(
                    Vector2f(5f, 5f),
                    Vector2f(25f, 25f),
                    Vector2f(5f, 5f)
                ) +
                Array(4) { Vector2f(2f, 2f) } +
                arrayOf(
                    Vector2f(1f, 1f),
                    Vector2f(5f, 5f),
                    Vector2f(1f, 1f)
                ) +
                Array(6) { Vector2f(5f, 5f) } +
                arrayOf(
                    Vector2f(1f, 1f),
                    Vector2f(1f, 1f)
                ) +
                Array(3) { Vector2f(5f, 5f) } +
                arrayOf(
                    Vector2f(1f, 1f),
                    Vector2f(5f, 5f),
                    Vector2f(5f, 5f)
                )


    /**
     * Also 30 entries in total (5+11+6+8). Every value is 0, 1 or 2, which are the valid indices
     * into the three-entry listOfMaterials.
     */
    override val geometryMaterialsIndex = Array(5) { 1 } +
            arrayOf(2, 0, 0, 0, 2, 2, 2, 2, 2, 0, 2) +
            Array(6){0} +
            arrayOf(2,2,0,0,0,2,0,0)



    /**
     * Empty, as is nodeMaterialsIndex, so this level supplies no node-level scale or material
     * entries.
     */
    override val nodeTextureScaleArray =
        arrayOf<Vector2f>()
    override val nodeMaterialsIndex =
        arrayOf<Int>()

    /**
     * Holds 73 numbered markers with a neighbour list for each. In pathGraphForDifferentGroupsMap,
     * each table maps a marker to a next marker. In the table under 1 then 2, following from
     * marker 4 gives 4->2->3, and marker 3 is listed under polygon 2 below. The rows of
     * groupConnectivityPathGraph fit the other groups read in ascending order: from group 1,
     * groups 2, 3 and 4 are reached via 2, 3 and 3. bossMarkersList covers markers 45..68, which
     * is 24 entries. The aerial-mount data is empty, with escape marker -1.
     */
    override val pathFindingMapsContainer =
        LevelAppStateAbstract.PathFindingMapsContainer(
        markersMap = mapOf(
            1 to Vector3f(-4.0830f, 194.2456f, 234.5439f),
            2 to Vector3f(-2.7947f, 194.2456f, 197.1832f),
            3 to Vector3f(21.2091f, 198.9666f, 165.3551f),
            4 to Vector3f(-35.3324f, 195.4351f, 174.5998f),
            5 to Vector3f(35.2852f, 202.5977f, 151.3614f),
            6 to Vector3f(-53.8735f, 198.0275f, 152.7358f),
            7 to Vector3f(-89.1729f, 201.9293f, 170.5143f),
            8 to Vector3f(-128.2394f, 207.3788f, 143.9730f),
            9 to Vector3f(-129.5814f, 210.2316f, 122.3522f),
            10 to Vector3f(-171.3258f, 207.6127f, 95.9488f),
            11 to Vector3f(-51.6368f, 198.4315f, 141.2544f),
            12 to Vector3f(-74.6720f, 205.0297f, 143.9589f),
            13 to Vector3f(-51.3908f, 205.1576f, 86.7691f),
            14 to Vector3f(-34.1130f, 205.8079f, 87.3861f),
            15 to Vector3f(90.7786f, 205.4942f, 153.2074f),
            16 to Vector3f(100.8274f, 207.8011f, 107.0863f),
            17 to Vector3f(86.6764f, 206.4262f, 91.3950f),
            18 to Vector3f(105.8673f, 207.6392f, 73.4098f),
            19 to Vector3f(132.0314f, 210.0630f, 35.1086f),
            20 to Vector3f(35.2029f, 205.5548f, 77.2635f),
            21 to Vector3f(81.4597f, 209.4173f, 66.6809f),
            22 to Vector3f(69.9876f, 209.2629f, 68.5991f),
            23 to Vector3f(64.9843f, 216.7159f, 50.7967f),
            24 to Vector3f(70.6484f, 216.7159f, 49.9587f),
            25 to Vector3f(73.2451f, 216.7159f, 62.0932f),
            26 to Vector3f(85.0300f, 217.8061f, 67.8459f),
            27 to Vector3f(21.2540f, 226.0546f, 85.6450f),
            28 to Vector3f(-147.5648f, 226.0546f, 74.1431f),
            29 to Vector3f(-150.1620f, 226.0546f, -7.8546f),
            30 to Vector3f(54.2757f, 226.0546f, -10.0808f),
            31 to Vector3f(-153.1301f, 226.0546f, -85.0289f),
            32 to Vector3f(-100.9420f, 218.5788f, -83.5378f),
            33 to Vector3f(-99.6537f, 211.4539f, -36.5149f),
            34 to Vector3f(-66.1043f, 209.8729f, -43.9703f),
            35 to Vector3f(-85.6435f, 215.3598f, -95.9317f),
            36 to Vector3f(-109.4176f, 216.4440f, -120.2859f),
            37 to Vector3f(-97.4233f, 216.4440f, -127.6206f),
            38 to Vector3f(-52.3809f, 207.5797f, -20.7977f),
            39 to Vector3f(122.9319f, 211.6922f, 105.9875f),
            40 to Vector3f(118.9351f, 211.6922f, 90.2296f),
            41 to Vector3f(136.8622f, 219.3003f, 84.2872f),
            42 to Vector3f(137.7111f, 219.3003f, 89.8801f),
            43 to Vector3f(126.1259f, 219.3003f, 93.5254f),
            44 to Vector3f(102.7361f, 217.7831f, -12.5659f),
            45 to Vector3f(102.8852f, 217.7831f, -36.1251f),
            46 to Vector3f(67.5864f, 217.7831f, -40.4808f),
            47 to Vector3f(116.2429f, 217.7831f, -45.4444f),
            48 to Vector3f(116.6571f, 225.1422f, -69.0533f),
            49 to Vector3f(130.0148f, 225.1422f, -58.8021f),
            50 to Vector3f(67.5754f, 225.1422f, -69.6746f),
            51 to Vector3f(80.0012f, 225.1422f, -59.4234f),
            52 to Vector3f(58.9455f, 217.7831f, -56.1069f),
            53 to Vector3f(49.8209f, 220.4404f, -56.8834f),
            54 to Vector3f(10.1143f, 217.4605f, -56.8009f),
            55 to Vector3f(-14.6362f, 208.0477f, -56.8818f),
            56 to Vector3f(-13.3836f, 212.5547f, -87.3000f),
            57 to Vector3f(-44.9450f, 211.4812f, -88.5426f),
            58 to Vector3f(-46.9332f, 211.9909f, -109.2936f),
            59 to Vector3f(-30.6738f, 213.7538f, -107.2757f),
            60 to Vector3f(-29.8454f, 213.7538f, -122.3937f),
            61 to Vector3f(-12.3459f, 213.7538f, -122.4972f),
            62 to Vector3f(-7.0118f, 213.7538f, -108.9957f),
            63 to Vector3f(17.5793f, 213.7538f, -110.1750f),
            64 to Vector3f(-29.2241f, 213.7538f, -95.2642f),
            65 to Vector3f(-11.8469f, 213.7096f, -95.4371f),
            66 to Vector3f(43.1393f, 214.0266f, -110.3527f),
            67 to Vector3f(43.4669f, 213.9982f, -122.3197f),
            68 to Vector3f(41.5700f, 213.9058f, -97.2672f),
            69 to Vector3f(147.8370f, 211.8788f, 7.9708f),
            70 to Vector3f(175.3778f, 211.5413f, 2.6496f),
            71 to Vector3f(-121.2031f, 210.5748f, 123.2949f),
            72 to Vector3f(-61.1454f, 218.4501f, 124.1233f),
            73 to Vector3f(-60.3170f, 226.1841f, 78.9764f),
        ),
        pathConnectivityMap = mapOf(
            1 to arrayOf(2),
            2 to arrayOf(1, 3, 4),
            3 to arrayOf(2, 5),
            4 to arrayOf(2, 6),
            5 to arrayOf(3, 15, 16),
            6 to arrayOf(4, 7, 11),
            7 to arrayOf(8, 6),
            8 to arrayOf(7, 10, 9),
            9 to arrayOf(71, 8),
            10 to arrayOf(8),
            11 to arrayOf(13, 6, 12),
            12 to arrayOf(11),
            13 to arrayOf(11, 14),
            14 to arrayOf(13),
            15 to arrayOf(5, 16, 17),
            16 to arrayOf(15,17,39),
            17 to arrayOf(16,18,21,20,15),
            18 to arrayOf(19,17,16),
            19 to arrayOf(18, 69),
            20 to arrayOf(17,16),
            21 to arrayOf(22,17),
            22 to arrayOf(21, 23),
            23 to arrayOf(22, 24),
            24 to arrayOf(23, 25),
            25 to arrayOf(26, 24),
            26 to arrayOf(27, 25),
            27 to arrayOf(26, 73),
            28 to arrayOf(73, 29),
            29 to arrayOf(30, 28, 31),
            30 to arrayOf(29, 44),
            31 to arrayOf(32, 29),
            32 to arrayOf(31, 33),
            33 to arrayOf(32, 34),
            34 to arrayOf(33, 35, 38),
            35 to arrayOf(36, 34),
            36 to arrayOf(35, 37),
            37 to arrayOf(36),
            38 to arrayOf(34),
            39 to arrayOf(40, 16),
            40 to arrayOf(39, 41),
            41 to arrayOf(40, 42),
            42 to arrayOf(41, 43),
            43 to arrayOf(42),
            44 to arrayOf(30, 45),
            45 to arrayOf(46, 44, 47),
            46 to arrayOf(45, 47, 50, 52),
            47 to arrayOf(46, 45, 48),
            48 to arrayOf(47, 49),
            49 to arrayOf(48),
            50 to arrayOf(46, 51),
            51 to arrayOf(50),
            52 to arrayOf(53, 46),
            53 to arrayOf(52, 54),
            54 to arrayOf(53, 55),
            55 to arrayOf(56, 54),
            56 to arrayOf(57, 55),
            57 to arrayOf(56, 58),
            58 to arrayOf(57, 59),
            59 to arrayOf(58, 60, 64),
            60 to arrayOf(59, 61),
            61 to arrayOf(60, 62),
            62 to arrayOf(63, 61, 65),
            63 to arrayOf(62, 66),
            64 to arrayOf(65, 59),
            65 to arrayOf(64, 62),
            66 to arrayOf(63, 68, 67),
            67 to arrayOf(66),
            68 to arrayOf(66),
            69 to arrayOf(19, 70),
            70 to arrayOf(69),
            71 to arrayOf(72, 9),
            72 to arrayOf(71, 73),
            73 to arrayOf(28, 72, 27)
        ),
        pathGraphForDifferentGroupsMap = mapOf(
            1 to mapOf(
                2 to mapOf(
                    1 to 2, 2 to 3, 4 to 2 ,6 to 4, 7 to 6,8 to 9,9 to 71,10 to 8,
                    11 to 6,12 to 11,13 to 11,14 to 13,
                    28 to 73,29 to 28,31 to 29,32 to 31,33 to 32,34 to 33,38 to 34,
                    71 to 72,72 to 73,73 to 27
                ),
                3 to mapOf(
                    1 to 2, 2 to 4, 4 to 6, 6 to 7,7 to 8, 8 to 9, 9 to 71,10 to 8,
                    11 to 6, 12 to 11, 13 to 11, 14 to 13,
                    28 to 29,29 to 30, 31 to 29,32 to 31, 33 to 32, 34 to 33,38 to 34,
                    71 to 72, 72 to 73, 73 to 28
                )
            ),
            2 to mapOf(
                1 to mapOf(
                    3 to 2, 5 to 3, 15 to 17, 16 to 17,
                    17 to 21, 18 to 17, 19 to 18,20 to 17,
                    21 to 22, 22 to 23, 23 to 24, 24 to 25,
                    25 to 26,26 to 27,27 to 73,
                    39 to 16, 40 to 39, 41 to 40, 42 to 41, 43 to 42,
                    69 to 19, 70 to 69
                )
            ),
            3 to mapOf(
                1 to mapOf(
                    30 to 29, 44 to 30, 45 to 44, 46 to 45,
                    47 to 45, 48 to 47, 49 to 48, 50 to 46,
                    51 to 50, 52 to 46, 53 to 52, 54 to 53
                ),4 to mapOf(
                    30 to 44, 44 to 45, 45 to 46, 46 to 52,
                    47 to 46, 48 to 47, 49 to 48, 50 to 46,
                    51 to 50, 52 to 53, 53 to 54, 54 to 55
                )
            ),
            4 to mapOf(
                3 to mapOf(
                    35 to 34, 36 to 35, 37 to 36, 55 to 54,
                    56 to 55, 57 to 56, 58 to 57, 59 to 58,
                    60 to 59, 61 to 60, 62 to 61, 63 to 62,
                    64 to 59, 65 to 59, 66 to 63, 67 to 66,
                    68 to 66
                )
            )
        ),
        groupConnectivityPathGraph = mapOf(
            1 to arrayOf(2, 3, 3),
            2 to arrayOf(1, 1, 1),
            3 to arrayOf(1, 1, 4),
            4 to arrayOf(3, 3, 3)
        ),

        bossMarkersList = (45..68).toList(),
        bossPathConnectivityMap = mapOf(
            53 to arrayOf(54,52),
            54 to arrayOf(53),
            52 to arrayOf(46,54),
            46 to arrayOf(45,52,47),
            47 to arrayOf(46,45),
            45 to arrayOf(44,46,47),
            44 to arrayOf(45,30),
            30 to arrayOf(44,29),
            29 to arrayOf(28,30,31),
            28 to arrayOf(29),
            31 to arrayOf(29),
        ),
        bossPathConnectivityWeightMap = emptyMap(),
        bossShortestPathGraphToMount = emptyMap(),
            bossAerialMountsPathMapsContainer = LevelAppStateAbstract.AerialMountsPathDataContainer(
            bossAerialMountsMarkersMap =
                emptyMap(),
            bossAerialMountLaunchLandingPoints = emptyList(),
            bossAerialMountPathConnectivityMap =
                emptyMap(),
            bossMarkerNearMount = emptyList(),
            mountEscapeMarker = -1
        )
    )
    /**
     * Four x/z polygons with 6, 4, 6 and 5 vertices that share corners; for example, (-15.8217,
     * 23.2846) is a corner of polygons 1, 2 and 3. mapOfPolygonsToNpcIndices lists marker numbers
     * per polygon, with 22, 22, 12 and 17 entries, and these cover each marker 1..73 exactly once.
     */
    override val polygonCheckContainer = LevelAppStateAbstract.PolygonCheckContainer(
        mapOfAllPolyGons = mapOf(
            1 to arrayOf(
                Vector2f(-267.1400f, 278.2583f),
                Vector2f(-297.2982f, 24.1984f),
                Vector2f(-183.0630f, -260.0200f),
                Vector2f(-91.6741f, -79.9843f),
                Vector2f(-15.8217f, 23.2846f),
                Vector2f(7.9392f, 305.6749f)
            ),
            2 to arrayOf(
                Vector2f(-15.8217f, 23.2846f),
                Vector2f(7.9392f, 305.6749f),
                Vector2f(295.8130f, 275.5170f),
                Vector2f(294.8990f, -11.4430f),
            ),
            3 to arrayOf(
                Vector2f(-15.8217f, 23.2846f),
                Vector2f(294.8989f, -11.4429f),
                Vector2f(275.7073f, -262.7611f),
                Vector2f(76.4805f, -251.7945f),
                Vector2f(76.4805f, -92.7786f),
                Vector2f(15.2503f, -80.8981f)
            ),
            4 to arrayOf(
                Vector2f(76.4805f, -251.7945f),
                Vector2f(76.4805f, -92.7786f),
                Vector2f(15.2503f, -80.8981f),
                Vector2f(  -91.6741f, -79.9843f),
                Vector2f(-183.0630f, -260.0200f),


                )
        ),
        mapOfPolygonsToNpcIndices = mapOf(
            1 to ((6..14).toMutableList() + arrayOf( 1,2,4,
                28,29,31,32,33,34,38,
                71,72,73
            )).toTypedArray(),
            2 to ((15..27).toMutableList() + (39..43).toMutableList()+
                    arrayOf( 3 , 5,69,70) ).toTypedArray(),
            3 to ((44..54).toMutableList()+ arrayOf( 30)).toTypedArray(),
            4 to ((55..68).toMutableList() + arrayOf(35,36,37)).toTypedArray()

        )
    )

    /**
     * lazy defers reading polygonCheckContainer until first access. Each polygon gets one null
     * slot per vertex, which is one per edge of the closed shape: 6, 4, 6 and 5. The !! throws if
     * a key 1..4 disappears from mapOfAllPolyGons without this map changing too.
     */
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        mapOf(
            1 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[1]!!.size),
            2 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[2]!!.size),
            3 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[3]!!.size),
            4 to arrayOfNulls(polygonCheckContainer.mapOfAllPolyGons[4]!!.size)
        )
    }


    /**
     * Both branches build a SwargaEntryArmyControl with identical arguments, handing it this
     * level's pathfinding and polygon containers, so every npcTypeNumber yields the same kind of
     * control. The cast of application to LegendsOfRaavana throws if the state is attached to
     * another application type.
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
    ): NpcControlAbstract =
        if (npcTypeNumber == 0) {
            SwargaEntryArmyControl(
                app = (application as LegendsOfRaavana),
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
        } else {
            SwargaEntryArmyControl(
                app = (application as LegendsOfRaavana),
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

    /**
     * The regular NPCs are created first, then given markers, and only then are the boss and
     * guards spawned. As a result, the special NPCs are appended after all the regular ones.
     */
    override fun initializeNPCPosition() {
        val legendsOfRaavana = (application as LegendsOfRaavana)
        // Every regular NPC is created with type number 0 and with no weapon type, node or bone.
        repeat(MAX_NPC_FOR_LEVEL) {
            createAndAttachNewNPC(
                assetManager = legendsOfRaavana.assetManager,
                rootNode = legendsOfRaavana.rootNode,
                bulletAppState = bulletAppState,
                renderManager = legendsOfRaavana.renderManager,
                currWeaponType = null,
                currWeaponNode = null,
                currWeaponBone = null,
                materialMap = legendsOfRaavana.materialForEachVFXType,
                npcTypeNumber = 0
            )
        }

        // Draws MAX_NPC_FOR_LEVEL random markers from the list for the player's polygon group,
        // read from currentPolyGroup at this moment, and uses them to configure the NPCs just
        // created.
        configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(
                mapOfPolyToNPCIndices = polygonCheckContainer.mapOfPolygonsToNpcIndices,
                length = MAX_NPC_FOR_LEVEL,
                group = polygonCheckContainer.currentPolyGroup.get()
            )
        )
        // Boss and guard markers come from bossMarkersList, whose markers 45..68 lie in polygons 3
        // and 4.
        initializeSpecialNPCPosition(4)
    }

    override fun update(tpf: Float) {
        super.update(tpf)
        // the boss is the first npc added after the regular ones
        if (npcControlsList.size > MAX_NPC_FOR_LEVEL) {
            // The two guards sit right after the boss in the list and are not tracked on the map
            // here.
            updateBossLocationInMapview(npcControlsList[MAX_NPC_FOR_LEVEL] as NpcControlAbstract)
        }
        // player death is checked here
        checkIfDeadDueToFallOff(
            initializationDone = initializationDone,
            application = (application as LegendsOfRaavana),
            yBoundToTest = YHeightThreshold,
            fallVelocityLimit = fallVelocityLimit
        )
    }
    /**
     * Set by initializeSpecialNPCPosition and cleared by cleanup. It is null before spawning, and
     * in that case the portal logic receives null.
     */
    var npcActingAsBossControl: NpcControlAbstract? = null

    fun initializeSpecialNPCPosition(group: Int) {
        val mapOfMarkerForThisGroup: Map<Int, Vector3f> =
            pathFindingMapsContainer.markersMap
        // random() throws on an empty list. bossMarkersList needs at least three entries so that
        // the boss and both guards each get a marker.
        val startBossMarker: Int = pathFindingMapsContainer.bossMarkersList
            .random()
        val vl: MutableList<Int> =
            pathFindingMapsContainer.bossMarkersList.toMutableList()
        vl.remove(startBossMarker)
        // markersForGuards is the same list object as vl, not a copy. Removing guardMarker1 from
        // vl below therefore keeps guardMarker2 different from both guardMarker1 and the boss
        // marker.
        val markersForGuards: Collection<Int> = vl
        val guardMarker1: Int = markersForGuards
            .random()
        vl.remove(guardMarker1)
        val guardMarker2: Int = markersForGuards
            .random()

        val legendsOfRaavana = (application as LegendsOfRaavana)
        val bossControl = createNewNPC(
            assetManager = legendsOfRaavana.assetManager,
            rootNode = legendsOfRaavana.rootNode,
            bulletAppState = bulletAppState,
            renderManager = legendsOfRaavana.renderManager,
            currWeaponType = null,
            currWeaponNode = null,
            currWeaponBone = null,
            materialMap = legendsOfRaavana.materialForEachVFXType,
            npcTypeNumber = 0
        )

        // The boss is attached and appended before either guard, so in npcControlsList it follows
        // the regular NPCs and precedes the guards.
        attachNPCControlHelper(bossControl)
        npcControlsList.add(bossControl)
        bossControl.npcData.npcGameState.isBossOrGuardType = LevelAppStateAbstract.BossAndGuardEnum.BOSS
        npcActingAsBossControl = bossControl

        // This cast throws if startBossMarker has no position in markersMap; every marker 45..68
        // has one.
        val randomFinalPositionOfBoss = (
                mapOfMarkerForThisGroup[startBossMarker] as Vector3f
                )
        val mapOfNPCBossAndMissionLocation = legendsOfRaavana.gameplayViewModel
            .mapOfNPCBossAndMissionLocation
        // Warp moves the body straight onto the marker; for example, marker 66 puts the boss at
        // (43.1393, 214.0266, -110.3527).
        bossControl.npcData.walkControl.warp(randomFinalPositionOfBoss)
        bossControl.npcData.npcGameState.apply {
            currentMarker = startBossMarker
            // Inside apply, currentMarker was assigned on the line above, so the start marker and
            // the current marker begin equal.
            initialMarkerAtStart =
                bossControl.npcData.npcGameState.currentMarker
            currentMarkerPos =
                mapOfMarkerForThisGroup[currentMarker]
            isOutsideScene = false
            isDead = false
        }
        // The map view stores only x and z and drops height, so marker 66 is stored as (43.1393,
        // -110.3527).
        mapOfNPCBossAndMissionLocation["BOSS"] =
            Vector2f(
                (randomFinalPositionOfBoss.x),
                (randomFinalPositionOfBoss.z)
            )

        // guardIter 0 takes guardMarker1 and the GUARD1 tag; guardIter 1 takes guardMarker2 and
        // the GUARD2 tag.
        repeat(2) { guardIter ->
            val guardControl = createNewNPC(
                assetManager = legendsOfRaavana.assetManager,
                rootNode = legendsOfRaavana.rootNode,
                bulletAppState = bulletAppState,
                renderManager = legendsOfRaavana.renderManager,
                currWeaponType = null,
                currWeaponNode = null,
                currWeaponBone = null,
                materialMap = legendsOfRaavana.materialForEachVFXType,
                npcTypeNumber = 0
            )

            attachNPCControlHelper(guardControl)
            val currMarker = if (guardIter == 0) guardMarker1 else guardMarker2
            // Guards are appended after the boss, so they take the two list slots that follow it.
            npcControlsList.add(guardControl)

            val randomFinalPositionOfGuardControl =
                    mapOfMarkerForThisGroup[currMarker]
            // Follows the same warp-then-state sequence as the boss, with currentMarkerPos set to
            // the exact position that was warped to.
            guardControl.npcData.walkControl.warp(randomFinalPositionOfGuardControl)
            guardControl.npcData.npcGameState.apply {
                currentMarker = currMarker
                initialMarkerAtStart =
                    guardControl.npcData.npcGameState.currentMarker
                currentMarkerPos =
                    randomFinalPositionOfGuardControl
                isOutsideScene = false
                isDead = false
                isBossOrGuardType =
                    if (guardIter == 0) LevelAppStateAbstract.BossAndGuardEnum.GUARD1 else LevelAppStateAbstract.BossAndGuardEnum.GUARD2
            }
        }

    }

    /**
     * super runs first, so the ambient and sun values assigned after it are the ones that remain
     * for this level.
     */
    override fun configureLevelLights() {
        val legendsOfRaavana = (application as LegendsOfRaavana)
        super.configureLevelLights()
        legendsOfRaavana.al.color = ColorRGBA.White.mult(.78f)
        // Takes a blue-tinted colour (208, 208, 240 on a 0..255 scale) and multiplies it by 3 for
        // a bright sun.
        legendsOfRaavana.sun.color = ColorRGBA.fromRGBA255(208, 208, 240, 1).mult(3f)
        // normalizeLocal turns (-0.5, -0.5, -0.5) into a unit vector of about (-0.577, -0.577,
        // -0.577), pointing down and toward negative x and z.
        legendsOfRaavana.sun.direction = Vector3f(-0.5f, -.5f, -.5f).normalizeLocal()
    }

    /**
     * No weapons are set up here; every NPC created in this file receives a null weapon type, node
     * and bone.
     */
    override fun configureLevelNPCWeapons() {
    }

    /**
     * Adds nothing beyond the base failure check.
     */
    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        (this.application as LegendsOfRaavana?)?.let {
                // Runs only when application is non-null. It passes the boss control, which may
                // still be null before spawning or after cleanup.
                portalLevelTransitionManagement(
                    application = (it),
                    currentLevelAppStateAbstract = this,
                    tpf = tpf,
                    npcControlAbstract = npcActingAsBossControl
                )
            }

    }


    /**
     * super.cleanup runs first, and then the boss reference is dropped so this state no longer
     * holds that control.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)
        npcActingAsBossControl = null
    }

    /**
     * Does nothing for this level.
     */
    override fun restartLevel() {
    }


}
