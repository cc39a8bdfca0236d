/*
 * Sets up the third game level as a LevelAppStateAbstract subclass that also implements
 * MountStateInterface. Most of it is fixed data supplied as overrides: terrain and scene asset
 * keys, per-geometry material and texture-scale tables, 145 ground markers with next-marker tables
 * across six polygon groups, the polygons themselves, aerial data for the boss mount, and map
 * bounds. One random draw at construction picks between two spawn setups. initializeNPCPosition
 * creates NPCs through createNewNPC, places the boss and guards, then builds and loads a
 * PushpakaControl mount for the boss. The mission check later watches that boss and mount to
 * decide when the level is won.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KuberaArmyBowManControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KuberaArmyNPCControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.KuberaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PushpakaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

/**
 * Holds both the level data and the mount state required by MountStateInterface. The code here
 * creates a mount only for the boss, and the two guard maps stay empty.
 */
class KuberaLankaAppState : LevelAppStateAbstract(),
    MountStateInterface {
    override val levelHasCollectibles: Boolean
        get() = false
    /**
     * Level number 3. Like levelHasCollectibles, this is a getter that returns a constant, so it
     * has no backing field.
     */
    override val gameLevel: Int
        get() = 3
    /**
     * Reference point whose y of -256 is below the lowest vertex y in polygonCheckContainer
     * (-170.59, in group 6), so it lies outside all six polygons. It has to stay outside them if
     * the polygons are moved.
     */
    override val pointOutSidePolyGon: Vector2f = Vector2f(-244f,-256f)
    /**
     * Read once so the three spawn properties below agree. true gives (-305, 76.8, 99.65) in poly
     * group 1 facing (1,0,-1); false gives (-224.6, 76.8, 288) in group 3 facing +x. It must stay
     * declared above them: initialisers run in source order, and before its own initialiser runs
     * this field still holds the JVM default false.
     */
    private val initialSpawnChoice = posRandom
    /**
     * run only wraps the branch as an expression. Both spawns share height 76.8, so only x and z
     * depend on the draw.
     */
    override val initialPlayerPosition: Vector3f = run {
        if (initialSpawnChoice) Vector3f(-305f, 76.8f, 99.65f)
        else Vector3f(-224.6f, 76.8f, 288f)
    }
    /**
     * The group number has to describe the same spawn as the position above, so the pairs (first
     * position, 1) and (second position, 3) must be edited together.
     */
    override val initialPlayerPolyGroup: Int = run {
        if (initialSpawnChoice) 1
        else 3
    }
    /**
     * Both directions have y of 0, so the starting view is level. The first points between +x and
     * -z and has length √2 as written; the second is a unit vector along +x.
     */
    override val initialPlayerViewDirection = run {
        if (initialSpawnChoice) Vector3f(1f,0f,-1f)
        else Vector3f(1f,0f,0f)
    }
    /**
     * Asset key for the jME AssetManager. The space in the folder name is part of the key and must
     * match the asset folder exactly.
     */
    override val terrainAssetAddress  = "Models/Kubera Lanka/Terrain/Terrain.j3o"
    override val terrainMaterialAddress  = "Materials/Generated/Kubera Lanka/Terrain.j3m"
    /**
     * The terrain texture has separate repeat factors per axis, 6.8 and 4.2, so it tiles unevenly
     * between the two directions.
     */
    override val terrainTextureScaleX: Float = 6.8f
    override val terrainTextureScaleY : Float = 4.2f
    override val levelSceneAssetAddress = "Models/Kubera Lanka/LevelScenes/LevelScene.j3o"
    /**
     * Order is meaningful: the values in geometryMaterialsIndex are positions in this array
     * (through listOfMaterials), so 0 is Grass.j3m, 1 is GoldFort.j3m and 6 is WineShop.j3m.
     * Inserting a name in the middle shifts every later index.
     */
    override val listOfMaterialNames = arrayOf("Grass.j3m", "GoldFort.j3m", "SilverFort.j3m",
        "BigHouseBarrel.j3m", "SimpleHouse.j3m", "Stall.j3m", "WineShop.j3m")
    /**
     * Puts the level's generated-materials folder in front of each name and keeps the order, so
     * position 1 becomes Materials/Generated/Kubera Lanka/GoldFort.j3m.
     */
    override val listOfMaterials = listOfMaterialNames.map { "Materials/Generated/Kubera Lanka/$it" }.toTypedArray()
    /**
     * Concatenated blocks give 9+2+58+5+4 = 78 scales, the same count as geometryMaterialsIndex,
     * with positions matching one to one. Position 9 is (22,22) and 10 is (8,8). Positions 69 to
     * 73 are (3,3), (6,6), (10,10), (4,4), (4,4), and 74 to 77 are (1.5,1.5). Every other position
     * keeps (1,1).
     */
    override val textureScaleArray: Array<Vector2f> = Array<Vector2f>(9){Vector2f(1f,1f)} + arrayOf(
        Vector2f(22f,22f), Vector2f(8f,8f)
    ) + Array<Vector2f>(58){Vector2f(1f,1f)} + arrayOf(
        Vector2f(3f,3f),Vector2f(6f,6f), Vector2f(10f,10f), Vector2f(4f,4f), Vector2f(4f,4f)
    ) + Array<Vector2f>(4){Vector2f(1.5f, 1.5f)}
    /**
     * Also 78 entries (14+10+15+2+16+12+5+4), each an index into listOfMaterials. Example: the
     * arrayOf(1,1,0,1,1) block starts at 14+10+15+2+16+12 = 69, so position 71 gets 0, Grass.j3m,
     * paired with scale (10,10) from textureScaleArray. Positions 57 to 68 get 3,
     * BigHouseBarrel.j3m. A new geometry needs an entry at the same position in both arrays.
     */
    override val geometryMaterialsIndex: Array<Int> = Array<Int>(14){1} + Array<Int>(10){4} +
            Array<Int>(15){5} + arrayOf(4,4) + Array<Int>(16){6} + Array<Int>(12){3} +
            arrayOf(1,1,0,1,1) + arrayOf(1,1,1,1)
    /**
     * No node-level material or scale overrides in this level; both node tables are empty.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = arrayOf()
    override val nodeMaterialsIndex: Array<Int> = arrayOf()
    /**
     * Starts empty, and nothing in this class adds to it, unlike bossMountControl.
     */
    override val guardMountControlMap = mutableMapOf<BossAndGuardEnum, MountControlAbstract>()
    /**
     * A var, so it can be changed before initializeMountControl copies it into the boss mount's
     * state as initialMarker. Changes made after that copy do not reach the mount.
     */
    override var bossMountInitialPositionMarker: Int = 1
    /**
     * Stays null until initializeMountControl finds a BOSS entry. initialMountPositionLoad reaches
     * it through safe calls, so with no boss it does nothing.
     */
    override var bossMountControl: MountControlAbstract? = null
    /**
     * A quarter turn of -90 degrees about world Y; -1.5707964f is the float nearest to π/2.
     */
    override val bossMountInitialRotation: Quaternion = Quaternion().fromAngleAxis(-1.5707964f, Vector3f.UNIT_Y)
    override val guardMountLoadingMarkerMap = mutableMapOf<BossAndGuardEnum, Int>()

    /**
     * Arguments in order: positions of markers 1 to 145; each marker's neighbours, not always
     * mirrored (76 lists 7, but 7 does not list 76); next-marker tables whose inner keys are
     * markers of the current group; five group numbers per group, each naming a group that has a
     * table under that key (group 2 lists only 1 and 5); four markers and a link map; an empty
     * map; the boss's chain; and aerial data. Trace from group 1 to group 2, starting at marker 1:
     * 1→2→3→7→38→41→42→43→46, and 46 belongs to group 2.
     */
    override val pathFindingMapsContainer = PathFindingMapsContainer(
        // marker positions
        mapOf(
            1 to Vector3f(-255.8233f, 76.8116f, 98.1277f),
            2 to Vector3f(-178.6987f, 75.1456f, 99.6123f),
            3 to Vector3f(-145.1375f, 75.1456f, 99.8195f),
            4 to Vector3f(-116.4393f, 75.1456f, 50.9335f),
            5 to Vector3f(-112.0738f, 75.1666f, 16.9678f),
            6 to Vector3f(-121.8685f, 75.1456f, 143.3744f),
            7 to Vector3f(-110.2339f, 75.1456f, 188.4209f),
            11 to Vector3f(-119.0309f, 74.9288f, 5.8241f),
            8 to Vector3f(-99.7206f, 80.5488f, 52.0899f),
            9 to Vector3f(-117.5216f, 75.1456f, 62.8264f),
            10 to Vector3f(-108.5981f, 75.1456f, 62.8264f),
            12 to Vector3f(-99.1858f, 75.1666f, 32.1537f),
            13 to Vector3f(-79.5638f, 75.1666f, 29.9744f),
            14 to Vector3f(-94.382f, 83.9605f, -9.3011f),
            15 to Vector3f(-88.8871f, 83.9605f, -11.549f),
            16 to Vector3f(-82.6429f, 83.9605f, -14.3797f),
            17 to Vector3f(-66.9075f, 75.1752f, 23.918f),
            18 to Vector3f(-65.4772f, 83.8667f, 48.3224f),
            19 to Vector3f(-61.9698f, 83.8667f, 54.9376f),
            20 to Vector3f(-88.0456f, 84.1248f, 65.6276f),
            21 to Vector3f(-88.5451f, 83.8667f, 84.0106f),
            22 to Vector3f(-82.2632f, 83.8667f, 128.5724f),
            23 to Vector3f(-77.2278f, 85.0153f, 128.5724f),
            24 to Vector3f(-77.2278f, 85.0153f, 122.4695f),
            25 to Vector3f(-77.4286f, 85.0153f, 115.2424f),
            26 to Vector3f(-24.8598f, 75.009f, 128.3226f),
            27 to Vector3f(-25.5258f, 75.009f, 115.0849f),
            28 to Vector3f(-82.4358f, 83.8667f, 162.0645f),
            29 to Vector3f(10.7553f, 83.8738f, 246.0247f),
            30 to Vector3f(24.3731f, 83.8667f, 258.419f),
            31 to Vector3f(34.0285f, 84.1999f, 262.1771f),
            32 to Vector3f(45.4762f, 83.7674f, 264.5476f),
            33 to Vector3f(132.1715f, 83.7674f, 261.2955f),
            34 to Vector3f(132.2384f, 84.9f, 255.2061f),
            35 to Vector3f(145.0196f, 84.9f, 255.1726f),
            36 to Vector3f(131.8787f, 75.1011f, 226.9123f),
            37 to Vector3f(145.546f, 75.1011f, 226.9123f),
            38 to Vector3f(-68.9922f, 75.0366f, 206.5241f),
            39 to Vector3f(-60.4397f, 75.0503f, 200.1001f),
            40 to Vector3f(-54.7255f, 75.0366f, 225.5864f),
            41 to Vector3f(-26.7914f, 75.0366f, 246.9266f),
            42 to Vector3f(-7.2495f, 75.0366f, 253.2807f),
            43 to Vector3f(3.1088f, 75.0366f, 262.7759f),
            44 to Vector3f(-15.4499f, 83.8738f, 280.3276f),
            45 to Vector3f(-25.5678f, 83.8738f, 272.2333f),
            76 to Vector3f(-162.3037f, 76.8116f, 222.1951f),
            46 to Vector3f(32.3885f, 75.0366f, 290.1911f),
            47 to Vector3f(96.6104f, 75.0366f, 299.341f),
            48 to Vector3f(98.2755f, 75.0366f, 310.6639f),
            49 to Vector3f(137.8222f, 75.0366f, 294.9285f),
            50 to Vector3f(208.6507f, 75.0366f, 308.1044f),
            51 to Vector3f(237.1362f, 75.0366f, 284.6253f),
            52 to Vector3f(223.9225f, 75.0366f, 251.5787f),
            53 to Vector3f(280.1743f, 75.0366f, 212.447f),
            54 to Vector3f(294.8486f, 75.0366f, 209.7135f),
            55 to Vector3f(312.6881f, 84.2691f, 234.7463f),
            56 to Vector3f(318.4428f, 84.2691f, 231.1496f),
            57 to Vector3f(324.0535f, 84.2691f, 227.2652f),
            58 to Vector3f(307.0773f, 75.461f, 200.9377f),
            59 to Vector3f(295.8637f, 84.2691f, 196.0822f),
            60 to Vector3f(291.268f, 83.81f, 190.7871f),
            61 to Vector3f(196.7001f, 83.81f, 260.7733f),
            62 to Vector3f(138.4248f, 84.9f, 255.2061f),
            63 to Vector3f(138.8564f, 81.3616f, 214.348f),
            64 to Vector3f(138.8564f, 81.0533f, 208.1617f),
            74 to Vector3f(5.9749f, 81.6248f, 121.2706f),
            75 to Vector3f(14.0074f, 81.0776f, 120.4314f),
            65 to Vector3f(14.9971f, 83.8667f, 17.707f),
            66 to Vector3f(83.8676f, 83.8667f, -16.8737f),
            67 to Vector3f(87.0326f, 85.131f, -8.961f),
            68 to Vector3f(80.9619f, 85.131f, -6.6483f),
            69 to Vector3f(92.4096f, 85.131f, -12.1409f),
            70 to Vector3f(103.4526f, 75.0553f, 12.142f),
            71 to Vector3f(90.6645f, 75.0553f, 17.8367f),
            72 to Vector3f(102.828f, 81.3788f, 28.3916f),
            73 to Vector3f(105.016f, 81.0837f, 35.3498f),
            87 to Vector3f(-39.4475f, 75.009f, 92.2136f),
            88 to Vector3f(-19.808f, 75.009f, 73.5685f),
            89 to Vector3f(4.4194f, 75.009f, 68.2401f),
            90 to Vector3f(17.6552f, 75.009f, 61.7661f),
            91 to Vector3f(25.1362f, 75.009f, 41.9125f),
            92 to Vector3f(40.0529f, 75.009f, 28.6725f),
            93 to Vector3f(36.0636f, 75.009f, 21.3875f),
            94 to Vector3f(45.4148f, 75.009f, 38.4514f),
            95 to Vector3f(49.2805f, 75.009f, 47.2409f),
            77 to Vector3f(-23.6168f, 75.009f, 159.8121f),
            78 to Vector3f(3.1078f, 75.009f, 185.7081f),
            79 to Vector3f(12.4303f, 75.009f, 202.4887f),
            80 to Vector3f(46.9295f, 75.009f, 249.6681f),
            81 to Vector3f(64.7689f, 75.009f, 249.5242f),
            82 to Vector3f(76.175f, 75.009f, 237.7851f),
            83 to Vector3f(83.2291f, 75.009f, 242.7805f),
            84 to Vector3f(88.3998f, 75.009f, 251.0483f),
            85 to Vector3f(99.9053f, 75.009f, 250.4701f),
            86 to Vector3f(98.8068f, 75.009f, 236.5941f),
            96 to Vector3f(309.8979f, 84.0703f, 177.2636f),
            97 to Vector3f(303.6193f, 83.69f, 159.4242f),
            98 to Vector3f(297.9721f, 83.81f, 105.1462f),
            99 to Vector3f(291.4389f, 84.7311f, 106.2448f),
            100 to Vector3f(290.5138f, 84.7311f, 99.538f),
            101 to Vector3f(255.3797f, 81.8832f, 100.8701f),
            102 to Vector3f(247.3039f, 80.9835f, 100.9534f),
            103 to Vector3f(264.9635f, 75.1388f, 107.6601f),
            104 to Vector3f(285.3925f, 75.1388f, 124.9241f),
            130 to Vector3f(201.1998f, 75.1011f, 236.5802f),
            131 to Vector3f(215.4778f, 75.1011f, 225.2297f),
            132 to Vector3f(210.0828f, 75.1011f, 210.2436f),
            133 to Vector3f(235.5591f, 75.1011f, 195.8569f),
            137 to Vector3f(15.4576f, 80.968f, 82.3126f),
            138 to Vector3f(60.5287f, 81.2524f, 205.8505f),
            139 to Vector3f(13.4871f, 81.6641f, 144.6566f),
            140 to Vector3f(21.4658f, 81.1701f, 154.0807f),
            134 to Vector3f(168.2867f, 81.6758f, 208.0814f),
            135 to Vector3f(184.2344f, 81.6758f, 200.0352f),
            136 to Vector3f(250.8596f, 81.6758f, 155.5356f),
            105 to Vector3f(246.1051f, 80.9835f, 60.1828f),
            106 to Vector3f(243.488f, 81.5288f, 47.625f),
            107 to Vector3f(234.0523f, 80.9835f, 34.9063f),
            108 to Vector3f(209.3552f, 80.9835f, 18.8412f),
            109 to Vector3f(138.2553f, 80.9835f, 24.5591f),
            110 to Vector3f(125.2465f, 81.6131f, 24.7325f),
            111 to Vector3f(81.6915f, 75.4272f, 112.9141f),
            112 to Vector3f(135.4976f, 75.4835f, 116.6546f),
            113 to Vector3f(180.8673f, 75.4835f, 113.0102f),
            114 to Vector3f(125.9055f, 75.4576f, 130.2125f),
            115 to Vector3f(122.8852f, 75.544f, 136.8404f),
            116 to Vector3f(149.7201f, 81.0888f, 136.7153f),
            117 to Vector3f(149.7201f, 81.0888f, 121.8943f),
            118 to Vector3f(126.0949f, 80.8312f, 121.8943f),
            119 to Vector3f(178.796f, 75.4836f, 135.177f),
            120 to Vector3f(126.0949f, 80.8312f, 105.6265f),
            121 to Vector3f(120.3347f, 80.8312f, 105.6265f),
            122 to Vector3f(120.0291f, 87.2405f, 134.1635f),
            123 to Vector3f(120.0291f, 87.2405f, 147.4394f),
            124 to Vector3f(151.8574f, 87.2405f, 147.4394f),
            125 to Vector3f(147.3609f, 87.2405f, 116.0913f),
            126 to Vector3f(126.2773f, 75.4687f, 98.1897f),
            127 to Vector3f(121.8414f, 75.4343f, 91.3396f),
            128 to Vector3f(149.5668f, 80.8202f, 91.3396f),
            129 to Vector3f(149.5668f, 80.8202f, 105.1523f),
            141 to Vector3f(255.084f, 75.0881f, 180.6351f),
            142 to Vector3f(271.7852f, 75.0881f, 151.2623f),
            143 to Vector3f(122.8716f, 75.0881f, 233.8807f),
            144 to Vector3f(65.5692f, 75.0881f, 21.4129f),
            145 to Vector3f(-20.1456f, 83.8738f, 276.3313f)
        ),
        // neighbouring markers of each marker
        mapOf(
            1 to arrayOf(2),
            2 to arrayOf(1,3),
            3 to arrayOf(2,6,9),
            4 to arrayOf(12,8,9),
            5 to arrayOf(11,12,4),
            6 to arrayOf(7,3),
            7 to arrayOf(6,38),
            8 to arrayOf(4),
            9 to arrayOf(10,4,3),
            10 to arrayOf(9),
            11 to arrayOf(5),
            12 to arrayOf(13,4,5),
            13 to arrayOf(12,14,17),
            14 to arrayOf(13,15),
            15 to arrayOf(14,16,18),
            16 to arrayOf(15,17),
            17 to arrayOf(16,13),
            18 to arrayOf(19,15),
            19 to arrayOf(18,20,65),
            20 to arrayOf(19,21),
            21 to arrayOf(22,20),
            22 to arrayOf(21,23,28),
            23 to arrayOf(22,24,26),
            24 to arrayOf(25,23),
            25 to arrayOf(24,27),
            26 to arrayOf(23,27,77),
            27 to arrayOf(25,26,87),
            28 to arrayOf(22,29),
            29 to arrayOf(28,30,145),
            30 to arrayOf(29,31),
            31 to arrayOf(30,32),
            32 to arrayOf(33,31),
            33 to arrayOf(61,34),
            34 to arrayOf(33,36,62),
            35 to arrayOf(37,62),
            36 to arrayOf(34,37,143),
            37 to arrayOf(35,36,130),
            38 to arrayOf(7,39,40),
            39 to arrayOf(38),
            40 to arrayOf(41,38),
            41 to arrayOf(40,42),
            42 to arrayOf(41,43,45),
            43 to arrayOf(42,44,46),
            44 to arrayOf(145,43),
            45 to arrayOf(42,145),
            46 to arrayOf(43,47),
            47 to arrayOf(46,48,49),
            48 to arrayOf(47),
            49 to arrayOf(47,50),
            50 to arrayOf(51,49),
            51 to arrayOf(52,50),
            52 to arrayOf(51,53),
            53 to arrayOf(52,54),
            54 to arrayOf(55,53,58),
            55 to arrayOf(54,56),
            56 to arrayOf(57,55,59),
            57 to arrayOf(58,56),
            58 to arrayOf(57,54),
            59 to arrayOf(60,56),
            60 to arrayOf(59,61,96),
            61 to arrayOf(33,60),
            62 to arrayOf(63,34,35),
            63 to arrayOf(62,64),
            64 to arrayOf(63,134,138),
            65 to arrayOf(66,19),
            66 to arrayOf(65,67),
            67 to arrayOf(72,66,68,69),
            68 to arrayOf(71,67),
            69 to arrayOf(70,67),
            70 to arrayOf(69,71),
            71 to arrayOf(144,68,70),
            72 to arrayOf(73,67),
            73 to arrayOf(110,137,72),
            74 to arrayOf(24,75),
            75 to arrayOf(137,139,74),
            76 to arrayOf(7),
            77 to arrayOf(26,78),
            78 to arrayOf(77,79),
            79 to arrayOf(80,78),
            80 to arrayOf(79,81),
            81 to arrayOf(80,82),
            82 to arrayOf(81,83,86),
            83 to arrayOf(82,84,86),
            84 to arrayOf(85,83),
            85 to arrayOf(84,86),
            86 to arrayOf(143,82,85),
            87 to arrayOf(27,88),
            88 to arrayOf(89,87),
            89 to arrayOf(88,90),
            90 to arrayOf(89,91),
            91 to arrayOf(90,92,94),
            92 to arrayOf(144,91,93),
            93 to arrayOf(92),
            94 to arrayOf(95,144,92,91),
            95 to arrayOf(94),
            96 to arrayOf(60,97),
            97 to arrayOf(96,98),
            98 to arrayOf(97,99),
            99 to arrayOf(98,100,103),
            100 to arrayOf(99,101),
            101 to arrayOf(100,102),
            102 to arrayOf(105,136,101),
            103 to arrayOf(99,104),
            104 to arrayOf(103,142),
            105 to arrayOf(106,101),
            106 to arrayOf(105,107),
            107 to arrayOf(106,108),
            108 to arrayOf(107,109),
            109 to arrayOf(108,110),
            110 to arrayOf(73,109),
            111 to arrayOf(112),
            112 to arrayOf(111,114,126,113),
            113 to arrayOf(112,119),
            114 to arrayOf(115),
            115 to arrayOf(116,114),
            116 to arrayOf(115,117),
            117 to arrayOf(116,118),
            118 to arrayOf(117,120),
            119 to arrayOf(113),
            120 to arrayOf(121,129,118),
            121 to arrayOf(122,120),
            122 to arrayOf(123,121),
            123 to arrayOf(122,124),
            124 to arrayOf(123,125),
            125 to arrayOf(124),
            126 to arrayOf(112,127),
            127 to arrayOf(126,128),
            128 to arrayOf(127,129),
            129 to arrayOf(128,120),
            130 to arrayOf(131,37),
            131 to arrayOf(130,132),
            132 to arrayOf(133,131),
            133 to arrayOf(141,132),
            134 to arrayOf(135,64),
            135 to arrayOf(134,136),
            136 to arrayOf(135,102),
            137 to arrayOf(73,75),
            138 to arrayOf(140,64),
            139 to arrayOf(140,75),
            140 to arrayOf(138,139),
            141 to arrayOf(142,133),
            142 to arrayOf(141,104),
            143 to arrayOf(86,36),
            144 to arrayOf(71,94),
            145 to arrayOf(29,44,45)
        ),
        // current poly group -> target poly group -> (marker -> next marker)
        mapOf(
            1 to mapOf(
                2 to mapOf(1 to 2, 2 to 3, 3 to 7, 4 to 3, 5 to 13, 6 to 7, 7 to 38, 8 to 4, 9 to 6, 10 to 9,
                    11 to 5, 12 to 13, 13 to 14, 14 to 15, 15 to 18, 16 to 15, 17 to 16, 18 to 19, 38 to 41,
                    39 to 38, 40 to 41, 41 to 42, 42 to 43, 43 to 46, 44 to 43, 45 to 44, 76 to 7, 145 to 44),
                3 to mapOf(1 to 2, 2 to 3, 3 to 5, 4 to 12, 5 to 13, 6 to 7, 7 to 38, 8 to 4, 9 to 4, 10 to 9,
                    11 to 5, 12 to 13, 13 to 14, 14 to 15, 15 to 18, 16 to 15, 17 to 16, 18 to 19, 38 to 41,
                    39 to 38, 40 to 41, 41 to 42, 42 to 45, 43 to 44, 44 to 145, 45 to 145, 76 to 7, 145 to 29),
                4 to mapOf(1 to 2, 2 to 3, 3 to 5, 4 to 12, 5 to 13, 6 to 7, 7 to 38, 8 to 4, 9 to 4, 10 to 9,
                    11 to 5, 12 to 13, 13 to 14, 14 to 15, 15 to 18, 16 to 15, 17 to 16, 18 to 19, 38 to 41,
                    39 to 38, 40 to 41, 41 to 42, 42 to 45, 43 to 44, 44 to 145, 45 to 145, 76 to 7, 145 to 29),
                5 to mapOf(1 to 2, 2 to 3, 3 to 6, 4 to 12, 5 to 13, 6 to 7, 7 to 38, 8 to 4, 9 to 4, 10 to 9,
                    11 to 5, 12 to 13, 13 to 14, 14 to 15, 15 to 18, 16 to 15, 17 to 16, 18 to 19, 38 to 41,
                    39 to 38, 40 to 41, 41 to 42, 42 to 45, 43 to 44, 44 to 145, 45 to 145, 76 to 7, 145 to 29)
            ),
            2 to mapOf(
                1 to mapOf(46 to 43, 47 to 46, 48 to 47, 49 to 46, 50 to 49, 51 to 50, 52 to 51, 53 to 54,
                    54 to 55, 55 to 56, 56 to 59, 57 to 56, 58 to 57, 59 to 60),
                5 to mapOf(46 to 43, 47 to 46, 48 to 47, 49 to 46, 50 to 51, 51 to 52, 52 to 53, 53 to 54,
                    54 to 55, 55 to 56, 56 to 59, 57 to 56, 58 to 57, 59 to 60)
            ),
            3 to mapOf(
                1 to mapOf(19 to 18, 20 to 19, 21 to 20, 22 to 21, 23 to 22, 24 to 23, 25 to 23, 26 to 23,
                    27 to 26, 28 to 29, 65 to 19, 66 to 65, 67 to 66, 68 to 67, 69 to 67, 70 to 69, 71 to 68,
                    72 to 67, 74 to 24, 87 to 27, 88 to 87, 89 to 88, 90 to 89, 91 to 144, 92 to 144, 93 to 92,
                    94 to 144, 95 to 94, 144 to 71),
                4 to mapOf(19 to 20, 20 to 21, 21 to 22, 22 to 23, 23 to 26, 24 to 23, 25 to 23, 26 to 77,
                    27 to 26, 28 to 22, 65 to 19, 66 to 67, 67 to 72, 68 to 67, 69 to 67, 70 to 69, 71 to 144,
                    72 to 73, 74 to 24, 87 to 27, 88 to 87, 89 to 88, 90 to 89, 91 to 90, 92 to 91, 93 to 92,
                    94 to 91, 95 to 94, 144 to 91),
                6 to mapOf(19 to 20, 20 to 21, 21 to 22, 22 to 23, 23 to 24, 24 to 74, 25 to 24, 26 to 23,
                    27 to 25, 28 to 22, 65 to 66, 66 to 67, 67 to 72, 68 to 67, 69 to 67, 70 to 69, 71 to 68,
                    72 to 73, 74 to 75, 87 to 27, 88 to 87, 89 to 88, 90 to 89, 91 to 144, 92 to 144, 93 to 92,
                    94 to 144, 95 to 94, 144 to 71)
            ),
            4 to mapOf(
                1 to mapOf(29 to 145, 30 to 29, 31 to 30, 32 to 31, 33 to 32, 34 to 33, 35 to 34, 36 to 34,
                    37 to 35, 61 to 33, 62 to 34, 63 to 62, 77 to 26, 78 to 77, 79 to 80, 80 to 81, 81 to 82,
                    82 to 143, 83 to 86, 84 to 85, 85 to 86, 86 to 143, 143 to 36),
                2 to mapOf(29 to 145, 30 to 29, 31 to 30, 32 to 31, 33 to 32, 34 to 33, 35 to 34, 36 to 34,
                    37 to 35, 61 to 60, 62 to 34, 63 to 62, 77 to 26, 78 to 79, 79 to 80, 80 to 81, 81 to 82,
                    82 to 143, 83 to 86, 84 to 85, 85 to 86, 86 to 143, 143 to 36),
                3 to mapOf(29 to 28, 30 to 29, 31 to 30, 32 to 31, 33 to 32, 34 to 33, 35 to 34, 36 to 143,
                    37 to 36, 61 to 33, 62 to 34, 63 to 64, 77 to 26, 78 to 77, 79 to 78, 80 to 79, 81 to 80,
                    82 to 81, 83 to 82, 84 to 83, 85 to 86, 86 to 82, 143 to 82),
                5 to mapOf(29 to 30, 30 to 31, 31 to 32, 32 to 33, 33 to 34, 34 to 35, 35 to 37, 36 to 37,
                    37 to 130, 61 to 33, 62 to 35, 63 to 62, 77 to 78, 78 to 79, 79 to 80, 80 to 81, 81 to 82,
                    82 to 143, 83 to 86, 84 to 85, 85 to 86, 86 to 143, 143 to 36),
                6 to mapOf(29 to 30, 30 to 31, 31 to 32, 32 to 33, 33 to 34, 34 to 62, 35 to 62, 36 to 34,
                    37 to 35, 61 to 33, 62 to 63, 63 to 64, 77 to 26, 78 to 77, 79 to 78, 80 to 81, 81 to 82,
                    82 to 143, 83 to 86, 84 to 85, 85 to 86, 86 to 143, 143 to 36)
            ),
            5 to mapOf(
                2 to mapOf(60 to 59, 96 to 60, 97 to 96, 98 to 97, 99 to 98, 100 to 99, 101 to 100, 130 to 37,
                    131 to 130, 132 to 131, 133 to 132, 103 to 99, 104 to 103, 141 to 142, 142 to 104),
                4 to mapOf(60 to 61, 96 to 60, 97 to 96, 98 to 99, 99 to 100, 100 to 101, 101 to 102, 130 to 37,
                    131 to 130, 132 to 131, 133 to 132, 103 to 99, 104 to 103, 141 to 133, 142 to 141),
                6 to mapOf(60 to 96, 96 to 97, 97 to 98, 98 to 99, 99 to 100, 100 to 101, 101 to 102, 130 to 37,
                    131 to 130, 132 to 131, 133 to 132, 103 to 99, 104 to 103, 141 to 142, 142 to 104)
            ),
            6 to mapOf(
                3 to mapOf(64 to 138, 73 to 72, 75 to 74, 102 to 105, 105 to 106, 106 to 107, 107 to 108,
                    108 to 109, 109 to 110, 110 to 73, 134 to 64, 135 to 134, 136 to 135, 137 to 75, 138 to 140,
                    139 to 75, 140 to 139),
                4 to mapOf(64 to 63, 73 to 137, 75 to 74, 102 to 136, 105 to 136, 106 to 105, 107 to 106,
                    108 to 109, 109 to 110, 110 to 73, 134 to 64, 135 to 134, 136 to 135, 137 to 75, 138 to 64,
                    139 to 75, 140 to 139),
                5 to mapOf(64 to 63, 73 to 110, 75 to 139, 102 to 100, 105 to 102, 106 to 105, 107 to 106,
                    108 to 107, 109 to 108, 110 to 109, 134 to 64, 135 to 134, 136 to 102, 137 to 75, 138 to 64,
                    139 to 140, 140 to 138)
            )
        ),
        mapOf(
            1 to arrayOf(2,3,4,5,3),
            2 to arrayOf(1,1,1,5,5),
            3 to arrayOf(1,1,4,4,6),
            4 to arrayOf(1,2,3,5,6),
            5 to arrayOf(4,2,4,4,6),
            6 to arrayOf(3,4,3,4,5)
        ),
        listOf(111,113,119,112),
        mapOf(
            111 to arrayOf(112),
            112 to arrayOf(113,111,126,114),
            113 to arrayOf(119,112),
            119 to arrayOf(113),
            126 to arrayOf(127,112),
            127 to arrayOf(126),
            114 to arrayOf(115,112),
            115 to arrayOf(114)
        ),
        emptyMap(),
        bossShortestPathGraphToMount = mapOf(
            111 to 112,
            112 to 126,
            113 to 112,
            114 to 115,
            115 to 116,
            116 to 117,
            117 to 118,
            118 to 120,
            119 to 113,
            120 to 121,
            121 to 122,
            122 to 123,
            123 to 124,
            124 to 125,
            126 to 127,
            127 to 128,
            128 to 129,
            129 to 120
        ),
        bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(
            mapOf(
                1 to Vector3f(135.8439f, 88.649f, 114.7969f),
                2 to Vector3f(31.8483f, 89.6275f, 40.7196f),
                3 to Vector3f(87.5223f, 89.6275f, 238.053f),
                4 to Vector3f(225.4701f, 89.6275f, 204.03f),
                5 to Vector3f(73.8268f, 95.6825f, 113.9505f),
                6 to Vector3f(-33.7569f, 113.1228f, 144.4109f),
                7 to Vector3f(-13.0179f, 116.1986f, 237.7366f),
                8 to Vector3f(171.0411f, 116.67f, 309.0271f),
                9 to Vector3f(274.0882f, 117.8857f, 73.7685f),
                10 to Vector3f(-107.2077f, 116.8531f, 23.4331f),
                11 to Vector3f(46.7148f, 112.5084f, -42.4565f),
                12 to Vector3f(-66.3959f, 138.5904f, -245.16f),
                13 to Vector3f(-85.463f, 187.4181f, -346.45f)
            ),
            listOf(
                1,2,3,4
            ),
            mapOf(
                1 to arrayOf(5),
                2 to arrayOf(10,6),
                3 to arrayOf(7,6),
                4 to arrayOf(8,9),
                5 to arrayOf(3,2,6),
                6 to arrayOf(7,10),
                7 to arrayOf(6,8,10),
                8 to arrayOf(5,3,6,9),
                9 to arrayOf(8,11,10,4),
                10 to arrayOf(6,7,11),
                11 to arrayOf(9,2,10)
            ),
            listOf(
                125
            ),
            13
        )
    )

    /**
     * super runs first, so the ambient colour, sun colour and sun direction set below are the
     * values left in place after this call.
     */
    override fun configureLevelLights() {
        super.configureLevelLights()

        (application as LegendsOfRaavana).run {
            // ColorRGBA.mult returns a new colour, so the shared White constant is not modified.
            // al ends up with red, green and blue of 1.3 each.
            this.al.color = ColorRGBA.White.mult(1.3f)

            // fromRGBA255 divides by 255: red and green are 108/255 ≈ 0.424 and blue is 240/255 ≈
            // 0.941. Times 2.83 this gives about 1.20, 1.20 and 2.66, a blue-tinted sun above 1 in
            // every colour channel.
            sun.color = ColorRGBA.fromRGBA255(108,108,240,1).mult(2.83f)
            // normalizeLocal rescales the vector to unit length in place. (0.55, -0.85, -0.55) has
            // length √1.3275 ≈ 1.152, giving about (0.48, -0.74, -0.48), so the light shines
            // downward.
            sun.direction = Vector3f(0.55f, -0.85f, -0.55f).normalizeLocal()
        }
    }

    /**
     * The order matters. NPCs are created and placed first, then the boss and guards, and only
     * then the mount, because initializeMountControl reads the BOSS entry of
     * bossAndGuardsControlMap and skips everything when it is missing. The load step comes last
     * because it acts on bossMountControl.
     */
    override fun initializeNPCPosition() {
        // An unchecked cast: an application of any other type throws ClassCastException here.
        val locApp = application as LegendsOfRaavana
        // until excludes the upper bound, so i runs from 0 to MAX_NPC_FOR_LEVEL - 1. With a value
        // of 10, indices 0 to 4 make five bowmen (type 1) and 5 to 9 make five type-0 soldiers.
        // With 5 or less, every NPC is a bowman.
        for (i in 0 until MAX_NPC_FOR_LEVEL) {
            // the first five NPCs are bowmen
            val npcTypeNumber = if (i <= 4) 1 else 0
            // Only type numbers 0 and 1 come from this loop, and the weapon type, node and bone
            // arguments are null for every NPC.
            this.createAndAttachNewNPC(
                locApp.assetManager,
                locApp.rootNode,
                bulletAppState,
                locApp.renderManager,
                null,
                null,
                null,
                locApp.materialForEachVFXType,
                npcTypeNumber
            )
        }
        // Requests MAX_NPC_FOR_LEVEL random markers using mapOfPolygonsToNpcIndices and the
        // current poly group. Because of the !!, the current group must already be set, or a
        // NullPointerException is thrown.
        this.configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(polygonCheckContainer.mapOfPolygonsToNpcIndices, MAX_NPC_FOR_LEVEL, polygonCheckContainer.currentPolyGroup.get()!!)
        )
        initializeBossAndGuardPosition(2,1,6)
        // Creates the boss mount only if bossAndGuardsControlMap now holds a BOSS entry.
        this.initializeMountControl()
        // Runs after initializeMountControl, the only place here that gives bossMountControl a
        // value.
        this.initialMountPositionLoad()
    }

    /**
     * Builds a PushpakaControl around the boss NPC control with the shared path and polygon
     * containers and registers it on the mount's own holder node. It then sets the mount's state
     * to start at bossMountInitialPositionMarker, unattached to the NPC. Without a BOSS entry
     * nothing happens and bossMountControl keeps its previous value.
     */
    override fun initializeMountControl() {
        val locApp = application as LegendsOfRaavana
        // The mount receives the same pathFindingMapsContainer, including the boss chain. From 111
        // the chain runs 112, 126, 127, 128, 129, 120, 121, 122, 123, 124 and ends at 125, the
        // only entry of the aerial data's one-element marker list.
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.let { npcControl ->
            bossMountControl = PushpakaControl(
                locApp, npcControl,
                locApp.assetManager,
                locApp.rootNode,
                locApp.mountRootNode,
                locApp.bulletAppState,
                pathFindingMapsContainer,
                polygonCheckContainer
            ).apply {
                // Inside apply, this is the new control, so it is added to a node it owns. jME's
                // addControl also calls the control's setSpatial with that node.
                mountNPCAbstract.mountHolderNode.addControl(this)
            }
            // The !! cannot fail here, because bossMountControl was assigned just above in the
            // same call.
            with(bossMountControl!!.mountNPCAbstract.mountGameState) {
                initialMarker = bossMountInitialPositionMarker
                isAttachedToNPC = false
            }
        }
    }

    /**
     * Mount controls are cleaned first; then the base cleanup runs with the same app argument.
     */
    override fun cleanup(app: Application?) {
        cleanAllMountControls()
        super.cleanup(app)
    }

    override fun initialMountPositionLoad() {
        // Both safe calls make this a no-op when no boss mount exists.
        bossMountControl?.mountNPCAbstract?.initialLoadingPosition()
    }

    /**
     * Left empty, so this level sets no NPC weapons here; NPCs are also created with null weapon
     * arguments.
     */
    override fun configureLevelNPCWeapons() {

    }

    /**
     * Empty and without a super call, so restarting runs nothing from this level.
     */
    override fun restartLevel() {

    }

    /**
     * Adds nothing beyond the base implementation.
     */
    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    /**
     * tpf is unused. The cast to LegendsOfRaavana? lets a null application through to the safe
     * call, which then skips the body, while an application of another type still throws
     * ClassCastException. Example: with the boss at 550 health and the mount at marker 12, nothing
     * changes; once the mount reports marker 13, the mission is marked accomplished.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        (application as LegendsOfRaavana?)
            ?.let {
                // Once set, the flag is never reset in this method, so later calls do no work.
                if (!isMissionAccomplished) {
                    // Needs a BOSS entry and a mount on that control; if either is null, the check
                    // does nothing.
                    bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.let { npcControl ->
                        npcControl.mountControl?.let { mControl ->
                            if (npcControl.npcData.npcGameState.currentHealth <= 600f ||
                                mControl.mountNPCAbstract.mountGameState.currentHealth <= 0f){
                                // the boss escapes once his mount reaches the last aerial marker
                                val currentMarker = mControl.mountNPCAbstract.mountGameState.currentMarker
                                // Marker 13 is the last argument of the aerial data, and its
                                // position (-85.46, 187.42, -346.45) is the highest aerial point.
                                // A dead boss also completes the mission, but only once the health
                                // condition above holds.
                                if (currentMarker == 13 || npcControl.npcData.npcGameState.isDead) isMissionAccomplished = true
                            }
                        }
                    }
                }
            }
    }

    /**
     * Maps npcTypeNumber to a control: 0 gives KuberaArmyNPCControl, 1 gives
     * KuberaArmyBowManControl, and any other value, negative ones included, gives KuberaControl.
     * All three receive the same pathFindingMapsContainer and polygonCheckContainer objects.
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
        // The else branch makes the when exhaustive, so an NpcControlAbstract is returned for
        // every input.
        return when (npcTypeNumber) {
            // Type 0 is what initializeNPCPosition passes for every index from 5 upward.
            0 -> KuberaArmyNPCControl(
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
            // Type 1 is what initializeNPCPosition passes for indices 0 to 4.
            1 -> KuberaArmyBowManControl (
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
            else -> {
                // Only this branch also takes the application, through the same unchecked cast as
                // elsewhere, so it throws ClassCastException for any other application type.
                KuberaControl(
                    application as LegendsOfRaavana, pathFindingMapsContainer,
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
    }

    /**
     * Adds nothing to the base update.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
    }

    /**
     * lazy defers building until first read. As a plain initialiser it would run before
     * polygonCheckContainer, which is declared below, and find that field still null. Each group
     * gets one null slot per polygon vertex, which for a closed ring is one per edge: 8 for group
     * 1, 7 for group 2, 6 each for groups 3, 4 and 5, and 10 for group 6.
     */
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        // The !! throws if mapOfAllPolyGons lacks any of the keys 1 to 6 when this is first read.
        mapOf(
            1 to Array(polygonCheckContainer.mapOfAllPolyGons[1]!!.size){null},
            2 to Array(polygonCheckContainer.mapOfAllPolyGons[2]!!.size){null},
            3 to Array(polygonCheckContainer.mapOfAllPolyGons[3]!!.size){null},
            4 to Array(polygonCheckContainer.mapOfAllPolyGons[4]!!.size){null},
            5 to Array(polygonCheckContainer.mapOfAllPolyGons[5]!!.size){null},
            6 to Array(polygonCheckContainer.mapOfAllPolyGons[6]!!.size){null},
        )
    }

    /**
     * The first map holds six polygons as 2D vertex rings. Neighbouring polygons share vertices
     * exactly: (31.808, 268.88) and (-57.846, 299.68) occur in groups 1 and 2, and (-95.819,
     * 62.850) and (-89.120, 164.2) occur in groups 1 and 3. A shared point must therefore be moved
     * in every ring that lists it. The second map's lists together cover markers 1 to 145, each
     * once, and each list includes the keys of that group's next-marker tables.
     */
    override val polygonCheckContainer: PolygonCheckContainer = PolygonCheckContainer(
        mapOf(
            1 to arrayOf(
                Vector2f(-48.207f,41.585f),
                Vector2f(-84.577f,-42.006f),
                Vector2f(-225.25f,29.675f),
                Vector2f(-130.27f,220.53f),
                Vector2f(-57.846f,299.68f),
                Vector2f(31.808f,268.88f),
                Vector2f(-89.120f,164.2f),
                Vector2f(-95.819f,62.850f)
            ),
            2 to arrayOf(
                Vector2f(31.808f,268.88f),
                Vector2f(-57.846f,299.68f),
                Vector2f(93.731f,359.41f),
                Vector2f(309.67f,322.67f),
                Vector2f(339.24f,219.63f),
                Vector2f(308.99f,185.06f),
                Vector2f(192.32f,268.96f),
            ),
            3 to arrayOf(
                Vector2f(116.05f,24.234f),
                Vector2f(95.546f,-29.029f),
                Vector2f(-95.819f,62.850f),
                Vector2f(-89.120f,164.2f),
                Vector2f(6.7147f,140.57f),
                Vector2f(8.5236f,77.581f)
            ),
            4 to arrayOf(
                Vector2f(6.7147f,140.57f),
                Vector2f(-89.120f,164.2f),
                Vector2f(31.808f,268.88f),
                Vector2f(192.32f,268.96f),
                Vector2f(167.64f,213.38f),
                Vector2f(60.922f,212.95f),
            ),
            5 to arrayOf(
                Vector2f(167.64f,213.38f),
                Vector2f(192.32f,268.96f),
                Vector2f(308.99f,185.06f),
                Vector2f(295.09f,-1.0898f),
                Vector2f(250.79f,54.023f),
                Vector2f(255.97f,158.36f),
            ),
            6 to arrayOf(
                Vector2f(212.96f,-170.59f),
                Vector2f(95.546f,-29.029f),
                Vector2f(116.05f,24.234f),
                Vector2f(8.5236f,77.581f),
                Vector2f(6.7147f,140.57f),
                Vector2f(60.922f,212.95f),
                Vector2f(167.64f,213.38f),
                Vector2f(255.97f,158.36f),
                Vector2f(250.79f,54.023f),
                Vector2f(295.09f,-1.0898f)
            ),
        ),
        mapOf(
           1 to (1..18).toList().plus(38..45).plus(arrayOf(76,145)).toTypedArray(),
           2 to (46..59).toList().toTypedArray(),
           3 to  (19..28).toList().plus(65..72).plus(arrayOf(74,144)).plus(87..95).toTypedArray(),
           4 to (29..37).toList().plus(77..86).plus(arrayOf(143,61,62,63)).toTypedArray(),
           5 to (96..101).toList().plus(130..133).plus(arrayOf(141,142,103,104,60)).toTypedArray(),
           6 to (105..129).toList().plus(134..140).plus(arrayOf(64,73,75,102)).toTypedArray()
        ),
    )
    /**
     * Declared as a nullable var, so it can be replaced or cleared after construction;
     * Vector2f.ZERO is passed as the last argument.
     */
    override var mapBoundsForLevel: MapBounds? = MapBounds(
        -785f, 715f, 735f,-670f, Vector2f.ZERO
    )

    /**
     * No backing field, so every read calls Random.nextBoolean() again; initialPlayerPosition,
     * initialPlayerPolyGroup and initialPlayerViewDirection share the one draw kept in
     * initialSpawnChoice. Having no field also means the initialisers above can read it before
     * this line is reached.
     */
    val posRandom get() = Random.nextBoolean()
}
