/*
 * Supplies the level data and hooks that a shared level base class reads for a Kishkindha level:
 * terrain and scene asset paths, per-geometry material and texture-scale tables, a navigation
 * graph over numbered polygons, four outlines that sort those polygons into groups, and vegetation
 * marker points. The tables are joined by ids. Material indices point into listOfMaterials,
 * polygon ids tie the pathfinding maps to the group lists in polygonCheckContainer, and group
 * numbers select both routing tables and marker sets. At run time the overrides create NPC
 * controls of three kinds and place them on markers in the player's current group. They also
 * recolour the lights and choose, from the player's x and z, which vegetation group trees are
 * moved into.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.instancing.InstancedNode
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KishkindhaBaaliControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KishkindhaBowVaanarControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KishkindhaMaceVaanarControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

/**
 * Apart from mapBoundsForLevel, every member is a val or an override. The methods read base-class
 * state such as application, bulletAppState, currentVegetationGroup and totalTreeInGroupCounter,
 * and hand this level's tables to base-class helpers.
 */
class KishkindhaAppState : LevelAppStateAbstract() {


    override val gameLevel: Int = 5
    /**
     * Lies to the left of every vertex of the four outlines in polygonCheckContainer, whose
     * smallest x is -670.8, so it is outside all of them. As the trailing note says, the first
     * component is x and the second is z, the same layout as the Vector2f outlines.
     */
    override val pointOutSidePolyGon = Vector2f(-692.0f, -645.0f) // x, z
    /**
     * In x,z this is (418.25, 442.71). checkIfNeedToMoveTree puts it in vegetation group 1,
     * because x is within -420..615 and z is within -555..575.
     */
    override val initialPlayerPosition: Vector3f = Vector3f(418.25f, -33.27f, 442.71f)
    /**
     * Has to name the group whose outline holds initialPlayerPosition. The point (418.25, 442.71)
     * falls inside outline 1, between its left edge near x -133 and its right edge near x 640 at
     * that z.
     */
    override val initialPlayerPolyGroup: Int = 1
    /**
     * Not unit length: (-1, 0, -1) has length about 1.414. It points toward negative x and
     * negative z with no vertical part.
     */
    override val initialPlayerViewDirection: Vector3f = Vector3f(-1f, 0f, -1f)
    override val terrainAssetAddress: String = "Models/Kishkindha/Terrain/Terrain.j3o"
    /**
     * Sits in the same Generated/Kishkindha folder that listOfMaterials prefixes onto every
     * material name.
     */
    override val terrainMaterialAddress: String = "Materials/Generated/Kishkindha/Terrain.j3m"
    /**
     * Both axes share one 3.8 scale for the terrain, kept apart from the per-geometry
     * textureScaleArray.
     */
    override val terrainTextureScaleX: Float = 3.8f
    override val terrainTextureScaleY: Float = 3.8f
    override val levelSceneAssetAddress: String = "Models/Kishkindha/LevelScenes/LevelScene.j3o"


    /**
     * Position matters: geometryMaterialsIndex and nodeMaterialsIndex select entries by index,
     * from 0 for Terrain.j3m to 5 for Bamboo.j3m. Inserting or reordering a name shifts what every
     * index refers to. No entry of geometryMaterialsIndex currently uses index 5.
     */
    override val listOfMaterialNames: Array<String> = arrayOf(
        "Terrain.j3m",  // 0th slot - Terrain
        "BanyanBark.j3m",
        "Rock.j3m",
        "Walls.j3m",
        "WatchTower.j3m",
        "Bamboo.j3m"
    )

    /**
     * Prefixes each name with the shared folder and keeps size and order, so "Rock.j3m" at index 2
     * becomes "Materials/Generated/Kishkindha/Rock.j3m" at index 2. It has to stay below
     * listOfMaterialNames, because Kotlin runs property initializers top to bottom; placed above,
     * it would read that array before it is assigned.
     */
    override val listOfMaterials: Array<String> = run {
        // Capacity is preset to the name count, so the list does not grow while it is filled.
        val resultArray = ArrayList<String>(listOfMaterialNames.size)
        for (i in listOfMaterialNames.indices) {
            resultArray.add("Materials/Generated/Kishkindha/" + listOfMaterialNames[i])
        }
        resultArray.toTypedArray()
    }

    // One scale per geometry, in the same order as geometryMaterialsIndex
    override val textureScaleArray: Array<Vector2f> =
        arrayOf(
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(1f, 1f),
            Vector2f(2f, 1.5f),
            Vector2f(2f, 1.5f),
            Vector2f(2f, 1.5f), //3 geometry
            Vector2f(4f, 4f),
            Vector2f(4f, 4f),
            Vector2f(4f, 4f), //3 geometry

            Vector2f(50f, 50f), // 4th slot - Walls
            Vector2f(50f, 50f),
            Vector2f(4f, 4f),

            *Array(17) { Vector2f(2f, 1.5f) }, //17 geometry

            Vector2f(4f, 3f),
            Vector2f(4f, 3f),
            Vector2f(4f, 3f),

            Vector2f(10f, 10f),
            Vector2f(1f, 1f),

            Vector2f(4f, 4f),
            Vector2f(4f, 4f),
            Vector2f(4f, 4f)
        )
    /**
     * Parallel to textureScaleArray. Both hold 47 entries (13 + 3 + 3 + 3 + 17 + 3 + 2 + 3), and
     * entry i here gives the listOfMaterials slot for the geometry whose scale is entry i there.
     * For example, the first 13 geometries use slot 4 (WatchTower.j3m) at scale (1, 1), entry 19
     * uses slot 3 (Walls.j3m) at (50, 50), and the run of 17 uses slot 2 (Rock.j3m) at (2, 1.5).
     * Adding or removing a geometry means editing both arrays at the same position.
     */
    override val geometryMaterialsIndex: Array<Int> =
        arrayOf(
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            0, 0, 0,
            1,1,1, //BanyanTree
            3, 3, 1,

            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, //17 geometry
            0, 0, 0, //Terrain Deco

            3, 0,
            1, 1, 1
        )


    /**
     * Paired by position with nodeMaterialsIndex: the first node is scaled (4, 4) and the second
     * (1, 1).
     */
    override val nodeTextureScaleArray: Array<Vector2f> =
        arrayOf(
            Vector2f(4f, 4f),
            Vector2f(1f, 1f),
        )

    /**
     * Holds two entries, matching the length of nodeTextureScaleArray; the first selects slot 1,
     * BanyanBark.j3m.
     */
    override val nodeMaterialsIndex: Array<Int> = arrayOf(
        1,
        -6
    )

    /**
     * The first map gives one point for each polygon id from 1 to 132. The second lists each
     * polygon's links, which need not run both ways: 68 lists 70, but 70 lists only 71. The third
     * maps group, then target group, then polygon, to the next polygon; from polygon 1 toward
     * group 2 the chain is 1, 4, 8, 9, 13, 33, 32, 31, 26, 25, 22, 21, 39, and 39 is in group 2.
     * The fourth gives group 2 the targets 1, 3, 4, its three routing targets. The list 94, 77,
     * 90, 87 and the successor map after it use only group 4 ids.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = PathFindingMapsContainer(
        mapOf(
            1 to Vector3f(231.7108f, -30.3427f, 326.1721f),
            2 to Vector3f(443.2492f, -32.3761f, 381.7051f),
            3 to Vector3f(352.5199f, -33.752f, 436.3103f),

            4 to Vector3f(158.3392f, -17.4688f, 315.2711f),
            5 to Vector3f(68.1968f, -15.703f, 284.8231f),
            6 to Vector3f(145.8378f, -23.5563f, 193.9513f),
            7 to Vector3f(68.1968f, -18.4746f, 253.4131f),

            8 to Vector3f(222.9761f, -25.5688f, 266.0074f),
            9 to Vector3f(263.738f, -35.2456f, 225.9733f),
            10 to Vector3f(202.8377f, -25.5688f, 243.2001f),
            11 to Vector3f(190.7061f, -35.2971f, 170.6534f),
            12 to Vector3f(200.8074f, -34.7564f, 97.6312f),
            13 to Vector3f(308.4501f, -34.5372f, 205.9417f),
            14 to Vector3f(353.1272f, -30.3574f, 195.0743f),
            15 to Vector3f(397.5287f, -32.142f, 198.9564f),
            16 to Vector3f(409.7573f, -36.1255f, 102.7308f),
            17 to Vector3f(394.5928f, -36.1255f, 73.2444f),
            18 to Vector3f(366.6418f, -32.54f, 124.7792f),
            19 to Vector3f(325.3945f, -33.1011f, 131.8f),
            20 to Vector3f(325.8798f, -32.8502f, 67.8095f), // poly 20
            21 to Vector3f(313.5056f, -30.6833f, 51.2996f),

            22 to Vector3f(313.7864f, -26.9022f, 96.6525f),

            23 to Vector3f(325.9655f, -25.8177f, 96.4644f),
            24 to Vector3f(301.5603f, -27.8082f, 96.1352f),

            25 to Vector3f(313.1124f, -26.5913f, 131.5307f),

            26 to Vector3f(298.4257f, -26.5913f, 130.72f),

            27 to Vector3f(269.516f, -27.1408f, 128.6131f),
            28 to Vector3f(269.1868f, -27.5657f, 137.1627f),
            29 to Vector3f(261.8363f, -27.5657f, 137.1627f),
            30 to Vector3f(220.5167f, -27.1408f, 124.5841f),
            31 to Vector3f(298.4257f, -26.5913f, 157.0471f),

            32 to Vector3f(304.3574f, -26.5913f, 157.2096f),
            33 to Vector3f(304.3574f, -26.5913f, 162.2475f),
            34 to Vector3f(324.0215f, -26.0079f, 164.2789f),
            35 to Vector3f(297.7756f, -26.7969f, 162.5725f),
            36 to Vector3f(352.2131f, -26.0184f, 134.4559f),
            37 to Vector3f(353.7733f, -26.0184f, 120.7073f),
            38 to Vector3f(383.0256f, -25.245f, 120.7073f),

            126 to Vector3f(235.3969f, -33.827f, 80.1617f),
            127 to Vector3f(240.0089f, -37.1316f, 148.9215f),
            128 to Vector3f(287.3219f, -37.1316f, 152.5609f),
            129 to Vector3f(292.9723f, -35.1004f, 191.6791f),
            130 to Vector3f(318.9292f, -34.5789f, 260.8977f),

            39 to Vector3f(312.758f, -27.8161f, -35.4173f),
            40 to Vector3f(313.9598f, -34.8692f, -122.8417f),
            41 to Vector3f(238.5212f, -27.8161f, -50.4723f),
            42 to Vector3f(161.1694f, -27.8161f, -12.1933f),
            43 to Vector3f(75.5115f, -25.583f, -61.8934f),
            44 to Vector3f(378.3514f, -27.8161f, -7.3975f),
            45 to Vector3f(367.7807f, -26.5113f, -62.0212f),
            46 to Vector3f(190.2115f, -27.4071f, -82.1656f),
            47 to Vector3f(193.356f, -27.8161f, 10.5725f),

            48 to Vector3f(299.4239f, -34.8692f, -202.7892f),
            49 to Vector3f(291.6368f, -32.0331f, -270.7098f),
            50 to Vector3f(218.6874f, -33.7822f, -181.8575f),
            51 to Vector3f(379.8904f, -35.7869f, -181.5045f),
            52 to Vector3f(247.1735f, -33.2363f, -263.0863f),
            53 to Vector3f(202.1093f, -32.0331f, -268.4786f),
            54 to Vector3f(163.3541f, -29.93f, -279.7227f),
            55 to Vector3f(337.0014f, -35.9736f, -292.0402f),
            56 to Vector3f(379.9095f, -36.4968f, -331.0958f),
            57 to Vector3f(196.0857f, -32.5508f, -169.6874f),
            58 to Vector3f(397.1555f, -36.3895f, -155.5464f),
            59 to Vector3f(410.134f, -37.0317f, -238.0895f),

            60 to Vector3f(37.48f, -17.4271f, -63.1007f),
            61 to Vector3f(29.577f, -17.4271f, -63.1007f),

            62 to Vector3f(33.7372f, -9.0492f, -2.6124f),
            63 to Vector3f(25.9076f, -9.286f, -2.6124f),
            64 to Vector3f(55.3439f, -23.4821f, -33.7283f),
            65 to Vector3f(22.7012f, -18.4588f, -26.0785f),

            66 to Vector3f(-29.6123f, -17.3662f, -44.1598f),
            67 to Vector3f(-61.1471f, -13.7098f, -46.3521f),
            68 to Vector3f(-61.0465f, -13.7098f, -51.9864f),
            69 to Vector3f(-35.0289f, -13.7098f, -51.3828f),
            70 to Vector3f(-62.074f, -13.7098f, -95.8289f),

            71 to Vector3f(-35.3763f, -13.8276f, -97.6582f),

            72 to Vector3f(-26.1199f, -13.7864f, -69.6879f),
            73 to Vector3f(-46.4936f, -13.7864f, -61.461f),

            74 to Vector3f(-47.4159f, -7.7593f, -87.395f),
            75 to Vector3f(-35.443f, -7.7593f, -87.1938f),
            76 to Vector3f(-35.5436f, -7.7593f, -72.7056f),
            77 to Vector3f(-17.1959f, -7.7593f, -73.7922f),

            78 to Vector3f(-52.1112f, -7.7593f, -86.9758f),
            79 to Vector3f(-52.2646f, -7.9317f, -73.7704f),
            80 to Vector3f(-60.1267f, -6.283f, -73.6019f),
            81 to Vector3f(-94.8381f, -5.2957f, -73.3504f),
            82 to Vector3f(-95.3596f, -2.919f, -9.3704f),

            83 to Vector3f(-95.1182f, -4.139f, -1.4019f), // poly 83
            84 to Vector3f(-95.0483f, -4.139f, 16.6943f),
            85 to Vector3f(-108.8127f, -4.139f, 16.5545f),
            86 to Vector3f(-108.0363f, -4.139f, 29.0244f),
            87 to Vector3f(-82.6825f, -4.139f, 10.3093f),

            88 to Vector3f(-81.8401f, -4.139f, 16.6439f),
            89 to Vector3f(-72.7761f, -3.0262f, 16.7113f),
            90 to Vector3f(-68.1936f, -3.0262f, 10.7136f),
            91 to Vector3f(-38.7141f, -4.4897f, 10.613f),
            92 to Vector3f(-31.1682f, -5.6376f, 10.8143f),
            93 to Vector3f(-30.4113f, -5.6376f, -2.0533f),
            94 to Vector3f(-13.8172f, -5.6376f, -5.4886f),
            95 to Vector3f(-13.6425f, -5.6376f, 13.0593f),
            96 to Vector3f(3.3008f, -5.6376f, 9.3692f),

            97 to Vector3f(-6.0057f, -5.6376f, 23.2035f),
            98 to Vector3f(-13.901f, -4.7757f, -11.9446f),
            99 to Vector3f(-14.0749f, -6.6357f, -69.4918f),
            100 to Vector3f(-21.9057f, -7.7593f, -83.021f),
            101 to Vector3f(-32.1125f, -5.7608f, -25.9578f),

            102 to Vector3f(28.3141f, -17.3725f, 30.8374f),

            103 to Vector3f(-11.2421f, -12.677f, 58.3766f),
            104 to Vector3f(-21.3839f, -12.677f, 40.2663f),
            105 to Vector3f(-38.9415f, -11.3027f, 40.3775f),
            106 to Vector3f(-37.3478f, -11.3027f, 32.8436f),
            107 to Vector3f(-13.8769f, -11.3027f, 33.7129f),
            108 to Vector3f(-8.2789f, -11.3027f, 15.081f),
            109 to Vector3f(-13.9938f, -11.3027f, -12.5874f),
            110 to Vector3f(-42.391f, -11.3027f, -11.6651f),
            111 to Vector3f(-25.593f, -11.3027f, 24.3561f),

            112 to Vector3f(-24.7881f, -5.5316f, -0.8571f), // poly 112

            113 to Vector3f(-50.1777f, -14.0335f, -21.2839f), // poly 113
            114 to Vector3f(-65.6366f, -11.9169f, 9.7208f),
            115 to Vector3f(-65.5528f, -10.1602f, 42.2326f),
            116 to Vector3f(-73.3332f, -10.1602f, 42.9872f),
            117 to Vector3f(-72.1687f, -10.0314f, 16.6889f),
            118 to Vector3f(-117.6616f, -10.1602f, 42.7677f),
            119 to Vector3f(-118.57f, -10.1602f, 16.9159f),
            120 to Vector3f(-93.5949f, -9.9736f, 9.6985f),
            121 to Vector3f(-82.7127f, -9.9736f, 27.2017f),
            122 to Vector3f(-6.8713f, -13.7098f, -57.2518f),
            123 to Vector3f(-116.4507f, -10.0159f, -11.6012f),
            124 to Vector3f(14.7372f, -11.3027f, 30.0909f),
            125 to Vector3f(-56.5515f, -11.5114f, 59.2779f),
            131 to Vector3f(-106.2262f, -15.399f, -29.3379f),

            132 to Vector3f(151.797f, -8.3428f, 414.178f)
        ),

        // polygons linked to each polygon
        mapOf(
            1 to arrayOf(2, 3, 4, 132),
            2 to arrayOf(1, 3),
            3 to arrayOf(2, 1),
            4 to arrayOf(6, 1),
            5 to arrayOf(7, 4),
            6 to arrayOf(7, 4),
            7 to arrayOf(6, 5),
            8 to arrayOf(4, 10, 9),
            9 to arrayOf(13, 8),
            10 to arrayOf(8, 11),
            11 to arrayOf(10, 12),
            12 to arrayOf(126, 11),
            13 to arrayOf(129, 9, 14),
            14 to arrayOf(13, 15),
            15 to arrayOf(14, 16),
            16 to arrayOf(15, 17),
            17 to arrayOf(16, 18),
            18 to arrayOf(19, 17),
            19 to arrayOf(18, 20, 128),
            20 to arrayOf(19, 21),
            21 to arrayOf(22, 39, 20),
            22 to arrayOf(21, 25, 23, 24),
            23 to arrayOf(22),
            24 to arrayOf(22),
            25 to arrayOf(22, 26, 36),
            26 to arrayOf(25, 27, 31),
            27 to arrayOf(26, 30, 28),
            28 to arrayOf(27, 29),
            29 to arrayOf(28),
            30 to arrayOf(27),
            31 to arrayOf(32, 26),
            32 to arrayOf(31, 33),
            33 to arrayOf(32, 13, 34, 35),
            34 to arrayOf(33),
            35 to arrayOf(33),
            36 to arrayOf(25, 37),
            37 to arrayOf(36, 38),
            38 to arrayOf(37),
            39 to arrayOf(44, 45, 21, 40, 41),
            40 to arrayOf(39, 48),
            41 to arrayOf(39, 47, 46, 43),
            42 to arrayOf(41, 43, 47),
            43 to arrayOf(42, 41, 60),
            44 to arrayOf(45, 39),
            45 to arrayOf(44, 39),
            46 to arrayOf(41, 42),
            47 to arrayOf(41, 42, 43),
            48 to arrayOf(50, 51, 40, 49),
            49 to arrayOf(48, 52, 55),
            50 to arrayOf(48, 57),
            51 to arrayOf(48, 58),
            52 to arrayOf(53, 49),
            53 to arrayOf(52, 54, 57),
            54 to arrayOf(53),
            55 to arrayOf(49, 56),
            56 to arrayOf(55),
            57 to arrayOf(53, 50),
            58 to arrayOf(59, 51),
            59 to arrayOf(58),
            60 to arrayOf(43, 61, 62),
            61 to arrayOf(60),
            62 to arrayOf(63, 60),
            63 to arrayOf(62),
            64 to arrayOf(43, 41, 42, 65),
            65 to arrayOf(64, 102, 101, 66),
            66 to arrayOf(65, 67),
            67 to arrayOf(66, 68),
            68 to arrayOf(67, 70, 69),
            69 to arrayOf(72, 68),
            70 to arrayOf(71),
            71 to arrayOf(72),
            72 to arrayOf(69, 71, 73),
            73 to arrayOf(74, 72),
            74 to arrayOf(73, 75, 78),
            75 to arrayOf(74, 76, 100),
            76 to arrayOf(75, 77),
            77 to arrayOf(100, 76),
            78 to arrayOf(74, 79),
            79 to arrayOf(80, 78),
            80 to arrayOf(79, 81),
            81 to arrayOf(80, 82),
            82 to arrayOf(81, 83),
            83 to arrayOf(82, 84, 87),
            84 to arrayOf(83, 85),
            85 to arrayOf(84, 86),
            86 to arrayOf(85, 121),
            87 to arrayOf(88, 83),
            88 to arrayOf(87, 89),
            89 to arrayOf(88, 90),
            90 to arrayOf(89, 91),
            91 to arrayOf(90, 92),
            92 to arrayOf(91, 93),
            93 to arrayOf(92, 112),
            94 to arrayOf(112, 95, 96),
            95 to arrayOf(94, 96),
            96 to arrayOf(95, 94),
            97 to arrayOf(96),
            98 to arrayOf(94, 99),
            99 to arrayOf(98, 77),
            100 to arrayOf(77, 75),
            101 to arrayOf(65),
            102 to arrayOf(103, 65),
            103 to arrayOf(102, 104, 125),
            104 to arrayOf(105, 103),
            105 to arrayOf(104, 106),
            106 to arrayOf(105, 107),
            107 to arrayOf(106, 108),
            108 to arrayOf(107, 109, 111),
            109 to arrayOf(110, 108),
            110 to arrayOf(109, 106),
            111 to arrayOf(108, 112),
            112 to arrayOf(111, 93, 94),
            113 to arrayOf(114, 66),
            114 to arrayOf(113, 115),
            115 to arrayOf(114, 116),
            116 to arrayOf(115, 117),
            117 to arrayOf(116, 120),
            118 to arrayOf(119, 116),
            119 to arrayOf(120),
            120 to arrayOf(117, 121, 119),
            121 to arrayOf(86, 120),
            122 to arrayOf(69),
            123 to arrayOf(119),
            124 to arrayOf(107),
            125 to arrayOf(113, 103),
            126 to arrayOf(127, 12),
            127 to arrayOf(126, 128),
            128 to arrayOf(129, 127, 19),
            129 to arrayOf(128, 13),
            130 to arrayOf(13),
            131 to arrayOf(113),
            132 to arrayOf(1)
        ),

        // group -> target group -> polygon -> next polygon
        mapOf(
            1 to mapOf(
                2 to mapOf(
                    1 to 4, 2 to 1, 3 to 1, 4 to 8, 5 to 4, 6 to 4, 7 to 5,
                    8 to 9, 9 to 13, 10 to 8, 11 to 10, 12 to 126, 13 to 33,
                    14 to 13, 15 to 14, 16 to 17, 17 to 18, 18 to 19, 19 to 20,
                    20 to 21, 21 to 39, 22 to 21, 23 to 22, 24 to 22, 25 to 22,
                    26 to 25, 27 to 25, 28 to 27, 29 to 28, 30 to 25, 31 to 26,
                    32 to 31, 33 to 32, 34 to 33, 35 to 33, 36 to 25, 37 to 36,
                    38 to 37, 126 to 127, 127 to 128, 128 to 19, 129 to 13,
                    130 to 13, 132 to 1
                )
            ),
            2 to mapOf(
                1 to mapOf(
                    39 to 21, 40 to 39, 41 to 39, 42 to 39, 43 to 39,
                    44 to 39, 45 to 39, 46 to 41, 47 to 41, 64 to 42
                ),
                3 to mapOf(
                    39 to 48, 40 to 39, 41 to 39, 42 to 39, 43 to 39,
                    44 to 39, 45 to 39, 46 to 41, 47 to 41, 64 to 42
                ),
                4 to mapOf(
                    39 to 41, 40 to 39, 41 to 64, 42 to 64, 43 to 64,
                    44 to 39, 45 to 39, 46 to 42, 47 to 42, 64 to 65
                )
            ),
            3 to mapOf(
                2 to mapOf(
                    48 to 40, 49 to 48, 50 to 48, 51 to 48, 52 to 49, 53 to 52,
                    54 to 53, 55 to 49, 56 to 55, 57 to 50, 58 to 51, 59 to 58
                )
            ),
            4 to mapOf(
                2 to mapOf(
                    60 to 43, 61 to 60, 62 to 60, 63 to 62, 65 to 64, 66 to 64,
                    67 to 66, 68 to 67, 69 to 68, 70 to 68, 71 to 70, 72 to 69,
                    73 to 72, 74 to 73, 75 to 74, 76 to 75, 77 to 76, 78 to 74,
                    79 to 78, 80 to 79, 81 to 80, 82 to 83, 83 to 84, 84 to 85,
                    85 to 86, 86 to 121, 87 to 83, 88 to 87, 89 to 90, 90 to 91,
                    91 to 92, 92 to 93, 93 to 112, 94 to 112, 95 to 94, 96 to 94,
                    97 to 96, 98 to 94, 99 to 77, 100 to 75, 101 to 65, 102 to 65,
                    103 to 102, 104 to 103, 105 to 104, 106 to 105, 107 to 106,
                    108 to 107, 109 to 110, 110 to 105, 111 to 108, 112 to 111,
                    113 to 66, 114 to 113, 115 to 114, 116 to 115, 117 to 116,
                    118 to 115, 119 to 118, 120 to 117, 121 to 120, 122 to 69,
                    123 to 119, 124 to 107, 125 to 103, 131 to 113
                )
            )
        ),

        mapOf(
            1 to arrayOf(2, 2, 2),
            2 to arrayOf(1, 3, 4),
            3 to arrayOf(2, 2, 2),
            4 to arrayOf(2, 2, 2)
        ),

        listOf(94, 77, 90, 87),

        mapOf(
            94 to arrayOf(98, 112, 96),
            96 to arrayOf(95),
            95 to arrayOf(94),
            112 to arrayOf(111, 93),
            98 to arrayOf(99),
            99 to arrayOf(77),
            77 to arrayOf(76, 100),
            111 to arrayOf(108),
            93 to arrayOf(112),
            92 to arrayOf(93),
            91 to arrayOf(92),
            76 to arrayOf(75),
            75 to arrayOf(74, 100),
            74 to arrayOf(73, 75),
            73 to arrayOf(72),
            72 to arrayOf(71),
            71 to arrayOf(70),
            70 to arrayOf(67),
            100 to arrayOf(75, 77),
            108 to arrayOf(107, 109),
            109 to arrayOf(110),
            107 to arrayOf(108, 106),
            110 to arrayOf(106),
            106 to arrayOf(104),
            104 to arrayOf(103),
            103 to arrayOf(125),
            125 to arrayOf(113),
            113 to arrayOf(114, 66),
            66 to arrayOf(67, 65),
            65 to arrayOf(102),
            102 to arrayOf(103),
            114 to arrayOf(115),
            67 to arrayOf(66),
            115 to arrayOf(116),
            116 to arrayOf(117, 118),
            117 to arrayOf(116, 120),
            118 to arrayOf(119),
            119 to arrayOf(120),
            120 to arrayOf(121),
            121 to arrayOf(86),
            86 to arrayOf(85, 121),
            85 to arrayOf(86, 84),
            84 to arrayOf(83),
            83 to arrayOf(87, 82),
            87 to arrayOf(88),
            88 to arrayOf(89),
            89 to arrayOf(90),
            82 to arrayOf(81),
            81 to arrayOf(79),
            79 to arrayOf(78),
            78 to arrayOf(74),
            90 to arrayOf(91)
        ),

        emptyMap(),
        emptyList(),
        emptyMap(),
        AerialMountsPathDataContainer(emptyMap(), emptyList(), emptyMap(), emptyList(), -1)
    )

    /**
     * Outline keys match the group keys of the second map, which lists the polygon ids in each
     * group: 44 in group 1 (1 to 38, 126 to 130, 132), 10 in group 2, 12 in group 3 and 66 in
     * group 4. Each id from 1 to 132 appears in exactly one list, so a new polygon needs an entry
     * here as well as in the pathfinding maps. Outlines 1 and 2 share the edge from (62.437,
     * 60.509) to (690.31, 42.512).
     */
    override val polygonCheckContainer: PolygonCheckContainer = PolygonCheckContainer(
        mapOf(
            // Kishkindha
            1 to arrayOf(
                Vector2f(-51.331f, 109.53f),
                Vector2f(-171.58f, 598.8f),
                Vector2f(610.02f, 683.8f),
                Vector2f(690.31f, 42.512f),
                Vector2f(62.437f, 60.509f)
            ),

            2 to arrayOf(
                Vector2f(62.437f, 60.509f),
                Vector2f(690.31f, 42.512f),
                Vector2f(654.32f, -142.25f),
                Vector2f(54.438f, -145.85f)
            ),
            3 to arrayOf(
                Vector2f(54.438f, -145.85f),
                Vector2f(654.32f, -142.25f),
                Vector2f(649.14f, -643.27f),
                Vector2f(-183.6f, -579.35f)
            ),
            4 to arrayOf(
                Vector2f(-51.331f, 109.53f),
                Vector2f(62.437f, 60.509f),
                Vector2f(54.438f, -145.85f),
                Vector2f(-183.6f, -579.35f),
                Vector2f(-670.8f, 108.95f)
            )
        ),

        mapOf(
//            1
            1 to (IntRange(1, 38).toMutableList() + IntRange(126, 130) + arrayOf(132)).toTypedArray(),
//            2
            2 to (IntRange(39, 47).toMutableList() + arrayOf(64)).toTypedArray(),
//            3
            3 to (IntRange(48, 59).toMutableList()).toTypedArray(),
//            4
            4 to (IntRange(65, 125).toMutableList() + arrayOf(60, 61, 62, 63, 131)).toTypedArray()
        )
    )

    /**
     * Holds one null slot per outline vertex, and so per edge of each closed outline: 5, 4, 4 and
     * 5 slots for outlines 1 to 4. Being lazy, it is built on first read. The !! throws if
     * mapOfAllPolyGons lacks any of ids 1 to 4, so these keys must follow that map.
     */
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        mapOf(
            1 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[1]!!.size) { null },
            2 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[2]!!.size) { null },
            3 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[3]!!.size) { null },
            4 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[4]!!.size) { null }
        )
    }

    /**
     * Declared as a nullable var, so it can be replaced or set to null after construction. Each
     * numeric bound is 850 in magnitude, beyond every outline vertex in polygonCheckContainer.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(
        -850f,
        850f,
        850f,
        -850f,
        Vector2f.ZERO
    )


    /**
     * Three marker sets keyed by group, with ids continuing across sets (1 to 25, 26 to 50, 51 to
     * 75) so each id is unique in the level. The keys are the same numbers 1, 2 and 3 that
     * checkIfNeedToMoveTree passes to moveTree.
     */
    override val vegetationMarkers: Map<Int, Map<Int, Vector3f>> = mapOf(
        1 to mapOf(
            1 to Vector3f(455.3207f, -33.1337f, 490.2353f),
            2 to Vector3f(352.4084f, -32.0646f, 495.9769f),
            3 to Vector3f(378.2818f, -38.0479f, 393.2118f),
            4 to Vector3f(452.6435f, -31.4338f, 270.6101f),
            5 to Vector3f(501.7203f, -36.9748f, 183.4946f),
            6 to Vector3f(540.7426f, -8.5937f, 54.1086f),
            7 to Vector3f(517.1901f, -3.1007f, -12.9704f),

            8 to Vector3f(297.8198f, -25.6788f, -436.8637f),
            9 to Vector3f(-105.6459f, -16.4288f, 60.4646f),
            10 to Vector3f(-2.6417f, -14.5738f, 41.385f),
            11 to Vector3f(504.5485f, -5.4554f, -45.8303f),

            12 to Vector3f(-81.7624f, -19.7765f, -56.8931f),
            13 to Vector3f(-25.602f, -22.6971f, -106.5476f),
            14 to Vector3f(1.8259f, -22.6218f, -66.1702f),
            15 to Vector3f(268.8271f, -36.3088f, -219.0755f),

            16 to Vector3f(-170.9933f, -19.2625f, 32.1555f),
            17 to Vector3f(46.6083f, -9.763f, -239.9213f),
            18 to Vector3f(-112.2835f, -18.1191f, -21.2548f),

            19 to Vector3f(311.6467f, -35.4739f, -331.4405f),

            20 to Vector3f(42.2636f, -9.0653f, -284.8493f),
            21 to Vector3f(21.7276f, -5.403f, -354.1946f),

            22 to Vector3f(349.398f, -36.966f, -400.4402f),
            23 to Vector3f(263.1333f, -33.1821f, -291.4943f),

            24 to Vector3f(423.8836f, -38.3198f, -447.9689f),
            25 to Vector3f(349.3979f, -35.8708f, -494.1902f)
        ),

        2 to mapOf(
            26 to Vector3f(-728.8105f, -24.5096f, 66.3896f),
            27 to Vector3f(-747.8637f, -21.8828f, 29.0476f),
            28 to Vector3f(-400.602f, -33.2436f, -87.9402f),
            29 to Vector3f(799.0107f, 3.5224f, -309.2656f),

            30 to Vector3f(-544.8663f, -37.6318f, -291.7188f),
            31 to Vector3f(625.1229f, -35.3682f, -306.7116f),
            32 to Vector3f(-441.1808f, -37.6596f, -403.8643f),
            33 to Vector3f(-513.6163f, -37.9544f, -416.7189f),

            34 to Vector3f(943.8504f, 64.1629f, -397.6456f),
            35 to Vector3f(-785.3029f, -0.6803f, -566.377f),
            36 to Vector3f(659.0888f, -9.861f, -500.1871f),
            37 to Vector3f(-734.7481f, -5.0906f, -537.8727f),
            38 to Vector3f(-18.5463f, -10.2548f, -617.0885f),

            39 to Vector3f(705.1336f, -28.8056f, -604.2188f),
            40 to Vector3f(-556.8519f, -26.0025f, -650.4401f),
            41 to Vector3f(-253.6808f, -35.3643f, -685.1143f),
            42 to Vector3f(937.5207f, 21.7934f, -550.0932f),
            43 to Vector3f(292.1584f, -1.5732f, -790.9855f),
            44 to Vector3f(-815.3711f, 13.8099f, -783.1245f),

            45 to Vector3f(514.6701f, -27.1296f, -771.3416f),
            46 to Vector3f(-525.3522f, 44.4304f, -959.6623f),
            47 to Vector3f(149.4117f, -4.5965f, -783.857f),
            48 to Vector3f(523.1224f, -32.5742f, -703.6975f),
            49 to Vector3f(103.0861f, -4.3536f, -800.0369f),
            50 to Vector3f(432.9663f, -25.4999f, -729.1045f)
        ),

        3 to mapOf(
            51 to Vector3f(-563.6983f, 50.0071f, 954.677f),
            52 to Vector3f(-6.6165f, -0.7203f, 812.3341f),
            53 to Vector3f(73.4345f, -6.472f, 787.194f),
            54 to Vector3f(-188.2604f, -3.8789f, 768.5778f),
            55 to Vector3f(-56.6221f, -0.7968f, 802.2625f),

            56 to Vector3f(156.1497f, -33.2899f, 677.5231f),
            57 to Vector3f(562.8172f, -6.3598f, 754.805f),
            58 to Vector3f(-482.3663f, -31.4556f, 677.0311f),
            59 to Vector3f(-147.24f, -29.511f, 675.8828f),

            60 to Vector3f(732.2952f, -25.1101f, 666.9114f),
            61 to Vector3f(21.3558f, -30.8418f, 595.6331f),
            62 to Vector3f(318.4016f, -34.1303f, 593.433f),
            63 to Vector3f(724.2849f, -28.7765f, 561.7641f),
            64 to Vector3f(-594.9892f, -13.8538f, 516.7306f),
            65 to Vector3f(510.6611f, -28.5895f, 593.5345f),
            66 to Vector3f(-433.8156f, -19.3161f, 478.7509f),

            67 to Vector3f(563.6291f, -11.9627f, 486.2131f),
            68 to Vector3f(660.8183f, -35.3037f, 411.7888f),

            69 to Vector3f(-659.9309f, -8.2328f, 377.3856f),
            70 to Vector3f(-876.2963f, 45.5517f, 304.2755f),
            71 to Vector3f(-846.1954f, 7.8063f, 168.2819f),

            72 to Vector3f(687.5392f, -31.3368f, 204.7951f),
            73 to Vector3f(838.0666f, 3.8484f, 281.1909f),

            74 to Vector3f(659.4038f, -22.3831f, 83.7691f),
            75 to Vector3f(748.8417f, -9.1776f, 39.9093f),
        )
    )

    /**
     * Maps npcTypeNumber to a control. 0 gives KishkindhaMaceVaanarControl, 1 gives
     * KishkindhaBowVaanarControl, and any other value, negatives included, gives
     * KishkindhaBaaliControl. Every branch passes this level's pathFindingMapsContainer and
     * polygonCheckContainer, together with the caller's scene, physics, weapon and material
     * arguments as received.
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
        // Used as an expression, so the chosen branch's control is the return value; the else
        // branch covers every remaining Int.
        return when (npcTypeNumber) {
            0 -> {
                KishkindhaMaceVaanarControl(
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

            1 -> {
                KishkindhaBowVaanarControl(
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
                // Throws ClassCastException if application is not a LegendsOfRaavana. Only this
                // branch needs the cast, because KishkindhaBaaliControl takes the main context as
                // its first argument.
                val mainContext = application as LegendsOfRaavana
                KishkindhaBaaliControl(
                    mainContext,
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    assetManager = assetManager, rootNode = rootNode,
                    bulletAppState = bulletAppState,
                    renderManager = renderManager,
                    currWeaponType = currWeaponType,
                    currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone, materialMap = materialMap
                )
            }
        }
    }

    /**
     * Runs in a fixed order. First MAX_NPC_FOR_LEVEL controls are created and attached. Then
     * markers are fetched for the current polygon group and passed to configureNPCControlHelper,
     * and the boss and guard setup runs last.
     */
    override fun initializeNPCPosition() {
        // Throws ClassCastException if application is not a LegendsOfRaavana. Its asset manager,
        // root node, render manager and per-VFX materials are passed to every NPC.
        val mainContext = application as LegendsOfRaavana

        // If MAX_NPC_FOR_LEVEL is 0 or below, the loop is skipped and no control is attached
        // before the markers are fetched.
        for (i in 0 until MAX_NPC_FOR_LEVEL) {
            // Draws the type for each NPC with even odds between 1 (bow) and 0 (mace). Values of 2
            // or more, which createNewNPC turns into KishkindhaBaaliControl, never come from this
            // loop.
            val typeOfNPC = if (Random.nextBoolean()) 1 else 0
            // Weapon type, weapon node and weapon bone are null for every NPC created here.
            createAndAttachNewNPC(
                mainContext.assetManager, mainContext.rootNode,
                bulletAppState, mainContext.renderManager,
                null, null, null,
                mainContext.materialForEachVFXType, typeOfNPC
            )


        }

//        FETCH LIST OF RANDOM MARKER FOR ALL TO START
        val randomMarkerList = fetchListOfRandomMarkerForCurrentGroup(
            polygonCheckContainer.mapOfPolygonsToNpcIndices, MAX_NPC_FOR_LEVEL,
            polygonCheckContainer.currentPolyGroup.get()
        )

//        THEN INITIALIZE NPC HERE
        configureNPCControlHelper(randomMarkerList)

//        Boss and Guard inits
        initializeBossAndGuardPosition(2, 1, 4)

    }

    /**
     * The base class sets up its lights first. This override then replaces the colour of the
     * shared ambient light and the colour and direction of the sun, so these values are the ones
     * in force after the call.
     */
    override fun configureLevelLights() {
        super.configureLevelLights()
        val mainContext = application as LegendsOfRaavana

        // White scaled by 0.88 gives 0.88 in every component, alpha included, because
        // ColorRGBA.mult with a scalar multiplies all four.
        mainContext.al.setColor(
            ColorRGBA.White.mult(
                0.88f
            )
        )
        // fromRGBA255 divides each argument by 255, giving red and green of about 0.424, blue
        // about 0.941 and alpha 1/255. Multiplied by 4.6, that is about 1.95 for red and green and
        // 4.33 for blue, values above 1.
        mainContext.sun.setColor(
            ColorRGBA.fromRGBA255(108, 108, 240, 1)
                .mult(4.6f)
        )
        // (-0.35, -0.85, -0.5) has length about 1.046, so normalizing yields roughly (-0.334,
        // -0.812, -0.478): light travelling mostly downward. normalizeLocal changes only this
        // newly made vector.
        mainContext.sun.setDirection(Vector3f(-0.35f, -0.85f, -0.5f).normalizeLocal())
    }

    /**
     * Adds nothing per frame beyond what the base update does.
     */
    override fun update(tpf: Float) {
        super.update(tpf)

    }

    /**
     * Chooses a vegetation group from the player's x and z and calls moveTree with it, unless that
     * group is already current and its counter has reached utility.MAX_TREE_IN_LEVEL.
     * totalTreeInGroupCounter is read at index group - 1. For example, x 418, z 442 is inside the
     * box and gives group 1; x -700, z -600 is outside it with z ≤ 0 and gives group 2; x -700, z
     * 300 gives group 3.
     */
    override fun checkIfNeedToMoveTree(
        tpf: Float,
        pLocation: Vector3f,
        instanceNode: InstancedNode
    ) {


        // An instance node with no children has nothing to move, so the whole check is skipped.
        if (instanceNode.children.size > 0) {

            // The box test comes first, so any point inside it is group 1 whatever the sign of z.
            // Only points outside the box are split by z. Both ranges are inclusive, so x = 615
            // still counts as inside.
            if (pLocation.x in -420f..615f && pLocation.z in -555f..575f) {
                // Returns only when group 1 is both current and full. If another group is current,
                // moveTree runs even with group 1's counter at the cap.
                if (currentVegetationGroup == 1
                    && totalTreeInGroupCounter[0] >= utility.MAX_TREE_IN_LEVEL
                ) return
                moveTree(1, tpf, instanceNode)

            } else if (pLocation.z <= 0) {
                // Applies the group 1 rule written as its negation: move unless group 2 is current
                // and its count, at index 1, has reached the cap.
                if (currentVegetationGroup != 2 ||
                    totalTreeInGroupCounter[1] < utility.MAX_TREE_IN_LEVEL
                ) moveTree(2, tpf, instanceNode)

            } else {
                // Reached for points outside the box with z above 0; index 2 holds group 3's
                // count.
                if (currentVegetationGroup != 3 ||
                    totalTreeInGroupCounter[2] < utility.MAX_TREE_IN_LEVEL
                ) moveTree(3, tpf, instanceNode)
            }

        }

    }

    /**
     * Delegates unchanged; this level adds no mission-success check of its own.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        super.hasLevelMissionTaskBeingAccomplished(tpf)
    }

    /**
     * Delegates unchanged; this level adds no failure condition of its own.
     */
    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    override fun configureLevelNPCWeapons() {
    }

    override fun restartLevel() {

    }

}
