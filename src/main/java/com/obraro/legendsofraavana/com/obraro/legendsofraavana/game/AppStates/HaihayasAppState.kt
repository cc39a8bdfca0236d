/*
 * Configures level 6 as a LevelAppStateAbstract subclass, supplying as overridden properties the
 * spawn point, terrain and scene asset paths, material and texture-scale tables, the waypoint and
 * polygon data that NPCs are built with, and the light settings. One random boolean drawn at
 * construction picks between two spawns, and the position, polygon group and view direction all
 * read it, so they always agree. createNewNPC gives the same pathFindingMapsContainer and
 * polygonCheckContainer to every NPC control it builds and picks the control class by
 * npcTypeNumber. initializeNPCPosition creates and attaches the army NPCs, then assigns them
 * random markers from the current polygon group, then places the boss and guards. cleanup releases
 * the boss's thrown-object controls after the base cleanup has run.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.HaihayasArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.HaihyasKartaVeeryaArjunaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.HaihyasKartaVeeryaArjunaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

/**
 * Every value below is a property initializer. The initializers run once, in declaration order,
 * when the state is constructed, so later properties can read earlier ones but not the reverse.
 */
class HaihayasAppState(): LevelAppStateAbstract() {

    /**
     * Level number reported to the base class for this map.
     */
    override val gameLevel: Int = 6

    /**
     * Drawn once per instance, so each new state for this level may spawn the player differently,
     * but one instance never changes its choice. Kotlin runs initializers top to bottom, so this
     * must stay above the three spawn properties that read it. If it were moved below them, they
     * would read the JVM default false and always take the second spawn.
     */
    val posRandom = Random.nextBoolean()

    /**
     * A 2D point kept clear of every region in polygonCheckContainer. Its second coordinate, 414,
     * is larger than the largest second coordinate of any polygon vertex, 130.16 in polygon 1, so
     * it lies outside all five polygons. Any new or moved polygon must stay below that value, or
     * this point must be moved.
     */
    override val pointOutSidePolyGon: Vector2f = Vector2f(299f, 414f)

    /**
     * The first spawn is a few units from marker 38 (-185.07, -118.87, -30.41), which is in group
     * 1. The second is a few units from marker 54 (-312.96, -119.10, -353.20), which is in group
     * 2. The x and z of each spawn fall inside polygon 1 and polygon 2 respectively, matching
     * initialPlayerPolyGroup.
     */
    override val initialPlayerPosition: Vector3f =
        if(posRandom)
            Vector3f(-182.43f, -119.15f, -24.19f)
        else
            Vector3f(-321.88f, -119.08f, -360.88f)

    /**
     * This must name the polygon that contains the chosen spawn: 1 for the first position and 2
     * for the second. Both read the same posRandom, so they cannot drift apart at runtime, but
     * editing one coordinate pair without the other would.
     */
    override val initialPlayerPolyGroup: Int = if(posRandom) 1 else 2

    /**
     * Both directions have y = 0, so the starting view is level with the ground. Neither is unit
     * length: (1, 0, -1) has length about 1.41.
     */
    override val initialPlayerViewDirection: Vector3f =
        if(posRandom) Vector3f(1f, 0f, -1f)
        else Vector3f(0.21f, 0f, 1f)

    /**
     * Asset path of the terrain model, loaded through the application's asset manager.
     */
    override val terrainAssetAddress: String = "Models/Haihayas/Terrain/Terrain.j3o"

    /**
     * Material applied to the terrain, taken from this level's generated materials folder.
     */
    override val terrainMaterialAddress: String = "Materials/Generated/Haihayas/Terrain.j3m"

    /**
     * The terrain texture is repeated 6 times along each axis, and the Y value below matches it so
     * texels stay square.
     */
    override val terrainTextureScaleX: Float = 6f

    override val terrainTextureScaleY: Float = 6f

    /**
     * Asset path of the scene model whose geometries receive the materials and scales below.
     */
    override val levelSceneAssetAddress: String = "Models/Haihayas/LevelScenes/LevelScene.j3o"

    /**
     * Short file names only; listOfMaterials turns them into full paths in the same order.
     * geometryMaterialsIndex holds only 0 and 1, which are exactly the valid positions in this
     * two-entry list, so adding an index of 2 needs a third name here.
     */
    override val listOfMaterialNames: Array<String> = arrayOf(
        "Walls.j3m",
        "Fortwalls.j3m"
    )

    /**
     * Keeps list order, giving ["Materials/Generated/Kishkindha/Walls.j3m",
     * "Materials/Generated/Haihayas/Fortwalls.j3m"]: only Walls.j3m comes from the Kishkindha
     * folder, and every other name resolves under Haihayas. It reads listOfMaterialNames during
     * construction, so that property must stay declared above this one.
     */
    override val listOfMaterials: Array<String> = listOfMaterialNames.map { if(it == "Walls.j3m") "Materials/Generated/Kishkindha/$it" else "Materials/Generated/Haihayas/$it" }.toTypedArray()

    /**
     * Built by concatenating arrays: 4 + 3 + 2 + 3 + 5 + 3 + 4 gives 24 scales. That is the same
     * count as the 24 entries in geometryMaterialsIndex, so the two tables pair up one-to-one by
     * position. Inserting or removing an entry in one without the other shifts every later
     * pairing. The Array(3) blocks are runs of three identical scales.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(5f, 5f),
        Vector2f(7f, 7f),
        Vector2f(5f, 5f),
        Vector2f(15f, 15f)
    ) + Array(3) { Vector2f(5f, 5f) } + arrayOf(
        Vector2f(15f, 15f),
        Vector2f(5f, 5f)
    ) + Array(3) { Vector2f(15f, 15f) } + arrayOf(
        Vector2f(5f, 5f),
        Vector2f(5f, 5f),
        Vector2f(5f, 5f),
        Vector2f(7f, 7f),
        Vector2f(7f, 7f)
    ) + Array(3) { Vector2f(2.5f, 2.5f) } + arrayOf(
        Vector2f(5f, 5f),
        Vector2f(10f, 10f),
        Vector2f(10f, 10f),
        Vector2f(5f, 5f)
    )


    // Index of the materials for each geometry
    override val geometryMaterialsIndex: Array<Int> = arrayOf(
        0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0
    )

    /**
     * Empty, like nodeMaterialsIndex below it, so this level lists no per-node material or scale
     * entries. The two tables are paired by position and should gain entries together.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()

    // Index of the materials for each node
    override val nodeMaterialsIndex: Array<Int> = arrayOf()

    /**
     * markersMap places 138 numbered markers in world space, and pathConnectivityMap lists each
     * marker's neighbours. pathGraphForDifferentGroupsMap[from][to][marker] gives the next marker
     * toward group to. For example, from group 1 toward 3, marker 1 steps through 2, 3, 4, 5, 6,
     * 7, 19 and 20 to 21, which is in group 3, while marker 10 runs 11 through 17 to 18, also in
     * group 3. Each groupConnectivityPathGraph value is a group for which that row's group has
     * such a table. Read against the other four groups in ascending order, group 4's row reaches
     * 1, 2 and 3 through 3, and 5 directly.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer =
        PathFindingMapsContainer(
            markersMap = mapOf(
                1 to Vector3f(-157.9526f,-112.1272f,-80.555f),
                2 to Vector3f(-160.3652f,-111.4768f,-88.9055f),
                3 to Vector3f(-193.597f,-109.8346f,-102.8104f),
                4 to Vector3f(-198.7084f,-109.4102f,-111.7681f),
                5 to Vector3f(-186.6636f,-110.0402f,-111.6669f),
                6 to Vector3f(-159.6934f,-106.1474f,-97.1848f),
                7 to Vector3f(-142.8913f,-104.3045f,-89.138f),
                8 to Vector3f(-132.8398f,-104.3045f,-85.3775f),
                9 to Vector3f(-104.9426f,-108.5279f,-117.0352f),
                10 to Vector3f(-41.2921f,-104.7322f,-145.8683f),
                11 to Vector3f(-36.5697f,-103.0804f,-154.8759f),
                12 to Vector3f(-43.0411f,-103.0804f,-160.6477f),
                13 to Vector3f(-62.2757f,-102.3137f,-150.1632f),
                14 to Vector3f(-70.1707f,-101.4889f,-153.554f),
                15 to Vector3f(-59.8971f,-102.616f,-162.4105f),
                16 to Vector3f(-32.9269f,-98.3035f,-174.374f),
                17 to Vector3f(-16.8016f,-96.7357f,-183.6819f),
                18 to Vector3f(-22.8882f,-95.7653f,-198.3738f),
                19 to Vector3f(-131.1797f,-103.6862f,-117.8503f),
                20 to Vector3f(-128.9129f,-103.231f,-142.5328f),
                21 to Vector3f(-130.7949f,-103.0652f,-152.9153f),
                22 to Vector3f(-173.6988f,-103.0652f,-136.0902f),
                23 to Vector3f(-186.2976f,-103.0652f,-156.0566f),
                24 to Vector3f(-172.1169f,-103.0652f,-197.6185f),
                25 to Vector3f(-106.2783f,-103.0652f,-172.9612f),
                26 to Vector3f(-113.2824f,-103.0652f,-189.219f),
                27 to Vector3f(-152.1339f,-103.0652f,-203.7558f),
                28 to Vector3f(-150.3825f,-103.0652f,-226.8302f),
                29 to Vector3f(-181.1304f,-103.0652f,-223.5772f),
                30 to Vector3f(-194.4012f,-103.2891f,-248.473f),
                31 to Vector3f(-229.7795f,-103.283f,-263.8588f),
                32 to Vector3f(-227.8566f,-103.283f,-289.6973f),
                33 to Vector3f(-174.2087f,-103.283f,-314.0985f),
                34 to Vector3f(-158.1143f,-103.283f,-294.1968f),
                35 to Vector3f(-171.9589f,-103.283f,-254.2205f),
                36 to Vector3f(-152.2303f,-103.283f,-244.3562f),
                37 to Vector3f(-150.1241f,-103.0652f,-234.7539f),
                38 to Vector3f(-185.0677f,-118.8742f,-30.4105f),
                39 to Vector3f(-163.7934f,-99.6392f,-165.555f),
                40 to Vector3f(-149.2717f,-99.6392f,-172.1649f),
                41 to Vector3f(-172.7788f,-96.934f,-226.2455f),
                42 to Vector3f(-190.0153f,-99.6392f,-268.4024f),
                43 to Vector3f(-131.0432f,-95.5048f,-245.5588f),
                44 to Vector3f(-133.6965f,-99.6392f,-178.8103f),
                45 to Vector3f(-194.8225f,-99.6392f,-279.6192f),
                46 to Vector3f(-245.1046f,-103.283f,-306.3889f),
                47 to Vector3f(-262.5612f,-104.2341f,-315.2911f),
                48 to Vector3f(-253.7981f,-106.1618f,-332.2608f),
                49 to Vector3f(-237.8744f,-109.8691f,-359.0007f),
                50 to Vector3f(-239.2765f,-109.6094f,-371.7196f),
                51 to Vector3f(-248.4902f,-110.3379f,-366.612f),
                52 to Vector3f(-260.6283f,-110.3379f,-334.7646f),
                53 to Vector3f(-269.6974f,-112.0041f,-329.9023f),
                54 to Vector3f(-312.9649f,-119.1014f,-353.1958f),
                55 to Vector3f(-221.8906f,-108.5859f,-332.8016f),
                56 to Vector3f(-203.9839f,-109.9866f,-326.9129f),
                57 to Vector3f(-132.1041f,-105.1545f,-363.7742f),
                58 to Vector3f(-109.1241f,-104.2207f,-383.9643f),
                59 to Vector3f(-102.5171f,-103.3669f,-390.78f),
                60 to Vector3f(-93.3367f,-103.3022f,-382.8408f),
                61 to Vector3f(-70.5753f,-102.3898f,-392.9948f),
                62 to Vector3f(-65.3784f,-102.0198f,-386.7355f),
                63 to Vector3f(-101.332f,-98.4015f,-368.9089f),
                64 to Vector3f(-119.1247f,-96.8221f,-362.0121f),
                65 to Vector3f(-111.4858f,-95.7467f,-343.227f),
                66 to Vector3f(-105.3767f,-95.7467f,-331.1089f),
                67 to Vector3f(-96.6637f,-95.7467f,-313.1822f),
                68 to Vector3f(-87.3443f,-95.7467f,-298.2828f),
                69 to Vector3f(-148.3186f,-95.5278f,-296.4328f),
                70 to Vector3f(-81.1008f,-95.593f,-287.6331f),
                71 to Vector3f(-107.7368f,-95.5278f,-277.0515f),
                72 to Vector3f(-96.455f,-95.7092f,-252.5607f),
                73 to Vector3f(-84.2298f,-95.5278f,-225.5667f),
                74 to Vector3f(-59.1933f,-95.7648f,-236.7671f),
                75 to Vector3f(-34.764f,-95.5278f,-248.3527f),
                76 to Vector3f(-46.3863f,-95.7975f,-275.1783f),
                77 to Vector3f(-59.8574f,-95.5278f,-301.4239f),
                78 to Vector3f(-121.0352f,-95.5278f,-283.9562f),
                79 to Vector3f(-105.0917f,-95.7362f,-247.8115f),
                80 to Vector3f(-89.8847f,-95.5278f,-212.9331f),
                81 to Vector3f(-55.384f,-95.8123f,-228.5404f),
                82 to Vector3f(-22.3504f,-95.5278f,-243.336f),
                83 to Vector3f(-38.1849f,-95.7031f,-279.117f),
                84 to Vector3f(-54.4977f,-95.5278f,-313.6115f),
                85 to Vector3f(-100.1725f,-95.5278f,-186.6836f),
                86 to Vector3f(-53.8795f,-95.5278f,-213.0749f),
                87 to Vector3f(-45.0761f,-95.7169f,-197.5857f),
                88 to Vector3f(-42.1414f,-95.8383f,-189.5361f),
                89 to Vector3f(-12.4003f,-91.2563f,-293.4172f),
                90 to Vector3f(-3.0865f,-91.2563f,-298.4247f),
                91 to Vector3f(11.8324f,-91.2378f,-302.7019f),
                92 to Vector3f(26.5423f,-91.2378f,-276.051f),
                93 to Vector3f(-3.7427f,-91.2378f,-333.8523f),
                94 to Vector3f(38.3102f,-91.2378f,-354.1001f),
                95 to Vector3f(63.2306f,-91.2378f,-296.8179f),
                96 to Vector3f(47.1035f,-91.2378f,-321.8152f),
                97 to Vector3f(29.9102f,-91.2873f,-314.725f),
                98 to Vector3f(44.382f,-91.1688f,-296.5673f),
                99 to Vector3f(33.798f,-91.3807f,-289.6636f),
                100 to Vector3f(17.6883f,-83.9071f,-323.7712f),
                101 to Vector3f(17.4104f,-83.9465f,-328.76f),
                102 to Vector3f(21.3197f,-83.9581f,-331.4682f),
                103 to Vector3f(7.0975f,-84.7487f,-359.7298f),
                104 to Vector3f(-6.9282f,-85.0501f,-351.4756f),
                105 to Vector3f(27.7139f,-83.845f,-333.7219f),
                106 to Vector3f(34.772f,-83.6932f,-315.2598f),
                107 to Vector3f(61.3759f,-84.6687f,-328.8757f),
                108 to Vector3f(43.5943f,-83.9024f,-296.3348f),
                109 to Vector3f(39.9797f,-83.8759f,-292.5055f),
                110 to Vector3f(44.9873f,-83.959f,-282.1408f),
                111 to Vector3f(61.0409f,-91.2378f,-327.9076f),
                112 to Vector3f(77.4757f,-88.3239f,-338.7668f),
                113 to Vector3f(101.1805f,-85.4356f,-344.6965f),
                114 to Vector3f(149.4703f,-85.8789f,-368.8759f),
                115 to Vector3f(69.5438f,-88.3239f,-353.7892f),
                116 to Vector3f(89.7339f,-88.3239f,-315.2117f),
                117 to Vector3f(89.7339f,-85.4624f,-363.4035f),
                118 to Vector3f(109.9241f,-85.4624f,-324.826f),
                119 to Vector3f(105.7178f,-83.8404f,-375.3013f),
                120 to Vector3f(129.6998f,-83.9129f,-330.8378f),
                121 to Vector3f(153.5736f,-83.9399f,-354.0867f),
                122 to Vector3f(163.4521f,-81.9192f,-345.2601f),
                123 to Vector3f(139.3929f,-83.8428f,-379.9373f),
                124 to Vector3f(137.8877f,-82.0131f,-391.7282f),
                125 to Vector3f(127.1941f,-81.8976f,-417.9713f),
                126 to Vector3f(127.483f,-82.0632f,-428.3227f),
                127 to Vector3f(118.1052f,-81.84f,-423.9866f),
                128 to Vector3f(80.7455f,-76.4765f,-405.1538f),
                129 to Vector3f(175.4432f,-81.5969f,-320.6462f),
                130 to Vector3f(190.2822f,-81.8062f,-315.6071f),
                131 to Vector3f(175.2106f,-81.9779f,-309.2709f),
                132 to Vector3f(139.1047f,-76.6941f,-290.7908f),
                133 to Vector3f(85.793f,-76.4765f,-394.1934f),
                134 to Vector3f(110.3096f,-76.4765f,-396.2124f),
                135 to Vector3f(134.0138f,-76.6941f,-303.226f),
                136 to Vector3f(149.537f,-76.6941f,-321.6702f),
                137 to Vector3f(-244.999f,-118.8742f,139.2584f),
                138 to Vector3f(-615.483f,-118.8742f,-503.0202f),
            ),
            pathConnectivityMap = mapOf(
                1 to arrayOf(2, 38),
                2 to arrayOf(1, 3),
                3 to arrayOf(2, 4),
                4 to arrayOf(3, 5),
                5 to arrayOf(4, 6),
                6 to arrayOf(5, 7),
                7 to arrayOf(8, 19, 6),
                8 to arrayOf(7, 9),
                9 to arrayOf(10, 8),
                10 to arrayOf(9, 11),
                11 to arrayOf(10, 12),
                12 to arrayOf(13, 11),
                13 to arrayOf(12, 14),
                14 to arrayOf(13, 15),
                15 to arrayOf(14, 16),
                16 to arrayOf(15, 17),
                17 to arrayOf(16, 18),
                18 to arrayOf(88, 17),
                19 to arrayOf(7, 20),
                20 to arrayOf(19, 21),
                21 to arrayOf(22, 25, 20),
                22 to arrayOf(25, 23),
                23 to arrayOf(22, 39, 24),
                24 to arrayOf(23, 29),
                25 to arrayOf(22, 26, 21),
                26 to arrayOf(25, 27, 44),
                27 to arrayOf(26, 28),
                28 to arrayOf(27, 37),
                29 to arrayOf(30, 24, 37),
                30 to arrayOf(29, 31),
                31 to arrayOf(32, 30),
                32 to arrayOf(31, 33, 46),
                33 to arrayOf(32, 34),
                34 to arrayOf(33, 35, 45),
                35 to arrayOf(36, 34),
                36 to arrayOf(35, 37),
                37 to arrayOf(36, 28, 29),
                38 to arrayOf(1),
                39 to arrayOf(40, 23),
                40 to arrayOf(39, 44),
                41 to arrayOf(40, 42, 43),
                42 to arrayOf(41, 45),
                43 to arrayOf(41, 79),
                44 to arrayOf(40, 26),
                45 to arrayOf(42, 31, 34),
                46 to arrayOf(32, 47),
                47 to arrayOf(46, 49),
                48 to arrayOf(47, 49),
                49 to arrayOf(48, 50, 55),
                50 to arrayOf(49, 51),
                51 to arrayOf(50, 52),
                52 to arrayOf(53, 51),
                53 to arrayOf(52),
                54 to arrayOf(53),
                55 to arrayOf(49, 56),
                56 to arrayOf(55, 57),
                57 to arrayOf(58, 56),
                58 to arrayOf(59, 57),
                59 to arrayOf(58, 60),
                60 to arrayOf(59, 61),
                61 to arrayOf(60, 62),
                62 to arrayOf(63, 61),
                63 to arrayOf(62, 64),
                64 to arrayOf(63, 65),
                65 to arrayOf(64, 66),
                66 to arrayOf(65, 67),
                67 to arrayOf(66, 68, 69),
                68 to arrayOf(67, 70, 78, 84),
                69 to arrayOf(67, 43),
                70 to arrayOf(71, 77, 68),
                71 to arrayOf(72, 70),
                72 to arrayOf(79, 71, 73),
                73 to arrayOf(74, 72),
                74 to arrayOf(73, 75, 81),
                75 to arrayOf(74, 76),
                76 to arrayOf(75, 77, 83),
                77 to arrayOf(70, 76),
                78 to arrayOf(68, 79),
                79 to arrayOf(80, 78, 43, 72),
                80 to arrayOf(79, 81),
                81 to arrayOf(80, 82, 86, 74),
                82 to arrayOf(81, 83),
                83 to arrayOf(82, 84, 89, 76),
                84 to arrayOf(83, 68),
                85 to arrayOf(43, 86),
                86 to arrayOf(85, 81, 87),
                87 to arrayOf(88, 86),
                88 to arrayOf(87, 18),
                89 to arrayOf(83, 90),
                90 to arrayOf(89, 91),
                91 to arrayOf(93, 92, 90),
                92 to arrayOf(91, 95),
                93 to arrayOf(91, 94),
                94 to arrayOf(93, 96),
                95 to arrayOf(92, 96),
                96 to arrayOf(111, 95, 97),
                97 to arrayOf(96, 98),
                98 to arrayOf(97, 99),
                99 to arrayOf(98, 100),
                100 to arrayOf(99, 101),
                101 to arrayOf(100, 102),
                102 to arrayOf(103, 101, 105),
                103 to arrayOf(102, 104),
                104 to arrayOf(103),
                105 to arrayOf(102, 106),
                106 to arrayOf(105, 107, 108),
                107 to arrayOf(106),
                108 to arrayOf(106, 109),
                109 to arrayOf(110, 108),
                110 to arrayOf(109),
                111 to arrayOf(96, 112),
                112 to arrayOf(111, 116, 115, 113),
                113 to arrayOf(114, 112),
                114 to arrayOf(113, 121, 123),
                115 to arrayOf(117, 112),
                116 to arrayOf(118, 112),
                117 to arrayOf(115, 119),
                118 to arrayOf(120, 116),
                119 to arrayOf(117, 123),
                120 to arrayOf(118, 121),
                121 to arrayOf(114, 122, 120),
                122 to arrayOf(129, 121),
                123 to arrayOf(114, 119, 124),
                124 to arrayOf(123, 125),
                125 to arrayOf(124, 126),
                126 to arrayOf(127, 125),
                127 to arrayOf(126, 128),
                128 to arrayOf(133, 127),
                129 to arrayOf(122, 130),
                130 to arrayOf(129, 131),
                131 to arrayOf(130, 132),
                132 to arrayOf(131, 135),
                133 to arrayOf(128, 134),
                134 to arrayOf(133),
                135 to arrayOf(136, 132),
                136 to arrayOf(135),
                137 to arrayOf(38),
                138 to arrayOf(54),
            ),
            pathGraphForDifferentGroupsMap = mapOf(
                1 to mapOf(
                    3 to mapOf(
                        1 to 2,
                        2 to 3,
                        3 to 4,
                        4 to 5,
                        5 to 6,
                        6 to 7,
                        7 to 19,
                        8 to 7,
                        9 to 8,
                        10 to 11,
                        11 to 12,
                        12 to 13,
                        13 to 14,
                        14 to 15,
                        15 to 16,
                        16 to 17,
                        17 to 18,
                        19 to 20,
                        20 to 21,
                        38 to 1,
                        137 to 38,
                    )
                ),
                2 to mapOf(
                    3 to mapOf(
                        46 to 32,
                        47 to 46,
                        48 to 47,
                        49 to 48,
                        50 to 49,
                        51 to 50,
                        52 to 51,
                        53 to 52,
                        54 to 53,
                        55 to 49,
                        56 to 55,
                        57 to 58,
                        58 to 59,
                        59 to 60,
                        60 to 61,
                        61 to 62,
                        62 to 63,
                        63 to 64,
                        64 to 65,
                        138 to 54,
                    )
                ),
                3 to mapOf(
                    1 to mapOf(
                        18 to 17,
                        21 to 20,
                        22 to 21,
                        23 to 22,
                        24 to 23,
                        25 to 21,
                        26 to 25,
                        27 to 26,
                        28 to 27,
                        29 to 24,
                        30 to 24,
                        31 to 30,
                        32 to 31,
                        33 to 34,
                        34 to 35,
                        35 to 36,
                        36 to 37,
                        37 to 28,
                        39 to 23,
                        40 to 39,
                        41 to 40,
                        42 to 41,
                        43 to 85,
                        44 to 26,
                        45 to 34,
                        65 to 66,
                        66 to 67,
                        67 to 69,
                        68 to 70,
                        69 to 85,
                        70 to 71,
                        71 to 73,
                        72 to 73,
                        73 to 74,
                        74 to 81,
                        75 to 74,
                        76 to 75,
                        77 to 75,
                        78 to 80,
                        79 to 80,
                        80 to 81,
                        81 to 86,
                        82 to 81,
                        83 to 82,
                        84 to 82,
                        85 to 86,
                        86 to 87,
                        87 to 88,
                        88 to 18,
                    ),
                    2 to mapOf(
                        18 to 88,
                        21 to 22,
                        22 to 23,
                        23 to 24,
                        24 to 30,
                        25 to 26,
                        26 to 27,
                        27 to 28,
                        28 to 37,
                        29 to 30,
                        30 to 31,
                        31 to 32,
                        32 to 46,
                        33 to 32,
                        34 to 33,
                        35 to 34,
                        36 to 35,
                        37 to 36,
                        39 to 23,
                        40 to 44,
                        41 to 42,
                        42 to 45,
                        43 to 69,
                        44 to 26,
                        45 to 31,
                        65 to 64,
                        66 to 65,
                        67 to 66,
                        68 to 67,
                        69 to 67,
                        70 to 68,
                        71 to 70,
                        72 to 71,
                        73 to 71,
                        74 to 75,
                        75 to 77,
                        76 to 77,
                        77 to 70,
                        78 to 68,
                        79 to 43,
                        80 to 79,
                        81 to 80,
                        82 to 84,
                        83 to 84,
                        84 to 68,
                        85 to 43,
                        86 to 85,
                        87 to 86,
                        88 to 87,
                    ),
                    4 to mapOf(
                        18 to 88,
                        21 to 25,
                        22 to 23,
                        23 to 39,
                        24 to 23,
                        25 to 26,
                        26 to 44,
                        27 to 26,
                        28 to 27,
                        29 to 24,
                        30 to 31,
                        31 to 45,
                        32 to 31,
                        33 to 34,
                        34 to 45,
                        35 to 34,
                        36 to 35,
                        37 to 36,
                        39 to 40,
                        40 to 41,
                        41 to 43,
                        42 to 41,
                        43 to 79,
                        44 to 40,
                        45 to 42,
                        65 to 66,
                        66 to 67,
                        67 to 68,
                        68 to 84,
                        69 to 67,
                        70 to 77,
                        71 to 77,
                        72 to 73,
                        73 to 74,
                        74 to 75,
                        75 to 76,
                        76 to 83,
                        77 to 76,
                        78 to 84,
                        79 to 72,
                        80 to 82,
                        81 to 82,
                        82 to 83,
                        83 to 89,
                        84 to 83,
                        85 to 86,
                        86 to 81,
                        87 to 86,
                        88 to 87,
                    )
                ),
                4 to mapOf(
                    3 to mapOf(
                        89 to 83,
                        90 to 89,
                        91 to 90,
                        92 to 91,
                        93 to 91,
                        94 to 93,
                        95 to 92,
                        96 to 95,
                        97 to 96,
                        98 to 97,
                        99 to 98,
                        100 to 99,
                        101 to 100,
                        102 to 101,
                        103 to 102,
                        104 to 103,
                        105 to 102,
                        106 to 105,
                        107 to 106,
                        108 to 106,
                        109 to 108,
                        110 to 109,
                        111 to 96,
                        112 to 111,
                        115 to 112,
                        116 to 112,
                    ),
                    5 to mapOf(
                        89 to 90,
                        90 to 91,
                        91 to 92,
                        92 to 95,
                        93 to 94,
                        94 to 96,
                        95 to 96,
                        96 to 111,
                        97 to 96,
                        98 to 97,
                        99 to 98,
                        100 to 101,
                        101 to 102,
                        102 to 105,
                        103 to 102,
                        104 to 103,
                        105 to 106,
                        106 to 107,
                        107 to 112,
                        108 to 106,
                        109 to 108,
                        110 to 109,
                        111 to 112,
                        112 to 113,
                        115 to 117,
                        116 to 118,
                    )
                ),
                5 to mapOf(
                    4 to mapOf(
                        113 to 112,
                        114 to 113,
                        117 to 115,
                        118 to 116,
                        119 to 117,
                        120 to 118,
                        121 to 120,
                        122 to 121,
                        123 to 119,
                        124 to 123,
                        125 to 124,
                        126 to 125,
                        127 to 126,
                        128 to 127,
                        129 to 122,
                        130 to 129,
                        131 to 130,
                        132 to 131,
                        133 to 128,
                        134 to 133,
                        135 to 132,
                        136 to 135,
                    )
                )
            ),

            groupConnectivityPathGraph = mapOf(
                1 to arrayOf(3,3,3,3),
                2 to arrayOf(3,3,3,3),
                3 to arrayOf(1,2,4,4),
                4 to arrayOf(3,3,3,5),
                5 to arrayOf(4,4,4,4),
            ),

            bossMarkersList = listOf(134, 135, 136, 128, 132, 133),

            bossPathConnectivityMap = mapOf(
                134 to arrayOf(133),
                128 to arrayOf(127),
                133 to arrayOf(134, 128),
                127 to arrayOf(126),
                126 to arrayOf(128, 125),
                125 to arrayOf(124),
                136 to arrayOf(135),
                135 to arrayOf(132, 136),
                132 to arrayOf(131),
                131 to arrayOf(130),
                130 to arrayOf(129, 132),
                129 to arrayOf(122),
                122 to arrayOf(121),
                121 to arrayOf(114, 120),
                120 to arrayOf(121, 118),
                114 to arrayOf(113, 123),
                123 to arrayOf(119, 124, 114),
                113 to arrayOf(114, 112),
                119 to arrayOf(123),
                124 to arrayOf(123, 125),
                112 to arrayOf(113, 111, 115, 116),
                117 to arrayOf(119),
                115 to arrayOf(112, 117),
                111 to arrayOf(112, 96),
                118 to arrayOf(120, 116),
                116 to arrayOf(112),
                96 to arrayOf(97, 95, 111),
                97 to arrayOf(98),
                98 to arrayOf(99),
                99 to arrayOf(100),
                100 to arrayOf(101),
                101 to arrayOf(102),
                102 to arrayOf(105, 103),
                103 to arrayOf(104, 102),
                104 to arrayOf(103),
                105 to arrayOf(106),
                106 to arrayOf(107, 108),
                107 to arrayOf(106, 115),
                108 to arrayOf(109),
                109 to arrayOf(110),
                110 to arrayOf(92, 95),
                95 to arrayOf(92, 96),
                92 to arrayOf(91, 95),
                91 to arrayOf(93, 92, 89),
                93 to arrayOf(94),
                89 to arrayOf(91),
                94 to arrayOf(96),
            ),

            bossPathConnectivityWeightMap = mapOf(),

            bossShortestPathGraphToMount = mapOf(),

            bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(
                mapOf(),
                listOf(),
                mapOf(),
                listOf(),
                -1
            )
        )

    /**
     * Marker 38's x and z (-185, -30) fall inside polygon 1, and marker 54's (-313, -353) inside
     * polygon 2. Neighbouring polygons share exact vertices: 1 and 3 meet along (-366.95, -67.554)
     * to (5.53, -201.17), and 4 and 5 along (225.03, -65.086) to (20.304, -489.81).
     * mapOfPolygonsToNpcIndices puts each of markers 1 to 138 in exactly one group, with 21, 20,
     * 49, 26 and 22 markers in groups 1 to 5. Markers 18, 113, 114, 137 and 138 are added outside
     * the numeric runs.
     */
    override val polygonCheckContainer: PolygonCheckContainer =
        PolygonCheckContainer(
            mapOfAllPolyGons = mapOf(
                1 to arrayOf(
                    Vector2f(-388.04f, 130.16f),
                    Vector2f(-366.95f, -67.554f),
                    Vector2f(5.53f, -201.17f),
                    Vector2f(7.3779f, 38.985f)
                ),
                2 to arrayOf(
                    Vector2f(-595.97f, -384.49f),
                    Vector2f(-109.14f, -609.49f),
                    Vector2f(-55.304f, -376.35f),
                    Vector2f(-426.36f, -221.41f)
                ),
                3 to arrayOf(
                    Vector2f(-366.95f, -67.554f),
                    Vector2f(5.53f, -201.17f),
                    Vector2f(-55.304f, -376.35f),
                    Vector2f(-426.36f, -221.41f)
                ),
                4 to arrayOf(
                    Vector2f(-109.14f, -609.49f),
                    Vector2f(-55.304f, -376.35f),
                    Vector2f(5.53f, -201.17f),
                    Vector2f(7.3779f, 38.985f),
                    Vector2f(225.03f, -65.086f),
                    Vector2f(20.304f, -489.81f)
                ),
                5 to arrayOf(
                    Vector2f(218.24f, -613.52f),
                    Vector2f(418.54f, -284.8f),
                    Vector2f(225.03f, -65.086f),
                    Vector2f(20.304f, -489.81f)
                )
            ),
            mapOfPolygonsToNpcIndices = mapOf(
                1 to (1..17).toMutableList().plus(arrayOf(19, 20, 38, 137)).toTypedArray(),
                2 to (46..64).toMutableList().plus(arrayOf(138)).toTypedArray(),
                3 to (21..37).toMutableList().plus((39..45)).plus((65..88)).plus(arrayOf(18)).toTypedArray(),
                4 to (89..112).toMutableList().plus(arrayOf(115, 116)).toTypedArray(),
                5 to (117..136).toMutableList().plus(arrayOf(113, 114)).toTypedArray(),
            ),
        )

    // One empty coefficient slot per node of each polygon group
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        // Slot counts follow each polygon's vertex count, which for a closed polygon equals its
        // edge count: 4, 4, 4, 6 and 4 for groups 1 to 5. Every slot starts null. The !! throws if
        // a key from 1 to 5 is missing from mapOfAllPolyGons, so any new polygon also needs its
        // own line here. lazy defers the lookup until first read.
        mapOf(
            1 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[1]!!.size) { null },
            2 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[2]!!.size) { null },
            3 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[3]!!.size) { null },
            4 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[4]!!.size) { null },
            5 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[5]!!.size) { null }
        )
    }

    /**
     * Each ±850 value clears every coordinate used in this level. Polygon vertices reach at most
     * 613.52 in magnitude and markers at most 615.48 (marker 138's x), so all waypoints and
     * regions sit inside these limits. It is a var and nullable, so it can be replaced or cleared
     * after construction.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(
        -850f,
        850f,
        850f,
        -850f,
        Vector2f.ZERO
    )

    /**
     * npcTypeNumber 0 builds an army control. Every other value, negative or large included,
     * builds the Karta Veerya Arjuna control, so no number is rejected. Both branches receive the
     * same two container instances held by this state, so any state held inside them is shared by
     * every NPC of this level.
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
        when(npcTypeNumber) {

            // The value initializeNPCPosition passes for each of its regular NPCs.
            0 -> {
                // This control receives the asset manager, root node and render manager passed in
                // by the caller.
                HaihayasArmyControl(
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
                // This branch ignores the assetManager, rootNode and renderManager arguments and
                // passes the whole application instead. The cast throws unless application is a
                // LegendsOfRaavana instance at the time of the call.
                HaihyasKartaVeeryaArjunaControl(
                    _pathFindingMapsContainer = pathFindingMapsContainer,
                    _polygonCheckContainer = polygonCheckContainer,
                    mainApp = this.application as LegendsOfRaavana,
                    bulletAppState = bulletAppState,
                    currWeaponType = currWeaponType,
                    currWeaponNode = currWeaponNode,
                    currWeaponBone = currWeaponBone,
                    materialMap = materialMap
                )
            }
        }


    /**
     * super runs first, so the colours and direction set below replace whatever the base
     * configuration assigned to the same lights. Swapping the order would let the base values win.
     */
    override fun configureLevelLights() {
        super.configureLevelLights()
        with(application as LegendsOfRaavana) {
            // Multiplying white by 0.88 gives 0.88 in each channel.
            al.color = ColorRGBA.White.mult(0.88f)

            // fromRGBA255 divides each channel by 255, so 208 becomes about 0.816 and 240 about
            // 0.941. Multiplied by 4 they give roughly 3.26, 3.26 and 3.76, a slightly blue colour
            // brighter than plain white.
            sun.color = ColorRGBA.fromRGBA255(208, 208, 240, 1).mult(4f)
            // (-0.35, -1.45, -0.5) has length about 1.573, so normalizing gives roughly (-0.22,
            // -0.92, -0.32), a mostly downward direction. normalizeLocal changes the new vector in
            // place and returns it, so no extra copy is made.
            sun.direction = Vector3f(
                -0.35f,
                -1.45f,
                -0.5f
            ).normalizeLocal() // This light is directional. we just need to give it a direction of light.
        }
    }

    /**
     * The order matters: all regular NPCs are created and attached first, then given marker
     * positions, then the boss and guards are placed. Each step works on whatever the previous one
     * produced.
     */
    override fun initializeNPCPosition() {
        with(application as LegendsOfRaavana) {
            // All three weapon arguments are null. npcTypeNumber 0 is the value createNewNPC maps
            // to HaihayasArmyControl.
            repeat(MAX_NPC_FOR_LEVEL) {
                createAndAttachNewNPC(
                    assetManager = assetManager,
                    rootNode = rootNode,
                    bulletAppState = bulletAppState,
                    renderManager = renderManager,
                    currWeaponType = null,
                    currWeaponNode = null,
                    currWeaponBone = null,
                    materialMap = materialForEachVFXType,
                    npcTypeNumber = 0
                )
            }
            // Marker indices are drawn from the list that mapOfPolygonsToNpcIndices holds for the
            // group currently stored in currentPolyGroup. With MAX_NPC_FOR_LEVEL as the requested
            // length, the NPCs start only on markers of the player's present region, for example
            // one of the 21 markers of group 1.
            configureNPCControlHelper(
                indexList = fetchListOfRandomMarkerForCurrentGroup(
                    mapOfPolyToNPCIndices = polygonCheckContainer.mapOfPolygonsToNpcIndices,
                    length = MAX_NPC_FOR_LEVEL,
                    group = polygonCheckContainer.currentPolyGroup.get()
                )
            )

            // Called with the fixed arguments 1, 0 and 5 after the regular NPCs exist.
            initializeBossAndGuardPosition(1, 0, 5)

        }
    }

    /**
     * Left empty, so nothing in this level changes the null weapon type, node and bone that the
     * NPCs were created with.
     */
    override fun configureLevelNPCWeapons() {
    }

    /**
     * Only delegates to the base class; this level adds no mission checks of its own.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        super.hasLevelMissionTaskBeingAccomplished(tpf)
    }

    /**
     * Only delegates to the base class; no level-specific failure condition is added.
     */
    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    /**
     * Per-frame work is entirely the base class's; tpf is passed through unchanged.
     */
    override fun update(tpf: Float) {
        super.update(tpf)

    }

    /**
     * The body is empty and does not call super, so any base restartLevel behaviour does not run
     * for this level.
     */
    override fun restartLevel() {
    }

    /**
     * The boss entry is cast to the nullable NpcControlAbstract?, so a missing BOSS key yields
     * null and apply is skipped. A non-null value of another type throws a ClassCastException.
     * Base cleanup runs before this, so the boss lookup happens after it.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)
        (bossAndGuardsControlMap[BossAndGuardEnum.BOSS] as NpcControlAbstract?)?.apply {
            // npcData may be null, and then nothing is cleaned. When it is present it must be a
            // HaihyasKartaVeeryaArjunaNPC, or the cast throws.
            npcData?.let {
                (it as HaihyasKartaVeeryaArjunaNPC).multiThrowControlMap.forEach { thrower ->
                    thrower.value.cleanMultiThrowControl()
                    // The detach sits inside the forEach, so it runs once per entry in
                    // multiThrowControlMap, right after that entry's cleanMultiThrowControl, and
                    // never when the map is empty. A null app skips only the detach; each thrower
                    // is still cleaned.
                    app?.let { app ->
                        (app as LegendsOfRaavana).NpcMultiThrowableRootNode.detachAllChildren()
                    }
                }
            }
        }
    }

}
