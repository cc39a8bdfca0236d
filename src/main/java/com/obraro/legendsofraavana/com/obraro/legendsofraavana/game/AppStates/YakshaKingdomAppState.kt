/*
 * Sets up one game level by overriding the members of LevelAppStateAbstract and
 * MountStateInterface. It supplies asset paths, material and texture-scale tables, a graph of 153
 * numbered markers, six ground polygons that split the markers into groups, vegetation points and
 * light settings. Setup runs through initializeNPCPosition, which creates the army NPCs, spreads
 * them over markers of the current polygon group, places the boss and then pins the two guardians
 * to fixed markers. Each frame, update counts time and swaps the map image when the player's
 * height crosses 50, at most once per 10 seconds, and checkIfNeedToMoveTree picks one of two
 * vegetation groups from the player's x + z. cleanup clears the boss flag that
 * initializeNPCPosition set.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.instancing.InstancedNode
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KuberaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.YakshaArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.YakshaGuardianControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

/**
 * Nothing in this class assigns a mount: bossMountControl starts null, the mount maps start empty,
 * and the mount hooks below have empty bodies or forward to MountStateInterface.
 */
class YakshaKingdomAppState : LevelAppStateAbstract(),MountStateInterface {


    override val gameLevel: Int =7
    /**
     * (-700, -700) lies left of every vertex in polygonCheckContainer, where the smallest x is
     * -550.15, so this point is outside all six polygons; it still lies inside the ±850 box of
     * mapBoundsForLevel.
     */
    override val pointOutSidePolyGon: Vector2f= Vector2f(-7f*1e2f, -7f*1e2f)
    /**
     * Seconds since the last map-image swap. update adds tpf only while the value is at most 10,
     * so it stops just above 10 (for example 9.99 + 0.016 = 10.006) instead of growing without
     * limit. It starts at 0, so no swap can happen during the first 10 seconds of update calls.
     */
    var timeSinceLastMapUpdate:Float=0f
    /**
     * True while the image used at or below height 50 is shown. update sets it to false when it
     * swaps above 50 and back to true when it swaps at or below 50, so the swaps always alternate
     * and the same swap never repeats twice in a row.
     */
    var isCurrentMapImageNormal:Boolean=true
    /**
     * World-space spawn point; its x and z (574.29, 356.91) lie close to marker 1 (570.70,
     * 315.97), the first marker of the chain in pathFindingMapsContainer.
     */
    override val initialPlayerPosition: Vector3f= Vector3f(574.29f, -49.713f, 356.91f)
    /**
     * Group numbers are the keys used in both maps of polygonCheckContainer and in the path maps.
     */
    override val initialPlayerPolyGroup: Int=2

    /**
     * Not unit length: its length is sqrt(1 + 0.49) ≈ 1.22, pointing toward -x and -z with no
     * vertical part.
     */
    override val initialPlayerViewDirection: Vector3f= Vector3f(-1f, 0f, -0.7f)

    override val terrainAssetAddress: String="Models/Yaksha Kingdom/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String="Materials/Generated/Yaksha Kingdom/Terrain.j3m"
    /**
     * Tiling factors for the terrain material, slightly different on the two texture axes (6.8 and
     * 6.0).
     */
    override val terrainTextureScaleX: Float=6.8f
    override val terrainTextureScaleY: Float=6.0f

    override val levelSceneAssetAddress: String="Models/Yaksha Kingdom/LevelScenes/LevelScene.j3o"
    /**
     * Two material files; their positions 0 and 1 are the only values used in
     * geometryMaterialsIndex.
     */
    override val listOfMaterialNames: Array<String> = arrayOf(
        "YakshaFort.j3m", "YakshaTemple.j3m"
    )
    /**
     * Builds full asset paths by prefixing the folder, so "YakshaFort.j3m" becomes
     * "Materials/Generated/Yaksha Kingdom/YakshaFort.j3m". It keeps the order of
     * listOfMaterialNames and must be declared after it, because Kotlin runs property initializers
     * in declaration order and map would otherwise see an uninitialized field.
     */
    override val listOfMaterials: Array<String> = listOfMaterialNames.map {
        "Materials/Generated/Yaksha Kingdom/$it"
    }.toTypedArray()
    /**
     * Holds 27 scale pairs, the same count as geometryMaterialsIndex, so position i in each array
     * lines up. For example, entry 2 gets scale (2, 2) with material 1, and entry 13 gets (10, 10)
     * with material 0.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(30f, 30f),
        Vector2f(30f, 30f),
        Vector2f(2f, 2f),
        Vector2f(2f, 2f),

        Vector2f(4.5f, 4.5f),
        Vector2f(1f, 1f),
        Vector2f(1f, 1f),
        Vector2f(3f, 3f),

        Vector2f(1f, 1f),
        Vector2f(1f, 1f),
        Vector2f(3f, 3f),
        Vector2f(1f, 1f),
        Vector2f(3f, 3f),
        Vector2f(10f, 10f),
        Vector2f(10f, 10f),
        Vector2f(30f, 30f),

        Vector2f(10f, 10f),
        Vector2f(30f, 30f),
        Vector2f(1e2f, 1e2f),
        Vector2f(1e2f, 1e2f),
        Vector2f(5e1f, 5e1f),
        Vector2f(5e1f, 5e1f),

        Vector2f(5e1f, 5e1f),
        Vector2f(30f, 30f),
        Vector2f(5e1f, 5e1f),
        Vector2f(1e2f, 1e2f),
        Vector2f(5e1f, 5e1f)
    )

    /**
     * Expands to 27 indices into listOfMaterials: positions 0–1 use 0, positions 2–12 use 1 and
     * positions 13–26 use 0.
     */
    override val geometryMaterialsIndex: Array<Int> = arrayListOf<Int>().apply {
        repeat(2){ add(0) }
        // Together with the next line this gives 3 + 8 = 11 consecutive entries of material 1,
        // positions 2 through 12.
        repeat(3){ add(1) }
        repeat(8){ add(1) }
        repeat(14){ add(0) }
    }.toTypedArray()
    /**
     * Empty, so this level supplies no node-level texture scales and no node material indices.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()
    override val nodeMaterialsIndex: Array<Int> = arrayOf()

    /**
     * Starts null and is never set in this class. The guard mount maps below also start empty, and
     * initialMountPositionLoad and initializeMountControl have empty bodies.
     */
    override var bossMountControl: MountControlAbstract?=null
    override var bossMountInitialPositionMarker: Int=1

    /**
     * Quaternion() is the identity rotation, so no extra turn is applied.
     */
    override val bossMountInitialRotation: Quaternion= Quaternion()
    override val guardMountControlMap:MutableMap<BossAndGuardEnum, MountControlAbstract> = mutableMapOf()

    override val guardMountLoadingMarkerMap: MutableMap<BossAndGuardEnum, Int> =mutableMapOf()


    /**
     * Holds 153 marker positions and a neighbour list for each marker.
     * pathGraphForDifferentGroupsMap[from][to] maps each marker of group from to a next marker,
     * and following it leads into group to. For example, from group 1 to 2: 8→11→12…→18→19, and 19
     * is group 2's first marker. In groupConnectivityPathGraph, each row gives the next group on
     * the chain 1-2-3-4-5-6 toward every other group in ascending order; row 3 is 2,2,4,4,4 for
     * targets 1,2,4,5,6. The boss data starts at marker 141 and uses only markers 133–153, and its
     * weight, mount and aerial entries are empty.
     */
    override val pathFindingMapsContainer:PathFindingMapsContainer = PathFindingMapsContainer(
        markersMap = mapOf(
            1 to Vector3f(570.6993f, -50.864f, 315.9717f),
            2 to Vector3f(545.5496f, -44.9282f, 301.8197f),
            3 to Vector3f(537.4037f, -44.3405f, 305.5026f),
            4 to Vector3f(499.5432f, -34.5905f, 359.1261f),
            5 to Vector3f(491.4635f, -34.6562f, 358.2031f),
            6 to Vector3f(524.5215f, -27.5424f, 313.3008f),
            7 to Vector3f(521.7934f, -27.5424f, 305.287f),
            8 to Vector3f(494.2156f, -23.7333f, 287.6796f),
            9 to Vector3f(455.239f, -23.088f, 360.8528f),
            10 to Vector3f(543.5502f, -25.33f, 232.9837f),
            11 to Vector3f(480.8356f, -24.3917f, 276.1349f),
            12 to Vector3f(483.7958f, -23.4938f, 265.4783f),
            13 to Vector3f(517.7377f, -16.5532f, 207.3527f),
            14 to Vector3f(511.0395f, -16.1f, 200.5752f),
            15 to Vector3f(469.9963f, -9.039f, 262.495f),
            16 to Vector3f(468.2517f, -5.3859f, 295.1083f),
            17 to Vector3f(456.5155f, -5.4238f, 298.9547f),
            18 to Vector3f(404.1961f, 4.1274f, 245.1015f),
            19 to Vector3f(389.4916f, 4.7288f, 240.5039f),
            20 to Vector3f(379.8759f, 7.4033f, 258.9136f),
            21 to Vector3f(387.9301f, 7.5139f, 219.8751f),
            22 to Vector3f(389.1289f, 7.5139f, 129.1727f),
            23 to Vector3f(353.471f, 8.8717f, 151.5538f),
            24 to Vector3f(378.0281f, 7.817f, 177.5904f),
            25 to Vector3f(356.8076f, 7.4033f, 284.6813f),
            26 to Vector3f(348.2184f, 7.4033f, 315.1118f),
            27 to Vector3f(339.8779f, 9.9836f, 276.6791f),
            28 to Vector3f(342.8914f, 9.9836f, 251.9547f),
            29 to Vector3f(331.7009f, 10.8156f, 219.561f),
            30 to Vector3f(293.1852f, 10.6076f, 237.5163f),
            31 to Vector3f(292.1911f, 10.1493f, 197.6447f),
            32 to Vector3f(303.191f, 10.1493f, 176.695f),
            33 to Vector3f(331.8033f, 10.1493f, 143.4628f),
            34 to Vector3f(293.5616f, 10.1493f, 157.5226f),
            35 to Vector3f(316.5075f, 12.13f, 143.1774f),
            36 to Vector3f(301.9351f, 12.13f, 135.8973f),
            37 to Vector3f(301.9351f, 14.9555f, 123.341f),
            38 to Vector3f(314.2549f, 16.8671f, 123.5392f),
            39 to Vector3f(314.0266f, 19.6606f, 140.0906f),
            40 to Vector3f(299.3015f, 19.6606f, 143.652f),
            41 to Vector3f(285.8093f, 19.9207f, 144.063f),
            42 to Vector3f(285.2956f, 19.9207f, 156.429f),
            43 to Vector3f(288.2682f, 19.9207f, 164.1986f),
            44 to Vector3f(296.0207f, 19.9207f, 165.4352f),
            45 to Vector3f(295.6098f, 19.9207f, 176.2564f),
            46 to Vector3f(296.3495f, 19.9207f, 187.9268f),
            47 to Vector3f(286.9803f, 19.9207f, 188.9953f),
            48 to Vector3f(286.9803f, 19.9207f, 196.8568f),
            49 to Vector3f(303.9511f, 12.2142f, 219.561f),
            50 to Vector3f(304.1484f, 14.9513f, 198.85f),
            51 to Vector3f(316.4078f, 16.9679f, 198.6446f),
            52 to Vector3f(316.2106f, 19.9226f, 216.3968f),
            53 to Vector3f(301.4171f, 19.9226f, 219.9473f),
            54 to Vector3f(287.7084f, 19.9226f, 219.8486f),
            55 to Vector3f(267.5861f, 19.9207f, 200.7588f),
            56 to Vector3f(275.0661f, 19.9207f, 176.2564f),
            57 to Vector3f(275.0661f, 19.9207f, 202.1174f),
            58 to Vector3f(275.0661f, 19.9207f, 154.6631f),

            59 to Vector3f(267.5861f, 24.7879f, 175.3354f),
            60 to Vector3f(291.0092f, 29.9465f, 176.0751f),
            61 to Vector3f(291.2065f, 29.9465f, 183.6691f),
            62 to Vector3f(267.5587f, 29.9465f, 183.7348f),
            63 to Vector3f(266.6492f, 29.9465f, 194.7149f),
            64 to Vector3f(267.6957f, 29.9465f, 169.4207f),
            65 to Vector3f(290.5709f, 29.9465f, 169.4207f),
            66 to Vector3f(235.2003f, 32.5886f, 193.8276f),


            67 to Vector3f(254.1856f, 36.8163f, 134.0144f),
            68 to Vector3f(248.501f, 37.0407f, 129.4257f),
            69 to Vector3f(220.3815f, 44.4261f, 193.4757f),
            70 to Vector3f(212.9066f, 44.9052f, 202.0252f),
            71 to Vector3f(156.054f, 47.9444f, 238.4273f),
            72 to Vector3f(94.9476f, 49.1922f, 230.3839f),

            73 to Vector3f(157.0356f, 49.1922f, 180.0204f),
            74 to Vector3f(105.4715f, 53.5145f, 175.3039f),
            75 to Vector3f(70.9778f, 50.1684f, 256.7906f),

            76 to Vector3f(65.8243f, 50.1684f, 233.7223f),
            77 to Vector3f(64.0059f, 52.0649f, 227.2079f),
            78 to Vector3f(72.2139f, 52.2568f, 264.3354f),
            79 to Vector3f(40.8651f, 50.5416f, 236.198f),
            80 to Vector3f(20.0881f, 50.1684f, 258.0924f),

            81 to Vector3f(39.7339f, 50.1684f, 271.8208f),
            82 to Vector3f(-12.5262f, 50.5489f, 254.7258f),
            83 to Vector3f(-11.0091f, 50.1684f, 273.7049f),
            84 to Vector3f(-38.8374f, 50.1483f, 281.3704f),
            85 to Vector3f(-66.8325f, 49.9652f, 279.8204f),
            86 to Vector3f(-73.7832f, 49.6647f, 265.2512f),
            87 to Vector3f(-100.8917f, 49.4035f, 273.9997f),
            88 to Vector3f(-78.4859f, 49.9754f, 253.5265f),
            89 to Vector3f(-92.2236f, 50.8207f, 254.5863f),
            90 to Vector3f(-88.4207f, 55.5358f, 269.9463f),
            91 to Vector3f(-72.6858f, 59.4216f, 265.9061f),
            92 to Vector3f(-82.1585f, 59.4216f, 252.1132f),
            93 to Vector3f(-99.2806f, 59.4216f, 248.9628f),
            94 to Vector3f(-111.9379f, 59.4636f, 255.1559f),
            95 to Vector3f(-139.7734f, 61.5803f, 224.48f),
            96 to Vector3f(-96.62f, 65.9027f, 211.0849f),
            97 to Vector3f(-64.9783f, 68.4859f, 208.1399f),
            98 to Vector3f(-66.5764f, 68.4859f, 200.2637f),
            99 to Vector3f(-145.4815f, 75.039f, 191.4017f),
            100 to Vector3f(-147.0568f, 75.039f, 182.0873f),
            101 to Vector3f(-45.94f, 84.7231f, 191.7445f),
            102 to Vector3f(-39.8254f, 84.7231f, 182.0794f),
            103 to Vector3f(-132.492f, 88.3199f, 164.8006f),
            104 to Vector3f(-146.6053f, 88.2737f, 147.6955f),
            105 to Vector3f(-135.6417f, 85.846f, 98.2687f),
            106 to Vector3f(-121.5308f, 95.2894f, 57.163f),
            107 to Vector3f(-100.1372f, 84.9284f, 102.6081f),
            108 to Vector3f(-98.1647f, 84.4104f, 92.4499f),
            109 to Vector3f(-100.5317f, 86.0313f, 116.6127f),
            110 to Vector3f(-77.6807f, 84.7369f, 109.0018f),
            111 to Vector3f(-53.8694f, 95.3975f, 123.0082f),
            112 to Vector3f(-51.7391f, 95.3975f, 98.7468f),
            113 to Vector3f(-44.8355f, 95.3975f, 111.7322f),
            114 to Vector3f(-10.2556f, 94.4686f, 109.9291f),
            115 to Vector3f(-32.4033f, 94.4074f, 96.4616f),
            116 to Vector3f(-13.4647f, 94.4607f, 123.3791f),
            117 to Vector3f(-0.3639f, 96.2568f, 106.8734f),
            118 to Vector3f(0.0304f, 96.2568f, 77.7794f),
            119 to Vector3f(23.9959f, 96.2568f, 74.9194f),
            120 to Vector3f(25.0233f, 101.8434f, 95.7513f),
            121 to Vector3f(24.5499f, 101.8434f, 122.6163f),
            122 to Vector3f(1.0446f, 104.9197f, 125.4928f),
            123 to Vector3f(0.8613f, 103.8805f, 103.9253f),
            124 to Vector3f(-3.0526f, 103.099f, 93.3853f),
            125 to Vector3f(-13.1835f, 102.8425f, 90.4977f),
            126 to Vector3f(-17.3862f, 103.425f, 76.9762f),
            127 to Vector3f(-72.2444f, 112.3619f, 70.3838f),
            128 to Vector3f(-90.1589f, 114.7529f, 64.7357f),
            129 to Vector3f(-89.4488f, 115.2748f, 57.0667f),
            130 to Vector3f(-8.7826f, 124.5354f, 38.1783f),
            131 to Vector3f(-5.0902f, 124.8174f, 28.095f),
            132 to Vector3f(-40.8787f, 124.5737f, 15.8815f),
            133 to Vector3f(-46.7014f, 124.289f, 0.8276f),
            134 to Vector3f(-101.9464f, 124.6013f, -19.4809f),
            135 to Vector3f(-25.5408f, 124.4538f, -0.8765f),
            136 to Vector3f(25.7901f, 125.3687f, -52.6165f),
            137 to Vector3f(-18.972f, 124.8591f, -66.4575f),
            138 to Vector3f(-62.1905f, 126.3079f, -55.703f),
            139 to Vector3f(-71.0251f, 126.9125f, -89.5691f),
            140 to Vector3f(-51.4248f, 132.4078f, -94.8498f),
            141 to Vector3f(-56.0601f, 137.3873f, -111.1227f),
            142 to Vector3f(-33.4579f, 126.0581f, -99.6897f),
            143 to Vector3f(-85.4573f, 134.1725f, -97.9463f),
            144 to Vector3f(-86.9312f, 132.4577f, -51.4916f),
            145 to Vector3f(-61.9922f, 133.2597f, -30.5991f),
            146 to Vector3f(-29.9215f, 133.2597f, -30.9018f),
            147 to Vector3f(-4.8232f, 133.2597f, -50.6571f),
            148 to Vector3f(-69.5396f, 134.7254f, -113.8961f),
            149 to Vector3f(-0.9035f, 132.6018f, -81.5034f),
            150 to Vector3f(-13.3443f, 133.6539f, -105.5329f),
            151 to Vector3f(-33.454f, 134.2001f, -117.292f),
            152 to Vector3f(-47.0534f, 134.7254f, -119.6952f),
            153 to Vector3f(-43.2649f, 125.256f, -64.893f)
        ),
        pathConnectivityMap = mapOf(
            1 to arrayOf(2),
            2 to arrayOf(1, 3),
            3 to arrayOf(2, 4),
            4 to arrayOf(3, 5),
            5 to arrayOf(4, 6),
            6 to arrayOf(5, 7),
            7 to arrayOf(8, 6),
            8 to arrayOf(7, 9, 10, 11),
            9 to arrayOf(10, 8),
            10 to arrayOf(8),
            11 to arrayOf(8, 12),
            12 to arrayOf(13, 11),
            13 to arrayOf(12, 14),
            14 to arrayOf(13, 15),
            15 to arrayOf(14, 16),
            16 to arrayOf(15, 17),
            17 to arrayOf(16, 18),
            18 to arrayOf(19, 17),
            19 to arrayOf(18, 20, 21),
            20 to arrayOf(19, 25, 26),
            21 to arrayOf(19, 22, 23, 24),
            22 to arrayOf(24, 23),
            23 to arrayOf(22, 33, 24),
            24 to arrayOf(23, 21, 22),
            25 to arrayOf(20, 26, 27),
            26 to arrayOf(25),
            27 to arrayOf(25, 28),
            28 to arrayOf(27, 29, 30),
            29 to arrayOf(33, 28, 49),
            30 to arrayOf(28, 31),
            31 to arrayOf(32, 30),
            32 to arrayOf(31, 33, 34),
            33 to arrayOf(32, 23, 35),
            34 to arrayOf(32),
            35 to arrayOf(36, 33),
            36 to arrayOf(35, 37),
            37 to arrayOf(36, 38),
            38 to arrayOf(37, 39),
            39 to arrayOf(40, 38),
            40 to arrayOf(39, 41),
            41 to arrayOf(40, 42),
            42 to arrayOf(41, 43, 58),
            43 to arrayOf(42, 44),
            44 to arrayOf(43, 45),
            45 to arrayOf(46, 44, 56),
            46 to arrayOf(45, 47),
            47 to arrayOf(46, 48),
            48 to arrayOf(47, 54, 57),
            49 to arrayOf(29, 50),
            50 to arrayOf(49, 51),
            51 to arrayOf(50, 52),
            52 to arrayOf(53, 51),
            53 to arrayOf(52, 54),
            54 to arrayOf(53, 48),
            55 to arrayOf(59, 57),
            56 to arrayOf(45, 57, 58),
            57 to arrayOf(55, 56, 48),
            58 to arrayOf(56, 42),
            59 to arrayOf(55, 60),
            60 to arrayOf(59, 61, 65),
            61 to arrayOf(60, 62),
            62 to arrayOf(63, 61, 64),
            63 to arrayOf(62, 66),
            64 to arrayOf(62, 65),
            65 to arrayOf(64, 60),
            66 to arrayOf(63, 67),
            67 to arrayOf(66, 68),
            68 to arrayOf(67, 69),
            69 to arrayOf(70, 68),
            70 to arrayOf(71, 69),
            71 to arrayOf(72,70),

            72 to arrayOf(74,73,75),
            73 to arrayOf(74,72),
            74 to arrayOf(73,72),
            75 to arrayOf(74,79,81,78),
            76 to arrayOf(72,77,79,75),
            77 to arrayOf(76),
            78 to arrayOf(75),
            79 to arrayOf(80,81,82,76),

            80 to arrayOf(79,81,82,83),
            81 to arrayOf(80,82,79,75),
            82 to arrayOf(79,83,86),
            83 to arrayOf(82,84,80),

            84 to arrayOf(85),
            85 to arrayOf(84,87),
            86 to arrayOf(88,87),
            87 to arrayOf(85,86),
            88 to arrayOf(86,89),
            89 to arrayOf(88,90),
            90 to arrayOf(89,91),
            91 to arrayOf(92,90),
            92 to arrayOf(91,93),
            93 to arrayOf(92,94),
            94 to arrayOf(93,95),
            95 to arrayOf(94,96),
            96 to arrayOf(95,97),
            97 to arrayOf(96,98),
            98 to arrayOf(97,99),
            99 to arrayOf(98,100),
            100 to arrayOf(99,101),
            101 to arrayOf(100,102),
            102 to arrayOf(103,101),
            103 to arrayOf(102,104),
            104 to arrayOf(103,105),

            105 to arrayOf(107),
            106 to arrayOf(105),
            107 to arrayOf(105,108,109),

            108 to arrayOf(107,112),
            109 to arrayOf(107,111),
            110 to arrayOf(107),

            111 to arrayOf(109,113),
            112 to arrayOf(108,113),
            113 to arrayOf(114,111,112),
            114 to arrayOf(113,115,116,117),
            115 to arrayOf(114),
            116 to arrayOf(114),
            117 to arrayOf(114,118),
            118 to arrayOf(119,117),
            119 to arrayOf(118,120),
            120 to arrayOf(119,121),
            121 to arrayOf(122,120),
            122 to arrayOf(123,121),
            123 to arrayOf(122,124),
            124 to arrayOf(123,125),
            125 to arrayOf(124,126),
            126 to arrayOf(127,125),
            127 to arrayOf(126,128),
            128 to arrayOf(129,127),
            129 to arrayOf(128,130),
            130 to arrayOf(129,131),
            131 to arrayOf(130,132),
            132 to arrayOf(131,133),
            133 to arrayOf(134,135),
            134 to arrayOf(133,138),
            135 to arrayOf(133,153,136),
            136 to arrayOf(135,137),
            137 to arrayOf(136,142),
            138 to arrayOf(134,139),
            139 to arrayOf(138,140),
            140 to arrayOf(139,142,141),
            141 to arrayOf(140,148),
            142 to arrayOf(140,137),
            143 to arrayOf(144,148),
            144 to arrayOf(143,145,153),
            145 to arrayOf(144,146,153),
            146 to arrayOf(147,145),
            147 to arrayOf(146,149,153),
            148 to arrayOf(143,152),
            149 to arrayOf(150,147,153),
            150 to arrayOf(153,149,151),
            151 to arrayOf(150,152,142),
            152 to arrayOf(148,151),
            153 to arrayOf(138,137,135)

        ),
        pathGraphForDifferentGroupsMap= mapOf(
            1 to mapOf(2 to mapOf(
                1 to 2,
                2 to 3,
                3 to 4,
                4 to 5,
                5 to 6,
                6 to 7,
                7 to 8,
                8 to 11,
                9 to 8,
                10 to 8,
                11 to 12,
                12 to 13,
                13 to 14,
                14 to 15,
                15 to 16,
                16 to 17,
                17 to 18,
                18 to 19

            )),
            2 to mapOf(1 to mapOf(
                19 to 18,
                20 to 19,
                21 to 19,
                22 to 24,
                23 to 24,
                24 to 21,
                25 to 20,
                26 to 20,
                27 to 20,
                28 to 20,
                29 to 28,
                30 to 28,
                31 to 30,
                32 to 33,
                33 to 23,
                34 to 23,
                35 to 33,
                36 to 35,
                37 to 36,
                38 to 37,
                39 to 38,
                40 to 39,
                41 to 40,
                42 to 41,
                43 to 42,
                44 to 43,
                45 to 56,
                46 to 47,
                47 to 48,
                48 to 54,
                49 to 29,
                50 to 49,
                51 to 50,
                52 to 51,
                53 to 52,
                54 to 53,
                55 to 48,
                56 to 58,
                57 to 48,
                58 to 42,
                59 to 55,
                60 to 59,
                61 to 60,
                62 to 61,
                63 to 62,
                64 to 65,
                65 to 60,
                66 to 65,
                67 to 66,
                68 to 67,
                69 to 68,
                70 to 69,
                71 to 70,

            ), 3 to mapOf(
                19 to 20,
                20 to 25,
                21 to 23,
                22 to 23,
                23 to 33,
                24 to 23,
                25 to 27,
                26 to 25,
                27 to 28,
                28 to 29,
                29 to 49,
                30 to 28,
                31 to 32,
                32 to 33,
                33 to 35,
                34 to 32,
                35 to 36,
                36 to 37,
                37 to 38,
                38 to 39,
                39 to 40,
                40 to 41,
                41 to 42,
                42 to 58,
                43 to 42,
                44 to 45,
                45 to 56,
                46 to 47,
                47 to 48,
                48 to 55,
                49 to 50,
                50 to 51,
                51 to 52,
                52 to 53,
                53 to 54,
                54 to 48,
                55 to 59,
                56 to 57,
                57 to 55,
                58 to 57,
                59 to 60,
                60 to 61,
                61 to 62,
                62 to 63,
                63 to 66,
                64 to 63,
                65 to 61,
                66 to 67,
                67 to 68,
                68 to 69,
                69 to 70,
                70 to 71,
                71 to 72
            )),
            3 to mapOf(
                2 to mapOf(
                    72 to 71,
                    73 to 72,
                    74 to 72,
                    75 to 72,
                    76 to 72,
                    77 to 76,
                    78 to 75,
                    79 to 76,
                    80 to 72,
                    81 to 75,
                    82 to 80,
                    83 to 80
                ),
                4 to mapOf(
                    72 to 80,
                    73 to 72,
                    74 to 72,
                    75 to 83,
                    76 to 83,
                    77 to 76,
                    78 to 75,
                    79 to 82,
                    80 to 83,
                    81 to 82,
                    82 to 86,
                    83 to 84
                )
            ),
            4 to mapOf(
                3 to mapOf(
                    84 to 83,
                    85 to 84,
                    86 to 82,
                    87 to 85,
                    88 to 86,
                    89 to 88,
                    90 to 89,
                    91 to 90,
                    92 to 91,
                    93 to 92,
                    94 to 93,
                    95 to 94,
                    96 to 95,
                    97 to 96,
                    98 to 97,
                    99 to 98,
                    100 to 99,
                    101 to 100,
                    102 to 101,
                    103 to 102,
                    104 to 103
                ),
                5 to mapOf(
                    84 to 85,
                    85 to 87,
                    86 to 88,
                    87 to 86,
                    88 to 89,
                    89 to 90,
                    90 to 91,
                    91 to 92,
                    92 to 93,
                    93 to 94,
                    94 to 95,
                    95 to 96,
                    96 to 97,
                    97 to 98,
                    98 to 99,
                    99 to 100,
                    100 to 101,
                    101 to 102,
                    102 to 103,
                    103 to 104,
                    104 to 105,
                )
            ),
            5 to mapOf(
                4 to mapOf(
                    105 to 104,
                    106 to 105,
                    107 to 105,
                    108 to 107,
                    109 to 107,
                    110 to 107,
                    111 to 109,
                    112 to 108,
                    113 to 111,
                    114 to 113,
                    115 to 114,
                    116 to 114,
                    117 to 116,
                    118 to 117,
                    119 to 118,
                    120 to 119,
                    121 to 120,
                    122 to 121,
                    123 to 122,
                    124 to 123,
                    125 to 124,
                    126 to 125,
                    127 to 126,
                    128 to 127,
                    129 to 128,
                    130 to 129,
                    131 to 130,
                    132 to 131,

                ),
                6 to mapOf(

                    105 to 107,
                    106 to 105,
                    107 to 108,
                    108 to 112,
                    109 to 111,
                    110 to 107,
                    111 to 113,
                    112 to 113,
                    113 to 114,
                    114 to 117,
                    115 to 114,
                    116 to 114,
                    117 to 118,
                    118 to 119,
                    119 to 120,
                    120 to 121,
                    121 to 122,
                    122 to 123,
                    123 to 124,
                    124 to 125,
                    125 to 126,
                    126 to 127,
                    127 to 128,
                    128 to 129,
                    129 to 130,
                    130 to 131,
                    131 to 132,
                    132 to 133,

                )
            ),
            6 to mapOf(5 to mapOf(
                133 to 132,
                134 to 133,
                135 to 133,
                136 to 135,
                137 to 153,
                138 to 153,
                139 to 138,
                140 to 139,
                141 to 140,
                142 to 153,
                143 to 153,
                144 to 153,
                145 to 153,
                146 to 153,
                147 to 153,
                148 to 143,
                149 to 153,
                150 to 153,
                151 to 150,
                152 to 151,
                153 to 135,
            ))
        )
        ,
        groupConnectivityPathGraph=mapOf(
            1 to arrayOf(2, 2, 2, 2, 2),
            2 to arrayOf(1, 3, 3, 3, 3),
            3 to arrayOf(2, 2, 4, 4, 4),
            4 to arrayOf(3, 3, 3, 5, 5),
            5 to arrayOf(4, 4, 4, 4, 6),
            6 to arrayOf(5, 5, 5, 5, 5)
        )
        , bossMarkersList = listOf(141),
        bossPathConnectivityMap = mapOf(
            141 to arrayOf(148),
            148 to arrayOf(143),
            143 to arrayOf(148,144),
            144 to arrayOf(143,145),
            145 to arrayOf(144,146),
            146 to arrayOf(145,147),
            147 to arrayOf(146,149),
            149 to arrayOf(147,150),
            150 to arrayOf(149,151),
            151 to arrayOf(152,150,142),
            152 to arrayOf(151,148),
            142 to arrayOf(140,137),
            140 to arrayOf(141,139),
            137 to arrayOf(138,142,136),
            139 to arrayOf(138,140),
            138 to arrayOf(137,134,139),
            136 to arrayOf(137,135),
            134 to arrayOf(138,133),
            133 to arrayOf(135),
            135 to arrayOf(153,136),
            153 to arrayOf(138,137)
        ),
        bossPathConnectivityWeightMap = emptyMap(),
        bossShortestPathGraphToMount = emptyMap(),
        bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(
            emptyMap(),
            emptyList(),
            emptyMap(),
            emptyList(),
            -1
        )

    )

    /**
     * Holds one polygon per group in the x–z plane, plus the markers each group owns. Marker 1's x
     * and z (570.70, 315.97) fall inside polygon 1, which owns markers 1–18. Neighbouring polygons
     * share vertices; polygons 1 and 2, for example, share (335.58, 346.01) and (503.99, 7.92).
     * The ranges 1–18, 19–71, 72–83, 84–104, 105–132 and 133–153 cover markers 1–153 with no gaps
     * or overlaps, and match the marker keys of each group in pathGraphForDifferentGroupsMap.
     */
    override val polygonCheckContainer = PolygonCheckContainer(
        mapOf(
            1 to arrayOf(
                Vector2f(286.08f, 791.69f),
                Vector2f(959.08f, 201.4f),
                Vector2f(503.99f, 7.92f),
                Vector2f(335.58f, 346.01f)),
            2 to arrayOf(
                Vector2f(270.98f, -40.571f),
                Vector2f(122.85f, 313.09f),
                Vector2f(335.58f, 346.01f),
                Vector2f(503.99f, 7.92f),
                ),
            3 to arrayOf(
                Vector2f(270.98f, -40.571f),
                Vector2f(122.85f, 313.09f),
                Vector2f(-3.778f, 335.88f),
                Vector2f(-49.243f, 141.55f),

                Vector2f(54.465f, 118.43f),
                Vector2f(159.81f, -35.363f),
                ),
            4 to arrayOf(
                Vector2f(-246.9f, 330.6f),
                Vector2f(-550.15f, 140.61f),
                Vector2f(-226.2f, 72.837f),
                Vector2f(-49.243f, 141.55f),
                Vector2f(-3.778f, 335.88f),
            ),
            5 to arrayOf(
                Vector2f(159.81f, -35.363f),
                Vector2f(54.465f, 118.43f),
                Vector2f(-49.243f, 141.55f),
                Vector2f(-226.2f, 72.837f),
                Vector2f(-102.32f, 21.033f),
                Vector2f(54.221f, -21.761f),
            ),
            6 to arrayOf(
                Vector2f(412.8383f, -344.6934f),
                Vector2f(159.8063f, -35.3631f),
                Vector2f(54.2213f, -21.7614f),
                Vector2f(-102.3166f, 21.0331f),

                Vector2f(-460.7487f, -97.6913f),
                Vector2f(-171.8017f, -647.8696f),

                )
        ),
        mapOf(
            1 to ((1..18).toMutableList().toTypedArray()),
            2 to ((19..71).toMutableList().toTypedArray()),
            3 to ((72..83).toMutableList().toTypedArray()),
            4 to ((84..104).toMutableList().toTypedArray()),
            5 to ((105..132).toMutableList().toTypedArray()),
            6 to ((133..153).toMutableList().toTypedArray())
        )
    )
    /**
     * Built on first access rather than at construction, with one null slot per polygon edge. A
     * closed polygon with n vertices has n edges, so groups 1–6 get arrays of size 4, 4, 6, 5, 6
     * and 6. The !! throws if any of the keys 1–6 is absent from mapOfAllPolyGons.
     */
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        mapOf(
            1 to Array(polygonCheckContainer.mapOfAllPolyGons[1]!!.size) { null },
            2 to Array(polygonCheckContainer.mapOfAllPolyGons[2]!!.size) { null },
            3 to Array(polygonCheckContainer.mapOfAllPolyGons[3]!!.size) { null },
            4 to Array(polygonCheckContainer.mapOfAllPolyGons[4]!!.size) { null },
            5 to Array(polygonCheckContainer.mapOfAllPolyGons[5]!!.size) { null },
            6 to Array(polygonCheckContainer.mapOfAllPolyGons[6]!!.size) { null }
        )
    }
    /**
     * Start markers for the two guardians, read by index in initializeNPCPosition: index 0 (marker
     * 138) goes to GUARD1 and index 1 (marker 137) to GUARD2. Both markers belong to group 6.
     */
    val YakshaGuardianinitialPositionMarker = arrayOf(
        138,
        137
    )

    /**
     * A small neighbour graph over five group 6 markers that forms the chain 139–138–153–137–142.
     * Every link is listed in both directions, and 139 and 142, with one neighbour each, are the
     * ends.
     */
    val YakshaGuardianConnectivityMap: Map<Int, Array<Int>> = mapOf(
        138 to arrayOf(153,139),
        139 to arrayOf(138),
        153 to arrayOf(137,138),
        137 to arrayOf(142,153),
        142 to arrayOf(137)

    )
    /**
     * A square of ±850 around the origin; zB is the positive-z edge and zT the negative-z edge.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(
        xL = -8.5f*1e2f,
        xR = 8.5f*1e2f,
        zB = 8.5f*1e2f,
        zT = -8.5f*1e2f,
        mapCentre = Vector2f.ZERO
    )

    /**
     * Two vegetation groups, keyed 1 and 2, with 25 positions each (marker keys 1–25 and 26–50).
     * checkIfNeedToMoveTree chooses between these two group numbers.
     */
    override val vegetationMarkers: Map<Int,Map<Int, Vector3f>> = mapOf(
        1 to mapOf(
            1 to Vector3f(-637.9874f, 122.187f, 692.8011f),
            2 to Vector3f(-597.625f, 123.2685f, 590.6941f),
            3 to Vector3f(-456.0321f, 67.0269f, 329.3837f),
            4 to Vector3f(-553.408f, 8.6127f, 80.9547f),
            5 to Vector3f(-388.3298f, 44.7753f, -125.0178f),
            6 to Vector3f(-150.602f, 119.9503f, -56.6902f),
            7 to Vector3f(-294.127f, 68.8072f, -188.1364f),
            8 to Vector3f(-201.1163f, 88.1313f, -197.9688f),
            9 to Vector3f(-943.652f, 68.1802f, -136.4211f),
            10 to Vector3f(-194.6893f, 42.1998f, -368.8168f),
            11 to Vector3f(-8.4082f, 39.904f, -382.6342f),
            12 to Vector3f(-893.5449f, 67.9384f, -408.6135f),
            13 to Vector3f(-470.298f, 65.481f, -381.1054f),
            14 to Vector3f(294.7475f, 66.7444f, -426.5306f),
            15 to Vector3f(-359.2461f, 6.7282f, -471.8167f),
            16 to Vector3f(-712.7147f, 121.5772f, -487.9801f),
            17 to Vector3f(-735.1812f, 119.6697f, -559.7345f),
            18 to Vector3f(-935.7294f, 79.8132f, -356.9622f),
            19 to Vector3f(-128.5166f, -18.9449f, -622.5765f),
            20 to Vector3f(655.3516f, 120.9281f, -623.7241f),
            21 to Vector3f(73.4694f, -32.3143f, -712.1381f),
            22 to Vector3f(-598.2233f, 67.0834f, -670.968f),
            23 to Vector3f(-387.7483f, -48.8418f, -792.3681f),
            24 to Vector3f(371.6667f, 120.7094f, -535.6476f),
            25 to Vector3f(-222.0586f, -48.5471f, -852.5742f),

        ),2 to mapOf(
            26 to Vector3f(-153.6585f, -53.9149f, 811.3963f),
            27 to Vector3f(-528.1359f, 60.9029f, 783.2133f),
            28 to Vector3f(-20.633f, -31.5169f, 603.7516f),
            29 to Vector3f(323.9123f, 114.816f, 644.065f),
            30 to Vector3f(256.7662f, 65.7075f, 554.0734f),
            31 to Vector3f(422.7428f, -30.6672f, 301.6798f),
            32 to Vector3f(-299.242f, 9.2893f, 414.0893f),
            33 to Vector3f(543.9953f, -51.519f, 319.6452f),
            34 to Vector3f(-28.4316f, 5.4278f, 413.2123f),
            35 to Vector3f(578.4546f, -51.7298f, 296.2116f),
            36 to Vector3f(39.2432f, 51.4455f, 208.2038f),
            37 to Vector3f(443.1479f, -30.9379f, 255.8097f),
            38 to Vector3f(268.1963f, 8.293f, 227.9115f),
            39 to Vector3f(62.8994f, 89.0653f, 120.9782f),
            40 to Vector3f(749.3836f, 65.8915f, 108.3248f),
            41 to Vector3f(47.9233f, 84.7058f, 81.6314f),
            42 to Vector3f(499.5495f, 120.0145f, -21.6354f),
            43 to Vector3f(12.3396f, 125.3439f, -112.8452f),
            44 to Vector3f(761.3416f, 120.1149f, -14.1548f),
            45 to Vector3f(-133.3839f, 124.4184f, -101.3316f),
            46 to Vector3f(355.4879f, 6.79f, -320.6682f),
            47 to Vector3f(777.5691f, -38.7543f, -372.6143f),
            48 to Vector3f(234.1644f, 34.6791f, -214.3333f),
            49 to Vector3f(650.268f, 115.8079f, -593.3383f),
            50 to Vector3f(454.5259f, 118.7352f, -610.4858f),
        )
    )

    override fun restartLevel() {

    }

    override fun initialMountPositionLoad(){

    }

    override fun initializeMountControl(){

    }



    /**
     * super<MountStateInterface> explicitly calls the default body declared in the interface,
     * since this class has two supertypes to choose from.
     */
    override fun cleanAllMountControls() {
        super<MountStateInterface>.cleanAllMountControls()
    }

    /**
     * Same explicitly qualified delegation, here for a single mount control.
     */
    override fun cleanMountControl(mca: MountControlAbstract) {
        super<MountStateInterface>.cleanMountControl(mca)
    }

    /**
     * Builds one NPC control for this level, passing the shared pathfinding and polygon containers
     * along with the caller's rendering, physics, weapon and material arguments.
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

        // 0 gives a YakshaArmyControl, 1 gives a YakshaGuardianControl, and every other value,
        // including negative numbers, gives a KuberaControl.
        return when (npcTypeNumber) {
            0 -> {
                // This is the only branch that passes no app argument to its control.
                YakshaArmyControl(
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState, renderManager = renderManager,
                    currWeaponType = currWeaponType, currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone, materialMap = materialMap
                )
            }

            1 -> {
                // application as LegendsOfRaavana throws if the running application is of another
                // type; the else branch makes the same cast.
                YakshaGuardianControl(
                    app = application as LegendsOfRaavana,
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState, renderManager = renderManager,
                    currWeaponType = currWeaponType, currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone, materialMap = materialMap
                )
            }


            else -> {
                KuberaControl(
                    app = application as LegendsOfRaavana,
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState, renderManager = renderManager,
                    currWeaponType = currWeaponType, currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone, materialMap = materialMap
                )
            }
        }
    }
    override fun configureLevelNPCWeapons() {
    }

    /**
     * super runs first, so the colour and direction set below win over any values the base set on
     * the same lights.
     */
    override fun configureLevelLights(){
        super.configureLevelLights()
        val raavana=(application as LegendsOfRaavana)
        // Scales every component of white by 0.88, giving a slightly dimmed ambient light.
        raavana.al.color=ColorRGBA.White.mult(0.88f)
        // fromRGBA255 divides by 255 and mult scales by 4, so red and green become 208/255 × 4 ≈
        // 3.26 and blue becomes 240/255 × 4 ≈ 3.76: an overbright, slightly bluish sun.
        raavana.sun.color=ColorRGBA.fromRGBA255(208, 208, 240,1).mult(4.0f)
        // normalizeLocal turns (-0.35, -1.45, -0.5), whose length is about 1.573, into about
        // (-0.22, -0.92, -0.32). The light points mostly downward, tilted toward -x and -z.
        raavana.sun.direction=Vector3f(-0.35f,-1.45f,-0.5f).normalizeLocal()

    }



    /**
     * Order matters: the NPCs are created first, then given markers, then the boss is placed and
     * flagged, then the guardians are pinned. The boss flag and guard casts assume that
     * initializeBossAndGuardPosition has filled bossAndGuardsControlMap with BOSS, GUARD1 and
     * GUARD2.
     */
    override fun initializeNPCPosition() {
        val raavana=(application as LegendsOfRaavana)

        // Creates MAX_NPC_FOR_LEVEL NPCs without weapons; if that limit is 0, the loop body never
        // runs.
        for (index in 0 until MAX_NPC_FOR_LEVEL){

            val assetManager=raavana.assetManager
            val rootNode=raavana.rootNode

            // npcTypeNumber 0 is the value that createNewNPC maps to YakshaArmyControl, so every
            // NPC created here is of that kind.
            createAndAttachNewNPC(
                assetManager=assetManager,
                rootNode=rootNode,
                bulletAppState=bulletAppState,
                renderManager=raavana.renderManager,
                currWeaponType = null,
                currWeaponNode = null,
                currWeaponBone = null,
                materialMap=raavana.materialForEachVFXType,
                npcTypeNumber = 0
            )

        }
        // Passes the group-to-marker table, the same NPC count and the current poly group's value.
        // If the group is 2, for example, the markers can only come from 19–71.
        val npcMarkers = fetchListOfRandomMarkerForCurrentGroup(
            polygonCheckContainer.mapOfPolygonsToNpcIndices,
            MAX_NPC_FOR_LEVEL,
            polygonCheckContainer.currentPolyGroup.get()
        )
        configureNPCControlHelper(npcMarkers)
        // After this call, the BOSS entry is cast to KuberaControl and its normalRunUpdate is set
        // to true. The cast throws if that entry is missing or of another type, and cleanup sets
        // the flag back to false.
        initializeBossAndGuardPosition(2,1,4)
        (bossAndGuardsControlMap[BossAndGuardEnum.BOSS] as KuberaControl).normalRunUpdate=true

        // i = 0 handles GUARD1 at marker 138 and i = 1 handles GUARD2 at marker 137. This loop
        // runs after initializeBossAndGuardPosition, so these are the last positions this method
        // gives the guards.
        for(i in 0..1) {
            val guardEnum=if(i==0) {BossAndGuardEnum.GUARD1} else (BossAndGuardEnum.GUARD2)
            val guardControl = bossAndGuardsControlMap[guardEnum] as NpcControlAbstract
            // The cast to a non-null Vector3f throws if the marker is absent from markersMap;
            // markers 137 and 138 are both present.
            val markerGuardPosition=pathFindingMapsContainer.markersMap[YakshaGuardianinitialPositionMarker[i]] as Vector3f
            guardControl.npcData.walkControl.warp(markerGuardPosition)
            // initialMarkerAtStart is assigned after currentMarker, so it copies the new marker
            // (138 or 137). The state also marks the guard as alive and inside the scene, and tags
            // it with its guard enum.
            guardControl.npcData.npcGameState.let {
                it.currentMarker=YakshaGuardianinitialPositionMarker[i]
                it.initialMarkerAtStart=it.currentMarker
                it.currentMarkerPos=markerGuardPosition
                it.isOutsideScene=false
                it.isDead=false
                it.isBossOrGuardType=guardEnum
            }

        }

    }

    /**
     * The height test reads the world y of the first child of the player's holder node.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
        // Swap the map image when the player crosses the altitude threshold, at most once every 10 seconds
        (application as LegendsOfRaavana?)?.let {raavana->
            val yCoordinate=raavana.playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.y
            // Above 50, the only allowed swap is to the other image, and only once at least 10
            // seconds have passed. In all other cases this frame does nothing to the map.
            if(yCoordinate>50f){
                // Example: if the player climbs past 50 when the timer reads 4.2, no swap happens
                // until the timer reaches 10, about 5.8 seconds later, provided the player stays
                // high.
                if(isCurrentMapImageNormal && timeSinceLastMapUpdate>=10f){
                    // Passes the same height that triggered the swap to the view model.
                    raavana.gameplayViewModel.triggerMapImageUpdate(yCoordinate)
                    // Resetting the timer starts the next 10-second wait, and flipping the flag
                    // stops repeat calls while the player stays on this side of 50.
                    timeSinceLastMapUpdate=0f
                    isCurrentMapImageNormal=false
                }

            }
            else {
                // The mirror case, for a height at or below 50 (exactly 50 counts as low): switch
                // back to the normal image under the same 10-second rule.
                if(!isCurrentMapImageNormal && timeSinceLastMapUpdate>=10f){
                    raavana.gameplayViewModel.triggerMapImageUpdate(yCoordinate)
                    timeSinceLastMapUpdate=0f
                    isCurrentMapImageNormal=true
                }

            }


        }
        // Runs on every frame, even when application is null and the block above is skipped, so
        // the timer keeps advancing up to its cap.
        if(timeSinceLastMapUpdate<=10f){
            timeSinceLastMapUpdate+=tpf
        }
    }

    /**
     * Clears the boss flag set in initializeNPCPosition before super.cleanup runs. Like that
     * method, it needs the BOSS entry to be a KuberaControl, or the cast throws.
     */
    override fun cleanup(app: Application?) {
        (bossAndGuardsControlMap[BossAndGuardEnum.BOSS] as KuberaControl).normalRunUpdate=false
        super.cleanup(app)
    }

    /**
     * Acts only when instanceNode has children. An x + z below -200 selects vegetation group 1,
     * anything else selects group 2. For example, (100, y, -350) sums to -250 and picks group 1,
     * while the start position (574.29, y, 356.91) sums to 931.2 and picks group 2.
     */
    override fun checkIfNeedToMoveTree(tpf: Float, pLocation: Vector3f, instanceNode: InstancedNode) {
        if (instanceNode.children.size > 0) {
            if (pLocation.z + pLocation.x < -2e2f) {
                // moveTree runs when group 1 isn't the current vegetation group, or when group 1's
                // counter at index 0 is still below MAX_TREE_IN_LEVEL. Once group 1 is current and
                // full, the call is skipped.
                if (currentVegetationGroup != 1
                    || totalTreeInGroupCounter[0] < utility.MAX_TREE_IN_LEVEL
                ) {
                    moveTree(
                        groupIndex = 1,
                        tpf, instanceNode
                    )
                }
            } else {
                // Same rule for group 2, whose counter is at index 1.
                if (currentVegetationGroup != 2
                    || totalTreeInGroupCounter[1] < utility.MAX_TREE_IN_LEVEL
                ) {
                    moveTree(
                        groupIndex = 2,
                        tpf, instanceNode
                    )
                }
            }
        }
    }

    /**
     * Adds no check of its own for this level; the base method decides whether the mission task is
     * done.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf:Float) {
        super.hasLevelMissionTaskBeingAccomplished(tpf)

    }

    /**
     * Likewise adds no failure condition of its own for this level.
     */
    override fun hasLevelMissionTaskFailed(){
        super.hasLevelMissionTaskFailed()
    }

}
