/*
 * Builds and runs one level: it supplies the terrain, scene and material addresses, the NPC
 * navigation data and the polygon groups that split the map, then adds eight rotating hammer
 * obstacles with physics on top of the inherited level setup. The init block fills
 * pathFindingMapsContainer and polygonCheckContainer once at construction, and the lazy edge cache
 * and the NPC controls made in createNewNPC read them later. attachTerrainAndLevelScene clones the
 * hammer model, places each clone from levelHammerTransforms and registers its bodies and ghost in
 * the Bullet space, keeping each HammerControl in rotatingHammerControlList. cleanup walks that
 * list and the hammer root node to undo those registrations and detach the clones. Each frame,
 * update plays the player's death pose by hand once the player is dead and checks for a fall off
 * the map.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.HammerControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.HammerGhostControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VarunaArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VarunaDevaControl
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

/**
 * Fills the abstract level contract with fixed data for gameLevel 9, sub level 3. Every marker,
 * polygon vertex and hammer transform below is a hard-coded world coordinate, so moving an object
 * in the level scene asset means editing the matching numbers here.
 */
class VarunaLokAppState : LevelAppStateAbstract(), SwargaLokAppStateMethods {

    override val levelHasCollectibles: Boolean
        get() = false
    override var mapBoundsForLevel: MapBounds? = null
    override val gameLevel: Int
        get() = 9
    override val gameSubLevel: Int
        get() = 3
    override val portalPositionForLevelIfAny: Vector3f = Vector3f(534.03f, 456.4f, -1779.3f)
    /**
     * With x = 1200 this point lies beyond every vertex x in polygonCheckContainer, whose largest
     * is 845.7919, so it sits outside all four polygons.
     */
    override val pointOutSidePolyGon = Vector2f(1200f,-1600f)
    /**
     * The spawn height 413.66 is above YHeightThreshold (400), so a fresh spawn does not start
     * below the fall-off height passed to checkIfDeadDueToFallOff.
     */
    override val initialPlayerPosition: Vector3f = Vector3f(617.8f,413.66f, -1285.8f)
    override val initialPlayerPolyGroup: Int
        get() = 1

    override val initialPlayerViewDirection: Vector3f = Vector3f(-0.9f,0.0f, -1.0f)

    override val terrainAssetAddress: String
        get() = "Models/Swarga Lok/VarunaLok/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String
        get() = "Materials/Generated/Swarga Lok/Varuna Lok/Terrain.j3m"
    override val terrainTextureScaleX: Float
        get() = 19f
    override val terrainTextureScaleY: Float
        get() = 19f
    override val levelSceneAssetAddress: String
        get() = "Models/Swarga Lok/VarunaLok/LevelScenes/LevelScene.j3o"
    /**
     * Eight paths relative to the Swarga Lok materials folder. Order matters:
     * geometryMaterialsIndex holds positions in this list, and attachTerrainAndLevelScene takes
     * entry 5 for the hammers.
     */
    override val listOfMaterialNames = arrayOf(
        "EntryIsland/Terrain.j3m",
        "Agni Lok/AgniMarble.j3m",
        "Varuna Lok/BonFire.j3m",
        "Varuna Lok/KamalLeaf.j3m",
        "Varuna Lok/VarunaRock.j3m",
        "Varuna Lok/VarunaRotatingHammer.j3m",
        "Varuna Lok/VarunaThrone.j3m",
        "MultipleIslands/HeavenMarbles.j3m")
    /**
     * Prefixes each relative name, so entry 0 becomes "Materials/Generated/Swarga
     * Lok/EntryIsland/Terrain.j3m" and entry 5 becomes "Materials/Generated/Swarga Lok/Varuna
     * Lok/VarunaRotatingHammer.j3m".
     */
    override val listOfMaterials = this.listOfMaterialNames.map {
        "Materials/Generated/Swarga Lok/$it"
    }.toTypedArray()

    /**
     * Holds 53 scale pairs, the same count as geometryMaterialsIndex. Each spread expands to a run
     * of equal entries; for example, Array(11) { Vector2f(4f, 4f) } contributes eleven copies of
     * (4, 4) at positions 27 to 37.
     */
    override val textureScaleArray = arrayOf(
        Vector2f(6f, 4f), Vector2f(6f, 4f), Vector2f(1f, 1f),
        Vector2f(1f, 1f), *Array<Vector2f>(4) { Vector2f(4f, 4f) },
        Vector2f(4f, 8f), Vector2f(5f, 3.3f),
        Vector2f(9f, 9f), *(Array<Vector2f>(3) { Vector2f(4f, 8f) }),
        Vector2f(5f, 3.3f), Vector2f(9f, 9f),
        *(Array<Vector2f>(3) { Vector2f(4f, 8f) }),
        Vector2f(1f, 1f), Vector2f(1f, 1f),
        Vector2f(4f, 8f), Vector2f(4f, 8f),
        Vector2f(5f, 3.3f), Vector2f(9f, 9f),
        *(Array<Vector2f>(2) { Vector2f(4f, 8f) }),
        *(Array<Vector2f>(11) { Vector2f(4f, 4f) }),
        Vector2f(4f, 8f), Vector2f(4f, 8f), Vector2f(1f, 1f),
        *(Array<Vector2f>(5) { Vector2f(3f, 3f) }),
        Vector2f(4f, 8f), Vector2f(1f, 1f), Vector2f(4f, 8f),
        Vector2f(2.5f, 5f), Vector2f(4f, 4f), Vector2f(4f, 4f),
        Vector2f(4f, 8f)
    )

    override val nodeTextureScaleArray = arrayOf<Vector2f>()
    /**
     * 53 entries, each a position in listOfMaterials from 0 to 7. For example, the first four
     * entries are 7 (HeavenMarbles), the 6 at position 40 picks VarunaThrone, and the 3 at
     * position 47 picks KamalLeaf.
     */
    override val geometryMaterialsIndex = arrayOf(
        *(Array<Int>(4) { 7 }), *(Array<Int>(4) { 4 }),
        1, 0, 4, 1, 1, 1, 0, 4, 1, 1, 1, 2, 2, 1, 1, 0, 4, 1,
        1, *(Array<Int>(11) { 4 }), 1, 1, 6, *(Array<Int>(5) { 4 }),
        1, 3, 1, 1, 4, 4, 1
    )
    override val nodeMaterialsIndex = arrayOf<Int>()

    /**
     * Declared without an initializer; the init block assigns it exactly once, as Kotlin requires
     * for a val before construction ends.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer
    override val polygonCheckContainer: PolygonCheckContainer
    /**
     * Lazy because this property is declared above the init block that assigns
     * polygonCheckContainer, and an eager initializer would run first and read it unassigned. On
     * first access it makes, for each group 1 to 4, one null slot per polygon vertex: 9 slots for
     * group 1 and 5 for each of the others. A missing group key makes the !! throw.
     */
    override val cachedCoefficientForPolyEdges : Map<Int, Array<Array<Float>?>> by lazy {
        mapOf(1 to Array<Array<Float>?>(this.polygonCheckContainer.mapOfAllPolyGons[1]!!.size){null}
            ,2 to Array<Array<Float>?>(this.polygonCheckContainer.mapOfAllPolyGons[2]!!.size){null}
            ,3 to Array<Array<Float>?>(this.polygonCheckContainer.mapOfAllPolyGons[3]!!.size){null}
            ,4 to Array<Array<Float>?>(this.polygonCheckContainer.mapOfAllPolyGons[4]!!.size){null})
    }

    // Rotating hammers placed in the level scene
    val MAX_ROTATING_HAMMER_IN_LEVEL = 8
    /**
     * Parent of every hammer clone. As a field, it lets attachTerrainAndLevelScene test hasChild
     * before attaching, and lets cleanup walk its children and detach it.
     */
    val varunaLokHammerRootNode = Node("VarunaLokLevelHammerRoot")
    /**
     * Loaded or taken from the cache once per attach, then cloned for each hammer.
     */
    val varunaLokHammerAssetAddress = "Models/Swarga Lok/VarunaLok/LevelScenes/LevelRotatingHammer.j3o"
    /**
     * One transform per hammer, built from a position and a yaw-only rotation. filterNotNull turns
     * the array into a List, but any slot left unset would be dropped. attachTerrainAndLevelScene
     * reads indices 0 to 7, so all eight slots must be filled.
     */
    val levelHammerTransforms : List<Transform>
     = arrayOfNulls<Transform>(MAX_ROTATING_HAMMER_IN_LEVEL).also { result ->
        result[0] = Transform( Vector3f(197.10785f, 442.3917f, -1731.0288f) ,

            Quaternion().fromAngles( floatArrayOf(0f, 13f, 0f).map {
                // fromAngles expects radians, so each degree value is scaled: 13° × DEG_TO_RAD ≈
                // 0.2269 rad, and -72.77° ≈ -1.2701 rad.
                it*FastMath.DEG_TO_RAD
            }.toFloatArray())
       )
        result[1]  = Transform(Vector3f(221.10478f, 443.7713f, -1772.2194f),   Quaternion().fromAngles( floatArrayOf(0f, -72.77257f, 0f).map {
            it*FastMath.DEG_TO_RAD
        }.toFloatArray()))
        result[2] = Transform(Vector3f(281.2433f, 444.37592f, -1738.3342f),
            Quaternion().fromAngles( floatArrayOf(0f, -74.18436f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
        result[3]   = Transform(Vector3f(315.52988f, 446.05176f, -1815.228f),
            Quaternion().fromAngles( floatArrayOf(0f, 26.173565f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
        result[4]   = Transform(Vector3f(373.09665f, 448.79257f, -1810.2708f),
            Quaternion().fromAngles( floatArrayOf(0f, -94.1447f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
        result[5]   = Transform(Vector3f(402.74542f, 448.93628f, -1807.856f),
            Quaternion().fromAngles( floatArrayOf(0f, -94.1447f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
        result[6]   = Transform(Vector3f(503.1719f, 447.88092f, -1736.5212f),
            Quaternion().fromAngles( floatArrayOf(0f, -73.99737f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
        result[7]   = Transform(Vector3f(500.82883f, 447.7037f, -1773.3597f),
            Quaternion().fromAngles( floatArrayOf(0f, 0.46404824f, 0f).map {
                it*FastMath.DEG_TO_RAD
            }.toFloatArray()))
    }.filterNotNull()
    /**
     * Runs after every property initializer declared above it, so MAX_ROTATING_HAMMER_IN_LEVEL and
     * levelHammerTransforms are already set. It assigns both containers, and the lazy edge cache
     * reads them only after this block.
     */
    init {
        // run returns its last expression, the finished PathFindingMapsContainer, which becomes
        // the property's only value.
        this.pathFindingMapsContainer = run {
            // 88 markers keyed 1 to 88, as world positions. Their heights range from 432.3581 to
            // 449.0595, all above YHeightThreshold.
            val mapOfAllSources  = mapOf<Int, Vector3f>(
                1 to Vector3f(635.9859f, 433.1658f, -1327.5802f) , 2 to Vector3f(584.1353f, 438.0119f, -1357.4298f)
                , 3 to Vector3f(569.1422f, 442.8721f, -1376.7375f) , 4 to Vector3f(476.7239f, 440.3289f, -1443.5272f)
                , 5 to Vector3f(466.3431f, 440.7676f, -1457.112f) , 6 to Vector3f(466.1006f, 441.1113f, -1489.819f)
                , 7 to Vector3f(473.2455f, 441.1113f, -1500.847f) , 8 to Vector3f(525.59f, 441.1113f, -1531.6014f)
                , 9 to Vector3f(532.1604f, 437.189f, -1589.1895f) , 10 to Vector3f(489.2304f, 437.7932f, -1604.83f)
                , 11 to Vector3f(423.3895f, 436.6142f, -1608.7719f) , 12 to Vector3f(400.4635f, 437.7726f, -1636.1711f)
                , 13 to Vector3f(355.9785f, 437.8311f, -1685.4403f) , 14 to Vector3f(364.4903f, 437.4546f, -1651.4553f)
                , 15 to Vector3f(389.8393f, 437.2826f, -1689.4788f) , 16 to Vector3f(326.1089f, 437.1369f, -1635.3511f)
                , 17 to Vector3f(324.7394f, 437.8798f, -1627.7838f) , 18 to Vector3f(301.8052f, 437.1477f, -1588.8431f)
                , 19 to Vector3f(293.9664f, 436.7176f, -1592.324f) , 20 to Vector3f(290.7319f, 436.7456f, -1624.665f)
                , 21 to Vector3f(325.8157f, 438.1174f, -1574.5446f) , 22 to Vector3f(345.7595f, 438.766f, -1549.0092f)
                , 23 to Vector3f(354.3334f, 438.766f, -1581.8138f) , 24 to Vector3f(328.0539f, 437.0756f, -1513.5175f)
                , 25 to Vector3f(331.4656f, 437.6766f, -1471.984f) , 26 to Vector3f(283.9564f, 435.7041f, -1494.1755f)
                , 27 to Vector3f(288.013f, 443.2795f, -1533.6816f) , 28 to Vector3f(273.9063f, 447.2107f, -1510.9915f)
                , 29 to Vector3f(247.9308f, 447.4508f, -1520.6575f) , 30 to Vector3f(246.8572f, 447.4508f, -1577.2904f)
                , 31 to Vector3f(217.0671f, 447.5024f, -1604.2456f) , 32 to Vector3f(199.9813f, 447.5024f, -1615.7396f)
                , 33 to Vector3f(214.3872f, 447.5715f, -1630.3145f) , 34 to Vector3f(252.3259f, 447.5024f, -1638.4171f)
                , 35 to Vector3f(264.1307f, 447.5024f, -1677.2484f) , 36 to Vector3f(291.1831f, 447.5024f, -1643.8535f)
                , 37 to Vector3f(306.9889f, 447.6341f, -1598.9266f) , 38 to Vector3f(303.8576f, 447.6341f, -1576.7834f)
                , 39 to Vector3f(312.2452f, 447.6341f, -1571.378f) , 40 to Vector3f(326.7836f, 443.347f, -1595.0498f)
                , 41 to Vector3f(211.2591f, 447.1182f, -1637.8649f) , 42 to Vector3f(185.803f, 443.2084f, -1628.8043f)
                , 43 to Vector3f(175.5558f, 440.5706f, -1653.5052f) , 44 to Vector3f(196.6973f, 437.2524f, -1661.8109f)
                , 45 to Vector3f(204.2792f, 434.1871f, -1645.4624f) , 46 to Vector3f(210.2288f, 432.3581f, -1647.9432f)
                , 47 to Vector3f(219.667f, 432.3581f, -1665.7708f) , 48 to Vector3f(231.7628f, 434.0039f, -1637.4595f)
                , 49 to Vector3f(194.9964f, 432.9606f, -1723.2413f) , 50 to Vector3f(190.3367f, 432.9606f, -1739.8093f)
                , 51 to Vector3f(215.8359f, 432.9606f, -1746.2812f) , 52 to Vector3f(211.8449f, 433.9444f, -1765.5889f)
                , 53 to Vector3f(238.3797f, 433.656f, -1773.6788f) , 54 to Vector3f(243.3501f, 433.656f, -1746.3416f)
                , 55 to Vector3f(269.8127f, 434.4335f, -1740.3206f) , 56 to Vector3f(292.5323f, 434.1112f, -1746.479f)
                , 57 to Vector3f(316.7311f, 435.747f, -1803.175f) , 58 to Vector3f(325.979f, 437.9591f, -1776.0122f)
                , 59 to Vector3f(300.0336f, 436.1486f, -1839.5469f) , 60 to Vector3f(320.7229f, 437.369f, -1849.2393f)
                , 61 to Vector3f(371.1495f, 439.3211f, -1853.1042f) , 62 to Vector3f(369.8647f, 438.8851f, -1840.3281f)
                , 63 to Vector3f(337.5052f, 444.6095f, -1837.221f) , 64 to Vector3f(340.3517f, 444.6095f, -1851.2285f)
                , 65 to Vector3f(366.1945f, 448.9519f, -1854.3688f) , 66 to Vector3f(377.8385f, 449.0595f, -1830.612f)
                , 67 to Vector3f(386.5347f, 439.3853f, -1813.2751f) , 68 to Vector3f(418.2199f, 438.5831f, -1810.9531f)
                , 69 to Vector3f(427.5681f, 438.5831f, -1795.043f) , 70 to Vector3f(408.5564f, 438.034f, -1745.6497f)
                , 71 to Vector3f(449.7113f, 437.1851f, -1702.0345f) , 72 to Vector3f(469.6177f, 437.1851f, -1739.6107f)
                , 73 to Vector3f(457.0923f, 437.8834f, -1778.0815f) , 74 to Vector3f(497.6489f, 436.3139f, -1704.9156f)
                , 75 to Vector3f(529.4016f, 438.1491f, -1735.9846f) , 76 to Vector3f(549.6802f, 438.1491f, -1710.4207f)
                , 77 to Vector3f(509.3647f, 448.7539f, -1687.9891f) , 78 to Vector3f(524.7893f, 448.7539f, -1686.5869f)
                , 79 to Vector3f(562.3262f, 448.7539f, -1703.3059f) , 80 to Vector3f(569.057f, 448.7539f, -1731.5233f)
                , 81 to Vector3f(547.2235f, 448.6882f, -1773.6218f) , 82 to Vector3f(519.5023f, 448.6882f, -1804.3632f)
                , 83 to Vector3f(492.7518f, 448.6882f, -1819.3564f) , 84 to Vector3f(511.1105f, 437.3003f, -1659.9255f)
                , 85 to Vector3f(411.1316f, 438.4615f, -1798.7375f) , 86 to Vector3f(400.1211f, 438.4615f, -1792.4954f)
                , 87 to Vector3f(388.6155f, 437.8532f, -1771.0123f) , 88 to Vector3f(349.7072f, 448.8324f, -1774.8826f)

                )

            // Neighbour lists per marker. They are not always mirrored: 67 names only 68 although
            // 66 names 67, and 88 names 58 while 58 does not name 88. Each list therefore states
            // only the moves out of its own marker.
            val mapOfAdjacentPolygons = mapOf<Int, Array<Int>>(
                1 to arrayOf(2) , 2 to arrayOf(1 ,3) , 3 to arrayOf(2, 4) ,
                4 to arrayOf(3, 5) , 5 to arrayOf(4,6) , 6 to arrayOf(5, 7)
                , 7 to arrayOf(8, 6)   , 8 to arrayOf(7, 9) , 9 to arrayOf(10,8)
                , 10 to arrayOf(9, 11) ,11 to arrayOf(12,10) , 12 to arrayOf(13 , 11, 14)
                ,  13 to arrayOf(12, 15,14, 16) , 14 to arrayOf(13, 12,16, 15)
                , 15 to arrayOf(14,13, 16) , 16 to arrayOf(13, 15, 14, 17)
                ,17 to arrayOf(16, 18, 20) ,18 to arrayOf(19,17, 21) ,19 to
                arrayOf(18, 20) , 20 to arrayOf(19,21), 21 to arrayOf(18,24,22)
                ,22 to arrayOf(21,24,23)
                ,23 to arrayOf(22,40), 24 to arrayOf(22,27,25), 25 to arrayOf(26, 24, 22)
                , 26 to arrayOf(25,21) , 27 to arrayOf(24, 28) , 28 to arrayOf(27,29)
                ,29 to arrayOf(30,31,28), 30 to arrayOf(29,31), 31 to arrayOf(30,29,32,33) ,
                32 to arrayOf(33,34,31), 33 to arrayOf(32,34,31,41), 34 to arrayOf(33,35,32) ,
                35 to arrayOf(34,36),36 to arrayOf(35, 37,38), 37 to arrayOf(38,36)
                , 38 to arrayOf(36,37,39), 39 to arrayOf(40,38), 40 to arrayOf(39,23)
                ,41 to arrayOf(33, 42) , 42 to arrayOf(41, 43), 43 to arrayOf(42, 44)
                ,44 to arrayOf(43,45) , 45 to arrayOf(46,44) ,46 to arrayOf(47,45)
                ,47 to arrayOf(46,49,48), 48 to arrayOf(47,49) , 49 to arrayOf(48,50)
                , 50 to arrayOf(49,51) , 51 to arrayOf(50,52), 52 to arrayOf(51,53)
                ,53 to arrayOf(54,52) , 54 to arrayOf(55,53) , 55 to arrayOf(54,56,53)
                , 56 to arrayOf(55,58) ,57 to arrayOf(58,59), 58 to arrayOf(57,56)
                , 59 to arrayOf(57,60) ,60 to arrayOf(59,61),61 to arrayOf(60,62) ,
                62 to arrayOf(63,61), 63 to arrayOf(64,62), 64 to arrayOf(65,63)
                ,65 to arrayOf(66,64), 66 to arrayOf(67,65), 67 to arrayOf(68),
                68 to arrayOf(67, 69, 85), 69 to arrayOf(68,70), 70 to arrayOf(69,71)
                , 71 to arrayOf(70,72,84),72 to arrayOf(71, 73,74), 73 to arrayOf(72)
                , 74 to arrayOf(72, 76), 75 to arrayOf(77, 76), 76 to arrayOf(75,74)
                , 77 to arrayOf(78,75), 78 to arrayOf(77, 79), 79 to arrayOf(80,78)
                , 80 to arrayOf(81,79), 81 to arrayOf(80,82) ,82 to arrayOf(81,83)
                , 83 to arrayOf(82), 84 to arrayOf(71), 85 to arrayOf(86, 68) ,
                86 to arrayOf(85, 87),  87 to arrayOf(86, 88), 88 to arrayOf(58)
            )

            // Keyed by current group, then target group, then marker, giving the next marker to
            // step to toward that target group. For example, from group 4 toward group 3 starting
            // at marker 84, the chain is 84→71→70→69→68, and 68 belongs to group 3 in
            // mapOfAllPolygons.
            val mapOfAdjacentPolygonsMassive = mapOf<Int, Map<Int, Map<Int, Int>>>(
                1 to mapOf(
                    2 to mapOf(
                        1 to 2, 2 to 3, 3 to 4,
                        4 to 5,
                        5 to 6,
                        6 to 7,
                        7 to 8,
                        8 to 9,
                        9 to 10,
                        10 to 11,
                        11 to 12,
                        12 to 14,
                        13 to 14,
                        14 to 16, 15 to 16
                    )
                )
                , 2 to mapOf(
                    1 to mapOf(
                        16 to 14,
                        17 to 16,
                        18 to 17, 19 to 18,
                        20 to 17,
                        21 to 18,
                        22 to 21,
                        23 to 22,
                        24 to 21, 25 to 22
                        , 26 to 21, 27 to 24
                        , 28 to 27, 29 to 28,
                        30 to 29, 31 to 28
                        , 32 to 31, 33 to 31, 34 to 35,
                        35 to 36, 36 to 38,
                        37 to 38, 38 to 39, 39 to 40,
                        40 to 23, 41 to 33, 42 to 41,
                        43 to 42, 44 to 43, 45 to 44,
                        46 to 45, 47 to 46, 48 to 47
                    ),
                    3 to mapOf(
                        16 to 17, 17 to 18,
                        18 to 21, 19 to 18,
                        20 to 21, 21 to 22,
                        22 to 23, 23 to 40, 24 to 27,
                        25 to 24, 26 to 25,
                        27 to 28, 28 to 29,
                        29 to 31, 30 to 31,
                        31 to 33, 32 to 33, 33 to 41, 34 to 33, 35 to 34,
                        36 to 35,
                        37 to 36, 38 to 36, 39 to 38, 40 to 39,
                        41 to 42, 42 to 43, 43 to 44, 44 to 45
                        , 45 to 46, 46 to 47, 47 to 49, 48 to 49
                    )
                )

                , 3 to mapOf(
                    2 to mapOf(
                        49 to 47,
                        50 to 49,
                        51 to 50, 52 to 51,
                        53 to 52, 54 to 53,
                        55 to 53, 56 to 55, 57 to 58,
                        58 to 56, 59 to 57, 60 to 59,
                        61 to 60, 62 to 61,
                        63 to 62, 64 to 63, 65 to 64,
                        66 to 65, 67 to 66, 68 to 85,
                        85 to 86, 86 to 87, 87 to 88,
                        88 to 58
                    ),
                    4 to mapOf(
                        49 to 50,
                        50 to 51,
                        51 to 52,
                        52 to 53,
                        53 to 55,
                        54 to 55,
                        55 to 56, 56 to 58,
                        57 to 59, 58 to 57, 59 to 60, 60 to 61,
                        61 to 62, 62 to 63, 63 to 64,
                        64 to 65, 65 to 66, 66 to 67,
                        67 to 68, 68 to 69, 85 to 68,
                        86 to 85, 87 to 86, 88 to 87
                    )
                ),
                4 to mapOf(
                    3 to mapOf(
                        69 to 68,
                        70 to 69, 71 to 70, 72 to 71,
                        73 to 72, 74 to 72, 75 to 76, 76 to 74, 77 to 75, 78 to 77,
                        79 to 78, 80 to 79, 81 to 82, 82 to 83, 83 to 72, 84 to 71
                    )
                )
            )

            // One entry per polygon group 1 to 4, each holding three groups drawn from that
            // group's neighbours. Group 4 lists only 3, matching the single group 4 → 3 table
            // above.
            val mapOfAdjacentPolygonsForAcceleration = mapOf<Int, Array<Int>>(
                1 to arrayOf(2,2,2),
                2 to arrayOf(1,3, 3),
                3 to arrayOf(2, 2, 4) , 4 to arrayOf(3,3,3)
            )

            // Passed as bossMarkersList. Its one marker, 78, lies in group 4 and is also a key of
            // the boss connectivity map below.
            val mapOfAdjacentPolygonExceptThis =  listOf<Int>(78)

            // Boss movement graph over markers 68 to 86. Of these, 68, 85 and 86 belong to group 3
            // and the rest to group 4, so the boss graph spans the boundary between those two
            // groups.
            val mapOfAdjacentPolysInSequence = mapOf<Int, Array<Int>>(
                83 to arrayOf(82),
                82 to arrayOf(83,81),
                81 to arrayOf(82, 80) ,
                80 to arrayOf(79), 79 to arrayOf(76, 78, 80),
                78 to arrayOf(77, 79),
                77 to arrayOf(75,71), 75 to arrayOf(77,76) ,
                76 to arrayOf(77,74), 74 to arrayOf(72,76)
                , 72 to arrayOf(73, 71 , 74), 73 to arrayOf(72),
                71 to arrayOf(84, 70,72),
                84 to arrayOf(71), 70 to arrayOf(69, 71), 69 to arrayOf(68, 70),
                68 to arrayOf(69, 85), 85 to arrayOf(68, 86), 86 to arrayOf(85)
            )

            val mapOfPolysHavingPreviousAdjacentAndPoppedDestination = emptyMap<Int, Array<Float>>()

            val mapOfPolysInCurrentArea = emptyMap<Int, Int>()

            val mapOfAerialMountPosition = emptyMap<Int, Vector3f>()
            val specialAerialMountNodes = emptyList<Int>()
            val mapOfAerialPathPolygons = emptyMap<Int, Array<Int>>()
            val destinationPathNodeForAerialMounts = emptyList<Int>()

            // All aerial maps are empty, so this level has no aerial mount data. A
            // mountEscapeMarker of -1 lies outside the marker keys 1 to 88.
            val levelSpecificAerialData =
                AerialMountsPathDataContainer(bossAerialMountPathConnectivityMap = mapOfAerialPathPolygons,
                    bossAerialMountLaunchLandingPoints = destinationPathNodeForAerialMounts,
                    bossAerialMountsMarkersMap = mapOfAerialMountPosition,
                    bossMarkerNearMount = specialAerialMountNodes, mountEscapeMarker = -1
                )

            // The local names differ from the container's parameter names, so the named arguments
            // are what tie each map to its role. Swapping two of them would still compile whenever
            // the types match.
            PathFindingMapsContainer(
                markersMap = mapOfAllSources,
                pathConnectivityMap = mapOfAdjacentPolygons,
                pathGraphForDifferentGroupsMap = mapOfAdjacentPolygonsMassive,
                groupConnectivityPathGraph = mapOfAdjacentPolygonsForAcceleration,
                bossMarkersList = mapOfAdjacentPolygonExceptThis,
                bossPathConnectivityMap = mapOfAdjacentPolysInSequence,
                bossPathConnectivityWeightMap = mapOfPolysHavingPreviousAdjacentAndPoppedDestination,
                bossShortestPathGraphToMount = mapOfPolysInCurrentArea,
                bossAerialMountsPathMapsContainer = levelSpecificAerialData
            )
        }

        // Built after the path-finding container. Its polygon groups use the same group numbers 1
        // to 4 as the path tables above.
        this.polygonCheckContainer = run {
            // Four polygons in the horizontal plane. The second coordinate spans -1126 to -2110,
            // matching the world Z range of the markers. Neighbouring polygons share exact
            // vertices: (285.215, -1704.2437) appears in groups 1, 2 and 3, and (385.2579,
            // -1736.968) in groups 1, 3 and 4.
            val mapOfAllSourcePoints = mapOf<Int, Array<Vector2f> >(
                1 to arrayOf(
                    Vector2f(379.1394f, -1212.3916f),
                    Vector2f(374.9732f, -1531.2722f),
                    Vector2f(396.4777f, -1583.6311f),
                    Vector2f(285.215f, -1704.2437f),
                    Vector2f(385.2579f, -1736.968f),
                    Vector2f(460.9913f, -1649.0798f),
                    Vector2f(563.8392f, -1645.3398f),
                    Vector2f(845.7919f, -1836.8612f),
                    Vector2f(728.119f, -1126.7623f)
                ),
                2 to arrayOf(
                    Vector2f(285.215f, -1704.2437f),
                    Vector2f(396.4777f, -1583.6311f),
                    Vector2f(374.9732f, -1531.2722f),
                    Vector2f(379.1394f, -1212.3916f),
                    Vector2f(-100.9244f, -1602.458f)
                ),
                3 to arrayOf(
                    Vector2f(-100.9244f, -1602.458f),
                    Vector2f(285.215f, -1704.2437f),
                    Vector2f(385.2579f, -1736.968f),
                    Vector2f(552.0042f, -2020.1967f),
                    Vector2f(87.6817f, -2109.659f)
                ),
                4 to arrayOf(
                    Vector2f(552.0042f, -2020.1967f),
                    Vector2f(385.2579f, -1736.968f),
                    Vector2f(460.9913f, -1649.0798f),
                    Vector2f(563.8392f, -1645.3398f),
                    Vector2f(845.7919f, -1836.8612f)
                )
            )

            // Markers belonging to each group; every marker from 1 to 88 appears exactly once.
            // Group 3 holds 49 to 68 plus 85 to 88, and group 4 holds 69 to 84.
            // initializeNPCPosition draws spawn markers from this map for the current group.
            val mapOfAllPolygons = mapOf<Int, Array<Int> >(
                1 to arrayOf(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15),
                2 to arrayOf(16,17,18,19,20,21,22,
                    23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,
                    44,45,46,47,48),
                3 to arrayOf(49,50,51,52, 53, 54, 55, 56, 57, 58, 59 , 60,61,62,63,64,65,66,67,68,
                    85, 86, 87, 88
                ),
                4 to arrayOf(
                    69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84
                )
            )

            PolygonCheckContainer(mapOfAllPolyGons = mapOfAllSourcePoints,
                mapOfPolygonsToNpcIndices = mapOfAllPolygons)
        }
    }

    /**
     * Runs the inherited terrain and scene attach first, then builds the hammers. The hasChild
     * guard stops the root node from being attached twice when this method runs again.
     */
    override fun attachTerrainAndLevelScene() {
        super.attachTerrainAndLevelScene()
        if(!(application as LegendsOfRaavana).rootNode.hasChild(varunaLokHammerRootNode)) {
            (application as LegendsOfRaavana).rootNode.attachChild(varunaLokHammerRootNode)
        }
        // getFromCache returns null when the model is not cached yet, and the elvis operator then
        // falls back to a full loadModel.
        val model = (application.assetManager.getFromCache(ModelKey(varunaLokHammerAssetAddress))
                as Node?) ?: (application.assetManager.loadModel(varunaLokHammerAssetAddress) as Node)
        // Cleared before refilling, so the list only holds the controls created in this pass.
        this.rotatingHammerControlList.clear()
        // The range 0..<8 has count 8, so one clone is made per entry of levelHammerTransforms.
        repeat((0..<this.MAX_ROTATING_HAMMER_IN_LEVEL).count()) { index->
            val hammerNode  = model.clone() as Node
            // Every clone gets listOfMaterials[5], the VarunaRotatingHammer material path.
            setMaterialForRotatingHammer(hammerNode, listOfMaterials[5])
            hammerNode.localTranslation = this.levelHammerTransforms[index].translation
            hammerNode.localRotation = this.levelHammerTransforms[index].rotation
            this.varunaLokHammerRootNode.attachChild(hammerNode)

            // Physics is added after the clone is placed, so the bodies and controls are created
            // on a node that already has its final transform.
            this.createPhysicsForRotatingHammer(hammerNode)
        }
    }

    /**
     * Loads the material once, from the cache or from disk, and assigns that same Material
     * instance to every Geometry under hammerNode.
     */
    private fun setMaterialForRotatingHammer(hammerNode : Node, materialAddress : String) {
        val material = (application as LegendsOfRaavana).assetManager.getFromCache(MaterialKey(materialAddress)) as Material?
            ?:(application as LegendsOfRaavana).assetManager.loadMaterial(materialAddress)

        hammerNode.depthFirstTraversal { child->
            if (child is Geometry) {
                // Adds tangent data to each mesh before the material is set, as normal-mapped
                // lighting materials need tangents on the mesh.
                TangentBinormalGenerator.generate(child.mesh)
                child.material = material

            }
        }
    }

    /**
     * Runs the inherited per-frame update, then handles the player's health or death pose, and
     * always ends with the fall-off check.
     */
    override fun update(tpf: Float) {
        super.update(tpf)

        val player = (this.application as LegendsOfRaavana)

        // While the player is alive, the only step here is the health check that may mark the
        // player dead.
        if(player.playerCharacterControl.npcData.npcGameState.isDead == false) {
            player.playerCharacterControl.npcData.checkIfPlayerDeadFromHealth(player)


        }else {
            // Once the player is dead, the death clip is advanced by hand, one tpf per frame, on
            // both animation layers.
            val playerAnimControl = player.playerCharacterControl.npcData.animControl
            var timeElapsed   = playerAnimControl.getTime(LegendsOfRaavana.upperBodyLayerName)
            // True only on the first dead frame, or whenever another action has replaced the death
            // clip. Each such frame restarts the clip from time 0.
            if(!(playerAnimControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName) == playerAnimControl.action("DeadThrowLRVFX"))) {
                playerAnimControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.upperBodyLayerName)
                playerAnimControl.setCurrentAction("DeadThrowLRVFX", LegendsOfRaavana.lowerBodyLayerName)
                // Speed 0 stops the animation system from advancing the clip on its own, so the
                // setTime calls below are the only thing that moves it.
                playerAnimControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).setSpeed(0.0)
                playerAnimControl.getCurrentAction(LegendsOfRaavana.lowerBodyLayerName).setSpeed(0.0)
                // Zeroes the walk direction so the dead body does not keep sliding, and hides the
                // on-hit aura GUI node.
                player.playerCharacterControl.npcData.walkControl.walkDirection = Vector3f(0f, 0f,0f)
                player.playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always
                timeElapsed = 0.0
            }
            val newTimeElapsed = timeElapsed + tpf
            // Time advances only while it stays within the clip length. For a 2.0 s clip at tpf
            // 0.016, the time stops changing after about 125 frames, so the last pose holds.
            if( newTimeElapsed <= playerAnimControl.getCurrentAction(LegendsOfRaavana.upperBodyLayerName).getLength() ) {
                playerAnimControl.setTime(LegendsOfRaavana.upperBodyLayerName, newTimeElapsed)
                playerAnimControl.setTime(LegendsOfRaavana.lowerBodyLayerName, newTimeElapsed)
            }
        }

        // Runs every frame, dead or alive, with the height threshold 400 and velocity limit 20
        // from the companion object.
        this.checkIfDeadDueToFallOff(this.initializationDone, this@VarunaLokAppState.application as LegendsOfRaavana,
            YHeightThreshold, fallVelocityLimit )

    }

    /**
     * Filled in attachTerrainAndLevelScene and read by restartLevel and cleanup to reach each
     * hammer's sound, bodies and ghost.
     */
    val rotatingHammerControlList : MutableList<HammerControl> = mutableListOf<HammerControl>()

    /**
     * Runs on the Default dispatcher. SupervisorJob keeps one failing child from cancelling the
     * others, and the empty handler discards any uncaught exception.
     */
    val rotatingHammerScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })

    /**
     * Expects the clone to have a Node as child 0, whose child 0 is the handle Geometry and whose
     * child 1 is the head Node. A different hierarchy makes these casts throw.
     */
    private fun createPhysicsForRotatingHammer(model : Node) {
        // Static body on the handle geometry; the hammer head gets a kinematic body and a ghost for hits
        val emptyRigidBodyControl = RigidBodyControl(0f)
        (((model.getChild(0) as Node).getChild(0) as Geometry)).addControl(emptyRigidBodyControl)
        // A mass of 0 makes this a static Bullet body, so the handle never moves from physics
        // forces.
        bulletAppState.physicsSpace.add(emptyRigidBodyControl)

        // The head node carries the HammerControl and the moving body.
        val hammerHeadNode = (model.getChild(0) as Node).getChild(1) as Node

        val compoundHammerCollisionShape = CompoundCollisionShape()
        // apply returns the same compound shape, so both names refer to one object. The box takes
        // half extents, making it 5.74 × 5.45 × 12.1 units, and it is offset 14.36 units down the
        // local Y axis from the head node's origin.
        val rotatingHammerMainCollisionShape = compoundHammerCollisionShape.apply{
            this.addChildShape(BoxCollisionShape(Vector3f(2.87f, 2.725f, 6.05f)) , Vector3f(
                0f,-14.36f,0f
            ))
        }
        // The rigid body and the ghost below share this one collision shape.
        val rotatingHammerRigidBodyControl = RigidBodyControl(rotatingHammerMainCollisionShape, 2000f)
        val hammerGhostControl = HammerGhostControl(rotatingHammerMainCollisionShape, (application as LegendsOfRaavana).playerCharacterControl.npcData,
            application as LegendsOfRaavana)

        val hammerControl  = HammerControl( application.assetManager,  hammerHeadNode, rotatingHammerRigidBodyControl, hammerGhostControl)
        hammerHeadNode.addControl(hammerControl)
        // A kinematic body is moved by its spatial rather than by forces, so the mass given above
        // does not drive its motion.
        rotatingHammerRigidBodyControl.isKinematic = true

        this.rotatingHammerControlList.add(hammerControl)
        bulletAppState.physicsSpace.add(rotatingHammerRigidBodyControl)

        // The ghost is added to the space and registered as both collision and tick listener.
        // cleanup undoes each of these three registrations separately.
        bulletAppState.physicsSpace.add(hammerGhostControl)
        bulletAppState.physicsSpace.addCollisionListener(hammerGhostControl)
        bulletAppState.physicsSpace.addTickListener(hammerGhostControl)

    }


    /**
     * Only the inherited removal runs here; hammer bodies and clones are released in cleanup.
     */
    override fun removeTerrainAndLevelScene() {
        super.removeTerrainAndLevelScene()
    }

    override fun createNewNPC(
        assetManager: AssetManager,
        rootNode: Node,
        bulletAppState: BulletAppState,
        renderManager: RenderManager?,
        currWeaponType: WeaponType?,
        currWeaponNode: Node?,
        currWeaponBone: String?,
        materialMap: Map<VFXType, Material>,
        npcTypeNumber : Int,
    ) : NpcControlAbstract {
        // Type 0 makes a VarunaArmyControl, and any other number makes a VarunaDevaControl. Only
        // the army control receives renderManager and the asset manager.
        val enemyControl =
            if(npcTypeNumber == 0) {
                VarunaArmyControl(this.pathFindingMapsContainer, this. polygonCheckContainer, assetManager, rootNode, bulletAppState,
                    renderManager, currWeaponType, currWeaponNode,
                    currWeaponBone, materialMap)
            } else {
                VarunaDevaControl(this.pathFindingMapsContainer, this.polygonCheckContainer, this.application as LegendsOfRaavana,
                    bulletAppState = bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap)
            }

        return enemyControl
    }

    /**
     * The inherited light setup runs first, then these values override the ambient and sun
     * settings.
     */
    override fun configureLevelLights() {
        with((application as LegendsOfRaavana)) {
            super.configureLevelLights()
            // Ambient light at 78% of white.
            this.al.color = ColorRGBA.White.mult(0.78f)
            // A white with the blue channel highest (208, 208, 240), then scaled by 3.
            this.sun.setColor(ColorRGBA.fromRGBA255(208,208, 240 ,1).mult(3.0f) )
            // normalizeLocal turns (-0.5, -0.5, -0.5) into about (-0.577, -0.577, -0.577), so the
            // sun shines down at equal slopes along all three axes.
            this.sun.direction = Vector3f(-0.5f,-0.5f,-0.5f).normalizeLocal()
        }
    }

    /**
     * Left empty, so NPC weapons get no level-specific setup here; initializeNPCPosition passes
     * null weapon arguments anyway.
     */
    override fun configureLevelNPCWeapons() {

    }

    override fun initializeNPCPosition() {
        with((application as LegendsOfRaavana)) {
            // Creates MAX_NPC_FOR_LEVEL NPCs, all with type 0, so every one is a
            // VarunaArmyControl.
            repeat(MAX_NPC_FOR_LEVEL) {
                this@VarunaLokAppState.createAndAttachNewNPC(this.assetManager, this.rootNode, this@VarunaLokAppState.bulletAppState, this.renderManager, null,
                    null,null,this.materialForEachVFXType,0)
            }
            // Assigns the created NPCs to random markers picked from the current polygon group's
            // marker list in mapOfPolygonsToNpcIndices.
            configureNPCControlHelper(fetchListOfRandomMarkerForCurrentGroup(
                polygonCheckContainer.mapOfPolygonsToNpcIndices , MAX_NPC_FOR_LEVEL, polygonCheckContainer.currentPolyGroup.get()))

            this@VarunaLokAppState.initializeBossAndGuardPosition(1,0,4)
        }
    }

    /**
     * Only stops each hammer's swing sound and does not call the inherited restartLevel.
     */
    override fun restartLevel() {
        this.rotatingHammerControlList.forEach {
            it.hammerSwingSoundNode.stop()
        }
    }

    companion object {
        const val RotatingHammerMass = 6000f
        /**
         * Passed to checkIfDeadDueToFallOff together with fallVelocityLimit. Both the spawn point
         * and every marker sit above this height.
         */
        const val YHeightThreshold = 400f
        const val fallVelocityLimit = 20f
    }

    /**
     * Runs the portal transition each call with the boss control taken from
     * bossAndGuardsControlMap. A missing boss entry passes null.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf : Float) {

        (application as LegendsOfRaavana?)?.let {
            this.portalLevelTransitionManagement(it,
                this,  tpf, this.bossAndGuardsControlMap[BossAndGuardEnum.BOSS] as NpcControlAbstract?)
        }
    }

    override fun hasLevelMissionTaskFailed() {

        super.hasLevelMissionTaskFailed()
    }


    private fun checkHammerCollision(hammerControl: HammerControl) {
    }

    /**
     * Runs the inherited cleanup first, then releases everything createPhysicsForRotatingHammer
     * registered for each hammer.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)

        // For each HammerControl, removes it from its head node and removes its ghost, its
        // kinematic body and the ghost's two listener registrations from the physics space.
        this.rotatingHammerControlList.forEach{
            it.rotatingHammerRootNode.removeControl(it)
            bulletAppState.physicsSpace.remove(it.hammerGhostControl)
            bulletAppState.physicsSpace.remove(it.rotatingHammerRigidBodyControl)
            bulletAppState.physicsSpace.removeCollisionListener(it.hammerGhostControl)
            bulletAppState.physicsSpace.removeTickListener(it.hammerGhostControl)
        }
        // Static handle bodies added in createPhysicsForRotatingHammer are removed as well.
        this.varunaLokHammerRootNode.children.forEach { hammerNode ->
            ((hammerNode as Node).getChild(0) as Node).getChild(0)
                .getControl(RigidBodyControl::class.java)?.let {
                    bulletAppState.physicsSpace.remove(it)
                }
        }
        // Detaches the clones and then the root itself. The next attachTerrainAndLevelScene
        // re-attaches the root through its hasChild check.
        this.varunaLokHammerRootNode.detachAllChildren()
        (app as LegendsOfRaavana?)?.rootNode?.detachChild(this.varunaLokHammerRootNode)
    }

}
