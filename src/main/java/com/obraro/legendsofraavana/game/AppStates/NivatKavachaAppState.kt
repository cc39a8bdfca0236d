/*
 * Defines level 1 as a subclass of LevelAppStateAbstract, mostly by overriding properties with
 * fixed data: asset paths, material and texture-scale tables, the player's spawn, a navigation
 * graph of 80 markers split into three polygon groups, vegetation markers and map bounds. The
 * path-finding and polygon containers are built once, when the object is constructed, and every
 * NPC control made in createNewNPC receives those same two instances. initializeNPCPosition
 * creates the level's NPCs by type number, gets random markers for the current polygon group, then
 * positions the boss and guards. checkIfNeedToMoveTree picks one of three vegetation groups from
 * the player's position, and configureLevelLights replaces two base light settings after the base
 * setup runs.
 */
package com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.instancing.InstancedNode
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.NivataKavachBossControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.NivataKavachCreeperControl
import com.obraro.legendsofraavana.game.AppControls.NivataKavachNPCControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

/**
 * Apart from mapBoundsForLevel, which is a var, the class declares no mutable fields of its own;
 * its runtime state, such as currentVegetationGroup and totalTreeInGroupCounter, is read from the
 * base class.
 */
class NivatKavachaAppState : LevelAppStateAbstract() {
    override val gameLevel: Int = 1

    /**
     * Every polygon vertex below has a second coordinate of at least 143.32, so this point at (0,
     * 0) lies outside all three group polygons.
     */
    override val pointOutSidePolyGon: Vector2f = Vector2f(0f, 0f)

    /**
     * Taking x and z as the polygon coordinates, the point (-285.7, 323.82) falls inside polygon
     * 1. At z 323.82 that polygon spans x from about -645.6 to -206.8, which agrees with
     * initialPlayerPolyGroup being 1.
     */
    override val initialPlayerPosition: Vector3f = Vector3f(-285.7f, -70f, 323.82f)
    override val initialPlayerPolyGroup: Int = 1
    override val initialPlayerViewDirection: Vector3f = Vector3f(-1f, 0f, 0f)
    /**
     * The mount sits at the player start plus (-7, 0, -5), on the same height of -70.
     */
    override val initialPlayerMountPosition: Vector3f = Vector3f(-292.7f, -70f, 318.82f)
    /**
     * The mount faces +Z while the player faces -X, so at spawn the two face directions at right
     * angles to each other.
     */
    override val initialPlayerMountViewDirection: Vector3f = Vector3f.UNIT_Z

    /**
     * Only BOSS has a position; the other four keys hold null, which the nullable value type
     * allows. Read as x and z, the boss point lies about 29.7 units along +x from the player
     * start, behind a player who faces -x.
     */
    override val mapOfNPCBossAndMissionLocation: MutableMap<String, Vector2f?> = mutableMapOf(
        "BOSS" to Vector2f(-256f, 323f),
        "MissionTargetObject" to null,
        "obj1" to null,
        "obj2" to null,
        "obj3" to null
    )

    override val terrainAssetAddress: String = "Models/NivatKavachas/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String = "Materials/Generated/Nivatkavachas/terrain.j3m"
    /**
     * The terrain texture is scaled unevenly, 8 along one axis and 7 along the other.
     */
    override val terrainTextureScaleX: Float = 8f
    override val terrainTextureScaleY: Float = 7f
    override val levelSceneAssetAddress: String = "Models/NivatKavachas/LevelScenes/LevelScene.j3o"
    /**
     * The position in this array is the index that geometryMaterialsIndex and nodeMaterialsIndex
     * refer to. For example, 3 is Cottageroof.j3m and 2 is CottageBase.j3m. Indexes 0 and 5 both
     * name Vav.j3m.
     */
    override val listOfMaterialNames: Array<String> = arrayOf(
        "Vav.j3m",
        "Bark.j3m",
        "CottageBase.j3m",
        "Cottageroof.j3m",
        "Kamal.j3m",
        "Vav.j3m"

    )
    /**
     * This must stay declared after listOfMaterialNames. Kotlin initialises properties in
     * declaration order, so placed earlier it would map over an array that is not yet set.
     * Example: "Bark.j3m" becomes "Materials/Generated/Nivatkavachas/Bark.j3m".
     */
    override val listOfMaterials: Array<String> = listOfMaterialNames.map {
        "Materials/Generated/Nivatkavachas/$it"
    }.toTypedArray()
    /**
     * Holds 13 entries, as does geometryMaterialsIndex, and the two line up by position. For
     * example, position 3 holds (24, 12), and geometryMaterialsIndex[3] is 1, which is Bark.j3m.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(4f, 4f),
        Vector2f(4f, 4f),
        Vector2f(4f, 4f),
        Vector2f(24f, 12f),
        Vector2f(14f, 14f),
        Vector2f(20f, 20f),
        Vector2f(20f, 20f),
        Vector2f(20f, 20f),
        Vector2f(20f, 20f),
        Vector2f(20f, 20f),
        Vector2f(25f, 20f),
        Vector2f(1f, 1f),
        Vector2f(20f, 20f)

    )

    /**
     * Every value is within 0..5, the six indexes of listOfMaterials. Value 5 and value 0 both
     * resolve to Vav.j3m, and 4 resolves to Kamal.j3m.
     */
    override val geometryMaterialsIndex: Array<Int> = arrayOf(5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 0, 4, 5)

    /**
     * Fourteen entries that alternate between (1.5, 1.5) and (1.5, 1), matching the 14 entries of
     * nodeMaterialsIndex.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
        Vector2f(1.5f, 1.5f),
        Vector2f(1.5f, 1f),
    )
    /**
     * Alternates 3 and 2, so even positions get Cottageroof.j3m with scale (1.5, 1.5) and odd
     * positions get CottageBase.j3m with scale (1.5, 1).
     */
    override val nodeMaterialsIndex: Array<Int> = arrayOf(3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2)

    /**
     * Matches the two type numbers, 0 and 1, that initializeNPCPosition passes. createNewNPC sends
     * any other number to the boss control.
     */
    override val TOTAL_NPC_TYPES: Int = 2

    /**
     * Evaluated once during construction. The resulting instance is passed unchanged to every
     * control that createNewNPC builds.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = run {
        // Marker ids 1 to 80 are the keys that every other table in this block refers to. Markers
        // 13 to 15 share a height of -62.7605, well above their neighbours in the list.
        val markers = mapOf(
            1 to Vector3f(-421.8232f, -70.7646f, 347.4688f),
            2 to Vector3f(-421.8027f, -69.43f, 351.76f),
            3 to Vector3f(-499.5286f, -72.2946f, 346.3061f),
            4 to Vector3f(-413.1132f, -79.8845f, 394.8786f),
            5 to Vector3f(-476.1719f, -79.8845f, 402.3707f),
            6 to Vector3f(-407.4942f, -89.4851f, 437.9582f),
            7 to Vector3f(-403.1238f, -100.8138f, 482.2865f),
            8 to Vector3f(-397.5047f, -109.9114f, 527.2392f),
            9 to Vector3f(-364.8283f, -88.8851f, 433.3303f),
            10 to Vector3f(-459.0545f, -100.1380f, 489.2237f),
            11 to Vector3f(-353.2804f, -110.1114f, 522.9035f),
            12 to Vector3f(-390.2207f, -123.8972f, 579.4848f),
            13 to Vector3f(-407.4942f, -62.7605f, 437.9582f),
            14 to Vector3f(-402.8941f, -62.7605f, 482.2855f),
            15 to Vector3f(-397.4926f, -62.7605f, 526.8917f),
            16 to Vector3f(-397.5047f, -92.3084f, 547.0465f),
            17 to Vector3f(-353.0058f, -124.6754f, 608.0283f),
            18 to Vector3f(-405.3957f, -123.1972f, 633.3200f),
            19 to Vector3f(-355.6666f, -124.6754f, 646.4926f),
            20 to Vector3f(-328.0665f, -124.6754f, 686.8890f),
            21 to Vector3f(-256.5272f, -124.1432f, 712.0362f),
            22 to Vector3f(-317.0035f, -124.4630f, 747.8240f),
            23 to Vector3f(-284.6264f, -124.4630f, 758.4780f),
            24 to Vector3f(-202.4205f, -123.6246f, 726.3854f),
            25 to Vector3f(-184.3550f, -124.3881f, 673.9954f),
            26 to Vector3f(-153.8365f, -124.3881f, 667.1627f),
            27 to Vector3f(-135.7202f, -124.3881f, 646.2680f),
            28 to Vector3f(-103.1580f, -124.3881f, 656.9197f),
            29 to Vector3f(-95.1718f, -124.3881f, 613.0686f),
            30 to Vector3f(-75.4244f, -124.3881f, 632.6709f),
            31 to Vector3f(-56.5682f, -124.3881f, 657.7788f),
            32 to Vector3f(-53.9465f, -124.3881f, 639.3260f),
            33 to Vector3f(-145.3626f, -118.8600f, 687.5242f),
            34 to Vector3f(-143.4904f, -118.8600f, 679.6756f),
            35 to Vector3f(-134.2190f, -118.8600f, 674.7338f),
            36 to Vector3f(-150.8894f, -118.5453f, 629.0498f),
            37 to Vector3f(-149.3488f, -118.7663f, 637.5609f),
            38 to Vector3f(-156.4816f, -118.6470f, 643.3966f),
            39 to Vector3f(-109.7914f, -118.6148f, 597.1381f),
            40 to Vector3f(-108.2428f, -118.6148f, 604.7343f),
            41 to Vector3f(-114.1196f, -118.6148f, 610.3550f),
            42 to Vector3f(-58.6970f, -124.3881f, 592.1071f),
            43 to Vector3f(-98.1398f, -118.9147f, 679.9197f),
            44 to Vector3f(-95.6307f, -118.8333f, 673.0197f),
            45 to Vector3f(-85.5943f, -118.9397f, 670.3015f),
            46 to Vector3f(-50.4173f, -118.6373f, 678.0466f),
            47 to Vector3f(-48.7031f, -118.7048f, 672.0973f),
            48 to Vector3f(-39.3255f, -118.9290f, 669.4756f),
            49 to Vector3f(-34.3865f, -118.8200f, 630.7880f),
            50 to Vector3f(-41.1944f, -118.8200f, 630.0991f),
            51 to Vector3f(-44.7132f, -118.8200f, 621.6973f),
            52 to Vector3f(-73.2173f, -118.4761f, 574.9249f),
            53 to Vector3f(-71.5834f, -118.8663f, 583.1527f),
            54 to Vector3f(-78.2940f, -118.7322f, 588.4629f),
            55 to Vector3f(-32.9091f, -124.3881f, 598.2056f),
            56 to Vector3f(-12.0000f, -124.3881f, 622.4254f),
            57 to Vector3f(14.1363f, -117.2556f, 606.9178f),
            58 to Vector3f(-13.0455f, -117.2600f, 572.9405f),
            59 to Vector3f(44.2406f, -117.2600f, 565.9098f),
            60 to Vector3f(54.6951f, -117.2600f, 613.1005f),
            61 to Vector3f(8.6660f, -117.2600f, 533.5297f),
            62 to Vector3f(66.9263f, -124.7262f, 555.9553f),
            63 to Vector3f(81.3262f, -124.7262f, 562.2582f),
            64 to Vector3f(85.2534f, -124.7262f, 534.9702f),
            65 to Vector3f(109.9459f, -124.7259f, 506.6690f),
            66 to Vector3f(136.4788f, -124.7262f, 508.7027f),
            67 to Vector3f(151.9342f, -124.7262f, 524.6607f),
            68 to Vector3f(142.6865f, -124.7262f, 533.0137f),
            69 to Vector3f(163.2600f, -124.7262f, 544.8438f),
            70 to Vector3f(154.3150f, -124.7262f, 580.3960f),
            71 to Vector3f(112.2940f, -124.7262f, 587.6785f),
            72 to Vector3f(66.7521f, -124.7262f, 512.9173f),
            73 to Vector3f(99.4957f, -124.7262f, 606.9200f),
            74 to Vector3f(147.0431f, -124.7262f, 598.7283f),
            75 to Vector3f(141.7798f, -124.7262f, 563.0764f),
            76 to Vector3f(125.5882f, -124.7262f, 528.9802f),
            77 to Vector3f(92.0227f, -113.3198f, 523.3439f),
            78 to Vector3f(116.2692f, -113.3198f, 540.1539f),
            79 to Vector3f(92.6520f, -113.3198f, 570.7605f),
            80 to Vector3f(116.8559f, -113.3198f, 550.9937f),
        )

        // Lists the neighbours of each marker. The lists are per entry and not always mirrored: 16
        // lists 12, but 12's list has 18, 17 and 8. Markers 13 to 15 link only among themselves,
        // and 77 to 80 form two closed pairs, 77 with 78 and 79 with 80.
        val connectivity = mapOf(
            1 to arrayOf(2, 3),
            2 to arrayOf(4, 3, 1),
            3 to arrayOf(2, 1),
            4 to arrayOf(6, 2, 5),
            5 to arrayOf(4),
            6 to arrayOf(7, 4, 9),
            7 to arrayOf(8, 6, 10),
            8 to arrayOf(12, 7, 11),
            9 to arrayOf(6),
            10 to arrayOf(7),
            11 to arrayOf(8),
            12 to arrayOf(18, 17, 8),
            13 to arrayOf(14),
            14 to arrayOf(13, 15),
            15 to arrayOf(14),
            16 to arrayOf(12),
            17 to arrayOf(19, 12),
            18 to arrayOf(19, 12),
            19 to arrayOf(20, 18, 17),
            20 to arrayOf(21, 22, 19),
            21 to arrayOf(24, 20, 23),
            22 to arrayOf(23, 20),
            23 to arrayOf(21, 22),
            24 to arrayOf(25, 21),
            25 to arrayOf(26, 24),
            26 to arrayOf(27, 30, 33, 25),
            27 to arrayOf(36, 29, 30, 28, 26),
            28 to arrayOf(27, 29, 30, 43),
            29 to arrayOf(39, 27, 30, 28),
            30 to arrayOf(42, 29, 27, 28, 31, 32),
            31 to arrayOf(46, 30, 32),
            32 to arrayOf(49, 30, 31),
            33 to arrayOf(34, 26),
            34 to arrayOf(33, 35),
            35 to arrayOf(34),
            36 to arrayOf(37, 27),
            37 to arrayOf(38, 36),
            38 to arrayOf(37),
            39 to arrayOf(29, 40),
            40 to arrayOf(39, 41),
            41 to arrayOf(40),
            42 to arrayOf(55, 52, 30),
            43 to arrayOf(44, 28),
            44 to arrayOf(45, 43),
            45 to arrayOf(44),
            46 to arrayOf(47, 31),
            47 to arrayOf(48, 46),
            48 to arrayOf(47),
            49 to arrayOf(50, 32),
            50 to arrayOf(49, 51),
            51 to arrayOf(50),
            52 to arrayOf(53, 42),
            53 to arrayOf(52, 54),
            54 to arrayOf(53),
            55 to arrayOf(58, 42, 56),
            56 to arrayOf(55, 57),
            57 to arrayOf(56, 60, 59, 61, 58),
            58 to arrayOf(59, 60, 61, 57, 55),
            59 to arrayOf(60, 61, 62, 57, 58),
            60 to arrayOf(57, 59),
            61 to arrayOf(58, 59),
            62 to arrayOf(59, 72, 63, 73),
            63 to arrayOf(64, 71, 62),
            64 to arrayOf(63, 65),
            65 to arrayOf(64, 66),
            66 to arrayOf(67, 65),
            67 to arrayOf(66, 69),
            68 to arrayOf(67, 76, 75),
            69 to arrayOf(67, 70),
            70 to arrayOf(69, 71, 75),
            71 to arrayOf(70, 63),
            72 to arrayOf(62),
            73 to arrayOf(62),
            74 to arrayOf(73),
            75 to arrayOf(68, 70),
            76 to arrayOf(68),
            77 to arrayOf(78),
            78 to arrayOf(77),
            79 to arrayOf(80),
            80 to arrayOf(79),
        )
        // Nested as source group, then neighbouring group, then marker to marker. Following group
        // 1 toward 2 from marker 1 gives 1, 2, 4, 6, 7, 8, 12, 17, 19, 20, 21, 24, ending at 24,
        // the first id of group 2. In group 2 toward 3, marker 24 gives 25, 30, 42, 55, 58, and 58
        // lies in group 3. In group 3 toward 2, marker 80 gives 78, 77, 72, 62, 59, 58, 55, and 55
        // lies in group 2.
        val connectionIndex = mapOf(
            1 to mapOf(
                2 to mapOf(
                    1 to 2,
                    2 to 4,
                    3 to 2,
                    4 to 6,
                    5 to 4,
                    6 to 7,
                    7 to 8,
                    8 to 12,
                    9 to 6,
                    10 to 7,
                    11 to 8,
                    12 to 17,
                    13 to 15,
                    14 to 15,
                    15 to 18,
                    16 to 12,
                    17 to 19,
                    18 to 19,
                    19 to 20,
                    20 to 21,
                    21 to 24,
                    22 to 21,
                    23 to 21
                )
            ),
            2 to mapOf(
                1 to mapOf(
                    24 to 21,
                    25 to 24,
                    26 to 25,
                    27 to 25,
                    28 to 27,
                    29 to 27,
                    30 to 26,
                    31 to 30,
                    32 to 30,
                    33 to 26,
                    34 to 33,
                    35 to 34,
                    36 to 27,
                    37 to 36,
                    38 to 37,
                    39 to 29,
                    40 to 39,
                    41 to 40,
                    42 to 30,
                    43 to 28,
                    44 to 43,
                    45 to 44,
                    46 to 31,
                    47 to 46,
                    48 to 47,
                    49 to 32,
                    50 to 49,
                    51 to 50,
                    52 to 42,
                    53 to 52,
                    54 to 53,
                    55 to 42,
                    56 to 55
                ),
                3 to mapOf(
                    24 to 25,
                    25 to 30,
                    26 to 30,
                    27 to 30,
                    28 to 30,
                    29 to 55,
                    30 to 42,
                    31 to 30,
                    32 to 30,
                    33 to 26,
                    34 to 33,
                    35 to 34,
                    36 to 27,
                    37 to 36,
                    38 to 37,
                    39 to 29,
                    40 to 39,
                    41 to 40,
                    42 to 55,
                    43 to 28,
                    44 to 43,
                    45 to 44,
                    46 to 31,
                    47 to 46,
                    48 to 47,
                    49 to 32,
                    50 to 49,
                    51 to 50,
                    52 to 42,
                    53 to 52,
                    54 to 53,
                    55 to 58,
                    56 to 57
                )
            ),
            3 to mapOf(
                2 to mapOf(
                    57 to 56,
                    58 to 55,
                    59 to 58,
                    60 to 57,
                    61 to 58,
                    62 to 59,
                    63 to 62,
                    64 to 63,
                    65 to 64,
                    66 to 65,
                    67 to 66,
                    68 to 75,
                    69 to 70,
                    70 to 71,
                    71 to 63,
                    72 to 62,
                    73 to 62,
                    74 to 73,
                    75 to 70,
                    76 to 68,
                    77 to 72,
                    78 to 77,
                    79 to 80,
                    80 to 78
                )
            )
        )

        // The values agree with the inner keys of connectionIndex. Group 2 lists groups 1 and 3,
        // while groups 1 and 3 each list group 2 twice.
        val polyConnections = mapOf(
            1 to arrayOf(2, 2),
            2 to arrayOf(1, 3),
            3 to arrayOf(2, 2)
        )

        // All four start markers fall in group 3's id range, 57 to 80, and each one is a key of
        // playerGuardConnections.
        val playerGuardMarker = listOf(76, 75, 68, 67)

        // A directed map that leads from the guard start markers back into group 2. One route is
        // 76, 68, 67, 66, 65, 64, 63, 62, 59, 58, 55, 42, which ends at 42, a group 2 marker.
        val playerGuardConnections = mapOf(
            76 to arrayOf(68),
            68 to arrayOf(75, 67),
            75 to arrayOf(70),
            67 to arrayOf(69, 66),
            70 to arrayOf(71, 69),
            71 to arrayOf(63),
            69 to arrayOf(67),
            66 to arrayOf(65),
            65 to arrayOf(64),
            64 to arrayOf(63),
            63 to arrayOf(62),
            62 to arrayOf(73, 72, 59),
            72 to arrayOf(62),
            73 to arrayOf(74, 62),
            74 to arrayOf(73),
            59 to arrayOf(60, 61, 57, 58),
            60 to arrayOf(57),
            61 to arrayOf(58),
            57 to arrayOf(56),
            58 to arrayOf(55),
            56 to arrayOf(57, 31),
            55 to arrayOf(42, 58),
            31 to arrayOf(29, 46, 56),
            46 to arrayOf(31),
            42 to arrayOf(28, 55),
            30 to arrayOf(42, 31),
            28 to arrayOf(27, 43),
            29 to arrayOf(30, 39),
            27 to arrayOf(29, 36),
            32 to arrayOf(31, 49),
            43 to arrayOf(28),
            36 to arrayOf(27),
            39 to arrayOf(29),
            49 to arrayOf(32)
        )

        // Each array sums to 1. The keys 76, 68 and 75 are guard start markers; 67 has no entry
        // here.
        val entryProbability = mapOf(
            76 to arrayOf(1f),
            68 to arrayOf(0.4f, 0.6f),
            75 to arrayOf(0.6f, 0.4f)
        )

        // The arguments are positional. connectivity, polyConnections and playerGuardConnections
        // all have the type Map<Int, Array<Int>>, so swapping any two of them would still compile.
        PathFindingMapsContainer(
            markers,
            connectivity,
            connectionIndex,
            polyConnections,
            playerGuardMarker,
            playerGuardConnections,
            entryProbability
        )
    }

    /**
     * Like the path-finding container, this is built once during construction and shared by every
     * NPC control.
     */
    override val polygonCheckContainer: PolygonCheckContainer = run {
        // Three quadrilaterals that share edges. Polygons 1 and 2 share the edge from (-211,
        // 515.28) to (-545.28, 880.01), and polygons 2 and 3 share the edge from (-102.71, 393.49)
        // to (87.095, 820.79). This chain matches the adjacencies in polyConnections.
        val polygonPoints = mapOf(
            1 to arrayOf(
                Vector2f(-202.82f, 143.32f),
                Vector2f(-666.43f, 208.57f),
                Vector2f(-545.28f, 880.01f),
                Vector2f(-211.00f, 515.28f),
            ),
            2 to arrayOf(
                Vector2f(-211.00f, 515.28f),
                Vector2f(-545.28f, 880.01f),
                Vector2f(87.095f, 820.79f),
                Vector2f(-102.71f, 393.49f),
            ),
            3 to arrayOf(
                Vector2f(-102.71f, 393.49f),
                Vector2f(87.095f, 820.79f),
                Vector2f(415.14f, 645.95f),
                Vector2f(117.37f, 236.84f),
            )
        )
        // The ranges hold 23, 33 and 24 ids. Together they cover 1 to 80 with no gap or overlap,
        // the same split as the source keys in connectionIndex.
        val polygonGroupRanges = mapOf(
            1 to (1..23).toList().toTypedArray(),
            2 to (24..56).toList().toTypedArray(),
            3 to (57..80).toList().toTypedArray()
        )
        // The arguments are positional, with the polygon outlines first and the marker ranges
        // second.
        PolygonCheckContainer(polygonPoints, polygonGroupRanges)
    }

    /**
     * Like cleanup, onDisable, onEnable and update below, this only forwards to the base state and
     * adds no level behaviour.
     */
    override fun initialize(app: Application?) {
        super.initialize(app)
    }

    override fun cleanup(app: Application?) {
        super.cleanup(app)
    }

    override fun onDisable() {
        super.onDisable()
    }

    override fun onEnable() {
        super.onEnable()
    }

    override fun update(tpf: Float) {
        super.update(tpf)
    }

    /**
     * Every branch passes the same arguments, including the two shared containers. Only the
     * control class differs.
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
        npcTypeNumber: Int,
    ): NpcControlAbstract {
        // Type 0 gives the regular NPC control and 1 gives the creeper control. Any other value,
        // for example 2 or -1, gives the boss control.
        return when (npcTypeNumber) {
            0 -> NivataKavachNPCControl(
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

            1 -> NivataKavachCreeperControl(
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

            else -> NivataKavachBossControl(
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
        }
    }

    /**
     * Creates all NPCs first, then requests MAX_NPC_FOR_LEVEL random markers for the current
     * polygon group and hands them to configureNPCControlHelper. Boss and guard placement runs
     * last.
     */
    override fun initializeNPCPosition() {
        // The cast throws ClassCastException if the running application is not LegendsOfRaavana.
        val legendsOfRaavanaApp = application as LegendsOfRaavana
        // The range end is exclusive, so the loop runs MAX_NPC_FOR_LEVEL times, and not at all
        // when that value is 0 or less. With a value of 5, indexes 0 to 2 create creepers and
        // indexes 3 and 4 create regular NPCs.
        for(i in 0..<MAX_NPC_FOR_LEVEL){
            // the first three NPCs are creepers, the rest are regular NPCs
            val npcType = if(i <= 2) 1 else 0
            // Passes null for the weapon type, weapon node and weapon bone, so every NPC here is
            // created with no weapon arguments.
            createAndAttachNewNPC(
                legendsOfRaavanaApp.assetManager,
                legendsOfRaavanaApp.rootNode,
                bulletAppState,
                legendsOfRaavanaApp.renderManager,
                null,
                null,
                null,
                legendsOfRaavanaApp.materialForEachVFXType,
                npcType
            )
        }
        // Asks for as many markers as the loop above created NPCs, drawn for the polygon group
        // read at this moment.
        val guardMarkerWithWeapon = fetchListOfRandomMarkerForCurrentGroup(
            polygonCheckContainer.mapOfPolygonsToNpcIndices,
            MAX_NPC_FOR_LEVEL,
            polygonCheckContainer.currentPolyGroup.get()
        )
        configureNPCControlHelper(guardMarkerWithWeapon)
        // Runs only after every NPC has been created and configured with its markers.
        initializeBossAndGuardPosition(2, 0, 3)

    }

    override fun configureLevelNPCWeapons() {

    }

    override fun configureLevelLights() {

        // The base lights are set up first, so the two assignments below override the base ambient
        // colour and sun settings.
        super.configureLevelLights()

        val legendsOfRaavanaApp = application as LegendsOfRaavana
        // Scales white by 0.9, which gives red, green and blue values of 0.9 each.
        legendsOfRaavanaApp.al.color = ColorRGBA.White.mult(0.9f)
        legendsOfRaavanaApp.sun.also {
            // fromRGBA255 gives roughly (0.463, 0.463, 0.980). Multiplying by 4 gives about (1.85,
            // 1.85, 3.92), a blue-tinted light brighter than 1 on every channel.
            it.color = ColorRGBA.fromRGBA255(118, 118, 250, 1).mult(4f)
            // The vector has length about 1.795, so normalising gives roughly (-0.474, -0.836,
            // -0.279): mostly downward, leaning toward -x.
            it.direction = Vector3f(-0.85f, -1.5f, -0.5f).normalizeLocal()
        }
    }

    // picks the vegetation group from the player's location and moves trees into it
    // unless that group is already current and fully populated
    override fun checkIfNeedToMoveTree(tpf: Float, pLocation: Vector3f, instanceNode: InstancedNode) {
        // When the instanced node has no children, nothing is moved.
        if (instanceNode.children.size > 0) {
            // The z test is checked first, so a player at x 0, z 300 gets group 1 even though x is
            // greater than -180.
            if (pLocation.z > 226f) {
                // Groups are numbered from 1 and the counter from 0, so group g reads
                // totalTreeInGroupCounter[g - 1].
                if (currentVegetationGroup != 1 || totalTreeInGroupCounter[0] < LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL) {
                    moveTree(1, tpf, instanceNode)
                }
            } else if (pLocation.x > -180f) {
                // Example: a player at x -100, z 100 fails the z test and passes this one, so
                // group 2 is chosen.
                if (currentVegetationGroup != 2 || totalTreeInGroupCounter[1] < LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL) {
                    moveTree(2, tpf, instanceNode)
                }
            } else if (currentVegetationGroup != 3 || totalTreeInGroupCounter[2] < LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL) {
                // Reached when z is 226 or less and x is -180 or less. For example, a player at x
                // -300, z 100 gets group 3.
                moveTree(3, tpf, instanceNode)
            }
        }
    }

    /**
     * This method and the two mission checks below only forward to the base implementations.
     */
    override fun restartLevel() {
        super.restartLevel()
    }

    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        super.hasLevelMissionTaskBeingAccomplished(tpf)
    }

    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }


    /**
     * Three groups of 25 markers with ids running 1 to 75 without gaps. Every group 1 marker has z
     * of at least 359.5, which is above the 226 threshold that checkIfNeedToMoveTree uses to
     * choose group 1.
     */
    override val vegetationMarkers: Map<Int, Map<Int, Vector3f>> = mapOf(
        1 to mapOf(
            1 to Vector3f(-62.2294f, -124.3545f, 685.6701f),
            2 to Vector3f(-184.8338f, -125.5070f, 660.2476f),
            3 to Vector3f(137.4435f, -70.0013f, 721.1279f),
            4 to Vector3f(12.2558f, -125.6911f, 642.6856f),
            5 to Vector3f(47.0773f, -75.2993f, 731.9796f),
            6 to Vector3f(170.4011f, -44.0113f, 816.7031f),
            7 to Vector3f(209.7842f, -87.8312f, 648.4270f),
            8 to Vector3f(-240.1809f, -70.1190f, 514.6021f),
            9 to Vector3f(-393.9829f, -124.5815f, 625.6796f),
            10 to Vector3f(168.2333f, -125.4172f, 591.9387f),
            11 to Vector3f(-374.2477f, -125.3849f, 589.6453f),
            12 to Vector3f(-245.2354f, -71.8785f, 554.3326f),
            13 to Vector3f(-50.1460f, -125.5468f, 571.9622f),
            14 to Vector3f(321.7163f, -110.2884f, 605.2917f),
            15 to Vector3f(569.5001f, -16.3778f, 535.8815f),
            16 to Vector3f(40.8333f, -125.8606f, 517.1175f),
            17 to Vector3f(154.7286f, -77.7454f, 368.3440f),
            18 to Vector3f(68.1704f, -74.4050f, 419.5887f),
            19 to Vector3f(464.0267f, -67.3452f, 623.8549f),
            20 to Vector3f(170.6425f, -83.2031f, 681.6383f),
            21 to Vector3f(-6.5345f, -125.4545f, 597.7926f),
            22 to Vector3f(74.4451f, -74.3496f, 359.5254f),
            23 to Vector3f(46.7746f, -125.2687f, 644.7239f),
            24 to Vector3f(74.5685f, -125.5159f, 591.8989f),
            25 to Vector3f(447.2957f, -40.0322f, 720.9846f),
        ),
        2 to mapOf(
            26 to Vector3f(702.7077f, -17.2524f, 236.1088f),
            27 to Vector3f(695.1571f, -35.7196f, 159.2894f),
            28 to Vector3f(380.3090f, -59.8373f, 66.1511f),
            29 to Vector3f(711.6294f, -43.5539f, -38.4732f),
            30 to Vector3f(765.2327f, -21.5942f, -127.7209f),
            31 to Vector3f(483.9493f, -78.3359f, -162.4783f),
            32 to Vector3f(700.9898f, -58.5061f, -237.9999f),
            33 to Vector3f(446.4976f, -36.9483f, -252.1987f),
            34 to Vector3f(606.5959f, -75.9822f, -336.3444f),
            35 to Vector3f(451.0245f, -70.7717f, -428.4283f),
            36 to Vector3f(425.6091f, -69.6000f, -475.4017f),
            37 to Vector3f(567.7612f, -66.9791f, -365.6469f),
            38 to Vector3f(402.4819f, -102.9851f, -406.6493f),
            39 to Vector3f(671.8327f, -63.4084f, -320.4119f),
            40 to Vector3f(334.2150f, -68.6673f, -549.0878f),
            41 to Vector3f(525.5725f, -68.4577f, -457.7455f),
            42 to Vector3f(73.1297f, -103.0601f, -594.2181f),
            43 to Vector3f(-148.7319f, -30.7457f, -600.6210f),
            44 to Vector3f(54.8437f, -68.5155f, -768.3850f),
            45 to Vector3f(245.4593f, -59.9674f, -594.5907f),
            46 to Vector3f(157.2423f, -63.4322f, -639.2398f),
            47 to Vector3f(-69.7804f, -73.4196f, -650.5886f),
            48 to Vector3f(-104.5016f, -123.0093f, -794.9047f),
            49 to Vector3f(-212.9156f, -125.8801f, -867.2657f),
            50 to Vector3f(-246.6642f, -125.7145f, -930.8013f),
        ),
        3 to mapOf(
            51 to Vector3f(-588.9759f, -81.2788f, 115.1800f),
            52 to Vector3f(-579.6463f, -90.1337f, 19.8637f),
            53 to Vector3f(-565.1981f, -88.0436f, -28.7471f),
            54 to Vector3f(-434.1457f, -69.4585f, -264.5179f),
            55 to Vector3f(-401.8314f, -73.2025f, -198.4754f),
            56 to Vector3f(-492.4695f, 5.7503f, -410.0551f),
            57 to Vector3f(-665.9346f, -123.8781f, -283.2519f),
            58 to Vector3f(-277.7431f, -48.6036f, -187.6052f),
            59 to Vector3f(-750.2384f, -121.5108f, -372.8099f),
            60 to Vector3f(-539.0208f, -125.0486f, -214.2177f),
            61 to Vector3f(-849.6710f, -73.9604f, -384.4990f),
            62 to Vector3f(-618.8677f, -53.8598f, -424.2007f),
            63 to Vector3f(-540.7880f, -17.0449f, -427.9469f),
            64 to Vector3f(-322.2971f, 21.8783f, -412.0730f),
            65 to Vector3f(-664.9821f, -66.3953f, -126.0755f),
            66 to Vector3f(-698.8204f, -28.8049f, -520.3670f),
            67 to Vector3f(-650.1387f, -19.2245f, -498.8776f),
            68 to Vector3f(-641.4788f, -1.2998f, -557.1431f),
            69 to Vector3f(-170.4651f, -28.6763f, -625.4346f),
            70 to Vector3f(-677.5632f, 29.6831f, -639.8539f),
            71 to Vector3f(-828.9878f, 3.9500f, -269.4394f),
            72 to Vector3f(-456.4504f, -89.8248f, -777.4735f),
            73 to Vector3f(-674.8720f, -22.8456f, -791.9096f),
            74 to Vector3f(-643.1357f, -39.7719f, -881.4331f),
            75 to Vector3f(-386.6274f, -91.5553f, -694.1405f),
        )
    )

    /**
     * The bounds are a rectangle centred on the origin, 1720 units across in x and 1690 in z. zT
     * is the negative z edge and zB the positive one.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(
        zT = -845f,
        zB = 845f,
        xR = 860f,
        xL = -860f,
        mapCentre = Vector2f.ZERO
    )
}
