/*
 * Sets up game level 9, sub-level 1. It hands the base level state its terrain and scene asset
 * paths, the material and texture-scale tables, the pathfinding graph and the region polygons, and
 * adds five cannon guns of its own. attachTerrainAndLevelScene loads one gun model and clones it
 * per gun. Each clone gets a material, a kinematic rigid body, a spark emitter and an
 * AgniGunControl, which is stored in agniGunControlList. removeTerrainAndLevelScene undoes all of
 * this and empties the list. NPCs are spawned through createNewNPC, and every frame update checks
 * whether the player died from falling off.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.asset.TextureKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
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
import com.jme3.texture.Texture
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.SwargaLokAppStateMethods
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.AgniArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.AgniDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons.AgniGunControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.AgniArmyNPC
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YamaDevaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import kotlin.random.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AgniLokAppState : LevelAppStateAbstract(), SwargaLokAppStateMethods {

    override val gameLevel: Int = 9
    override val gameSubLevel: Int = 1

    /**
     * This point lies beside pathfinding node 46 at (-399.1, 258.8, -404.4), the only node in the
     * single-entry list given to the pathfinding container.
     */
    override val portalPositionForLevelIfAny = Vector3f(-399.02f, 259.06f, -400.3f)

    override val levelHasCollectibles: Boolean = false
    /**
     * At x = 550 this point lies to the right of every polygon vertex below, whose largest x is
     * about 306.5, so it sits outside all four regions.
     */
    override val pointOutSidePolyGon = Vector2f(550f, 180f)

    /**
     * This start point is close to pathfinding node 1 at (-27.3, 236.0, -299.4), and node 1
     * belongs to group 1, matching initialPlayerPolyGroup.
     */
    override val initialPlayerPosition = Vector3f(-16.58f, 216.6f, -258.81f)
    override val initialPlayerPolyGroup: Int = 1
    override val initialPlayerViewDirection: Vector3f = Vector3f(-1.0f, 0f, -0.2f)

    override val terrainAssetAddress: String =
        "Models/Swarga Lok/AgniLok/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String =
        "Materials/Generated/Swarga Lok/Agni Lok/Terrain.j3m"
    override val terrainTextureScaleX: Float = 18f
    override val terrainTextureScaleY: Float = 18f

    override val levelSceneAssetAddress: String =
        "Models/Swarga Lok/AgniLok/LevelScenes/LevelScene.j3o"

    /**
     * There are six entries. attachTerrainAndLevelScene uses index 0 (AgniCanon) for the guns
     * through listOfMaterials[0].
     */
    override val listOfMaterialNames = arrayOf(
        "Agni Lok/AgniCanon.j3m",
        "Agni Lok/AgniMarble.j3m",
        "MultipleIslands/HeavenStoneSlab.j3m",
        "MultipleIslands/HeavenMarbles.j3m",
        "Agni Lok/AgniRoofBench.j3m",
        "Agni Lok/AgniThrone.j3m"
    )

    /**
     * Each name gets the shared directory as a prefix. For example, "Agni Lok/AgniMarble.j3m"
     * becomes "Materials/Generated/Swarga Lok/Agni Lok/AgniMarble.j3m".
     */
    override val listOfMaterials = listOfMaterialNames.map {
        "Materials/Generated/Swarga Lok/$it"
    }.toTypedArray()

    /**
     * The pieces add up to 5 + 5 + 1 + 7 + 4 + 8 = 30 scales, the same length as
     * geometryMaterialsIndex, so entry i of each array lines up.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(6f,4f),Vector2f(6f,4f),Vector2f(1f,1f),
        Vector2f(1f,1f),Vector2f(2.5f,5f)
    ) + Array(5) { Vector2f(1f,1f) } + arrayOf(Vector2f(2.5f,5f)) +
            Array(7) { Vector2f(1f,1f) } + arrayOf(Vector2f(8f,15f), Vector2f(2.5f,5f),
        Vector2f(1f,1f), Vector2f(1f,1f)) + arrayOf(
        Vector2f(1f,1f),Vector2f(1f,1f),Vector2f(2.5f,5f),Vector2f(2.5f,5f),
        Vector2f(10f,10f),Vector2f(2.5f,5f),Vector2f(10f,10f),
        Vector2f(8f,15f))

    /**
     * There are 4 + 1 + 5 + 1 + 7 + 4 + 8 = 30 entries. Their values run from 1 to 5, so they stay
     * inside the six-entry material list's index range, and 0 never appears.
     */
    override val geometryMaterialsIndex: Array<Int> = Array(4) { 3 } + arrayOf(1) + Array(5) { 4 } +
            arrayOf(1) + Array(7) { 4 } + arrayOf(1,1,5,3) + arrayOf(4,4,1,1,2,1,2,1)

    /**
     * This holds six scales, one for each entry of nodeMaterialsIndex, which uses only the values
     * 2 and 3.
     */
    override val nodeTextureScaleArray : Array<Vector2f> = arrayOf(
        Vector2f(10f,10f),Vector2f(5f,2.5f),
        Vector2f(5f,2.5f),Vector2f(10f,10f),Vector2f(5f,2.5f),Vector2f(5f,2.5f)
    )

    override val nodeMaterialsIndex = arrayOf(2,3,3,2,3,3)

    /**
     * This is the loop bound in attachTerrainAndLevelScene. Each index also reads
     * levelGunsTransforms[it], so it must not exceed that list's five entries.
     */
    val MAX_AGNI_GUNS_IN_LEVEL = 5
    /**
     * The gun models are attached here, and the emitter holder nodes go under
     * agniLokGunEmitterRootNode. Both roots are hung on rootNode during attach and detached during
     * remove.
     */
    val agniLokGunRootNode = Node("AgniLokLevelGunsRoot")
    val agniLokGunEmitterRootNode = Node("AgniLokGunEmitterRootNode")
    val agniLokGunAssetAddress = "Models/Swarga Lok/AgniLok/LevelScenes/LevelCanonGun.j3o"
    /**
     * Runs on the Default pool. SupervisorJob keeps one failing child from cancelling the others,
     * and the empty handler swallows any thrown exception. The only use shown is the delayed gun
     * rotation.
     */
    val agniScope = CoroutineScope(Dispatchers.Default + SupervisorJob() +
            CoroutineExceptionHandler { _, _ ->  })

    /**
     * The five transforms share a height of y = 252.22035 and turn only about the Y axis. The
     * degrees are converted to radians before fromAngles. For example, 12.887° × 0.01745 gives
     * about 0.2249 rad.
     */
    val levelGunsTransforms = listOf(
        Transform(
            Vector3f(-257.02637f,252.22035f,-515.3235f),
            Quaternion().fromAngles(listOf(0.00000000f,12.88738384f,0.00000000F).map {
                it * FastMath.DEG_TO_RAD
            }.toFloatArray())
        ),
        Transform(
            Vector3f(-211.03214f,252.22035f,-539.33704f),
            Quaternion().fromAngles(listOf(0.00000000f,54.73007349f,0.00000000F).map {
                it * FastMath.DEG_TO_RAD
            }.toFloatArray())
        ),
        Transform(
            Vector3f(-274.33646f,252.22035f,-556.1694f),
            Quaternion().fromAngles(listOf(0.00000000f,105.2729819f,0.00000000F).map {
                it * FastMath.DEG_TO_RAD
            }.toFloatArray())
        ),
        Transform(
            Vector3f(-266.65213f,252.22035f,-592.0296f),
            Quaternion().fromAngles(listOf(0.00000000f,57.13129415f,0.00000000F).map {
                it * FastMath.DEG_TO_RAD
            }.toFloatArray())
        ),
        Transform(
            Vector3f(-298.12134f,252.22035f,-499.4516f),
            Quaternion().fromAngles(listOf(0.00000000f,-147.8438733f,0.00000000F).map {
                it * FastMath.DEG_TO_RAD
            }.toFloatArray())
        ),
    )

    /**
     * createPhysicsForGun adds to this list. It is cleared in attachTerrainAndLevelScene and
     * removeTerrainAndLevelScene, and read by restartLevel.
     */
    val agniGunControlList = mutableListOf<AgniGunControl>()

    /**
     * The first argument maps 53 node ids to 3D positions, and the second lists each node's
     * neighbours. The third gives, per current group and target group, the next node to step to.
     * Tracing group 1 toward group 2 gives 1→2→3→4→5→13→14, and 14 is in group 2. Each array in
     * the fourth map names only groups that have a sub-map in the third. The adjacency rooted at
     * node 46 points only at nodes that are themselves keys. The boss mount and aerial data are
     * empty, with -1 as the last value.
     */
    override val pathFindingMapsContainer = PathFindingMapsContainer(
        mapOf(
            1 to Vector3f(-27.2578f,236.0098f,-299.4336f),
            2 to Vector3f(-84.8885f,240.5892f,-295.0985f),
            3 to Vector3f(-105.9823f,245.6152f,-301.3327f),
            4 to Vector3f(-195.7339f,243.6289f,-339.724f),
            5 to Vector3f(-209.9696f,243.2076f,-347.7867f),
            6 to Vector3f(-242.4718f,243.2076f,-332.2034f),
            7 to Vector3f(-259.3908f,243.2076f,-304.5987f),
            8 to Vector3f(-285.5863f,241.9134f,-301.8074f),
            9 to Vector3f(-312.6406f,240.0468f,-329.7206f),
            10 to Vector3f(-370.6141f,237.7850f,-313.6168f),
            11 to Vector3f(-394.9822f,238.7627f,-301.6411f),
            12 to Vector3f(-259.2198f,241.5917f,-381.4165f),
            13 to Vector3f(-198.6696f,240.9438f,-399.9680f),
            14 to Vector3f(-191.9705f,239.9989f,-446.3469f),
            15 to Vector3f(-204.5958f,237.6405f,-489.1185f),
            16 to Vector3f(-268.8563f,237.6603f,-490.6129f),
            17 to Vector3f(-181.3382f,241.0689f,-527.4260f),
            18 to Vector3f(-185.1923f,242.2451f,-563.2354f),
            19 to Vector3f(-218.1798f,243.6811f,-578.9189f),
            20 to Vector3f(-258.1007f,240.1969f,-538.4032f),
            21 to Vector3f(-308.1298f,240.0511f,-521.4406f),
            22 to Vector3f(-386.7118f,239.7145f,-334.1697f),
            23 to Vector3f(-417.0195f,243.8697f,-348.3940f),
            24 to Vector3f(-327.4561f,239.1858f,-358.9221f),
            25 to Vector3f(-385.4278f,245.3306f,-564.7274f),
            26 to Vector3f(-460.2275f,240.7761f,-551.8156f),
            27 to Vector3f(-470.1045f,237.7619f,-515.3137f),
            28 to Vector3f(-496.4471f,239.9385f,-535.5677f),
            29 to Vector3f(-512.0349f,243.9855f,-502.2119f),
            30 to Vector3f(-497.0706f,243.9511f,-483.4672f),
            31 to Vector3f(-510.2489f,240.4854f,-466.8500f),
            32 to Vector3f(-530.5208f,236.0868f,-484.2462f),
            33 to Vector3f(-503.1311f,238.3980f,-397.4527f),
            34 to Vector3f(-481.0153f,242.2661f,-379.8459f),
            35 to Vector3f(-465.7316f,242.2661f,-385.1890f),
            36 to Vector3f(-455.5425f,244.8742f,-351.3909f),
            37 to Vector3f(-429.3789f,251.6502f,-379.7897f),
            38 to Vector3f(-426.9126f,249.8775f,-391.1808f),
            39 to Vector3f(-466.6352f,249.8775f,-424.9987f),
            40 to Vector3f(-475.4028f,249.8775f,-461.8585f),
            41 to Vector3f(-439.0799f,249.8775f,-503.0126f),
            42 to Vector3f(-427.4494f,249.8775f,-504.2651f),
            43 to Vector3f(-425.4811f,249.8775f,-487.8034f),
            44 to Vector3f(-421.7236f,253.5618f,-445.2179f),
            45 to Vector3f(-392.5578f,256.0838f,-434.1242f),
            46 to Vector3f(-399.1490f,258.7793f,-404.4430f),
            47 to Vector3f(-394.4400f,245.9537f,-493.2240f),
            48 to Vector3f(-379.6098f,245.9537f,-451.4135f),
            49 to Vector3f(-359.8359f,246.4817f,-514.8574f),
            50 to Vector3f(-364.1360f,249.5338f,-378.4256f),
            51 to Vector3f(-320.4319f,249.5823f,-386.4838f),
            52 to Vector3f(-296.4254f,249.5823f,-415.5600f),
            53 to Vector3f(-307.8660f,249.5823f,-459.4650f),
        ),

        mapOf(
            1 to arrayOf(2), 2 to arrayOf(1, 3), 3 to arrayOf(2, 4),
            4 to arrayOf(3, 5), 5 to arrayOf(4, 6, 13, 7), 6 to arrayOf(5, 7, 12, 9),
            7 to arrayOf(8, 6, 5), 8 to arrayOf(7, 9), 9 to arrayOf(10, 24, 6, 8, 12),
            10 to arrayOf(9, 11), 11 to arrayOf(10, 22, 9), 12 to arrayOf(13, 6, 9, 24),
            13 to arrayOf(12, 5, 14), 14 to arrayOf(13, 5, 15),
            15 to arrayOf(14, 16, 17, 18), 16 to arrayOf(15, 17),
            17 to arrayOf(16, 18, 15), 18 to arrayOf(19, 17, 15),
            19 to arrayOf(18, 20), 20 to arrayOf(19, 21), 21 to arrayOf(20, 25),
            22 to arrayOf(11, 23), 23 to arrayOf(22), 24 to arrayOf(12, 9, 8),
            25 to arrayOf(26, 21, 27), 26 to arrayOf(27, 25), 27 to arrayOf(26, 25, 28),
            28 to arrayOf(27, 29), 29 to arrayOf(30, 28), 30 to arrayOf(29, 31),
            31 to arrayOf(30, 32), 32 to arrayOf(31, 33), 33 to arrayOf(32, 34),
            34 to arrayOf(33, 35, 36), 35 to arrayOf(34), 36 to arrayOf(34, 37),
            37 to arrayOf(38, 36), 38 to arrayOf(37, 39, 50), 39 to arrayOf(40, 38),
            40 to arrayOf(39, 41), 41 to arrayOf(40, 42),
            42 to arrayOf(41, 43, 49), 43 to arrayOf(42, 44), 44 to arrayOf(43, 45),
            45 to arrayOf(46, 44), 46 to arrayOf(45),
            47 to arrayOf(43, 48), 48 to arrayOf(47, 49), 49 to arrayOf(48, 25, 21),
            50 to arrayOf(38, 51), 51 to arrayOf(50, 52), 52 to arrayOf(51, 53),
            53 to arrayOf(52, 49)
        ),

        mapOf(
            1 to mapOf(
                2 to mapOf(1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 13, 6 to 12, 7 to 5, 8 to 9,
                    9 to 12, 10 to 9, 11 to 9, 12 to 13, 13 to 14, 22 to 9, 23 to 9,
                    24 to 12)
            ),

            2 to mapOf(
                1 to mapOf(14 to 13, 15 to 14, 16 to 15, 17 to 15, 18 to 15, 19 to 18,
                    20 to 19, 21 to 20),

                3 to mapOf(14 to 15, 15 to 18, 16 to 17, 17 to 18, 18 to 19, 19 to 20,
                    20 to 21, 21 to 25)
            ),

            3 to mapOf(
                2 to mapOf(25 to 21, 26 to 25, 27 to 25, 28 to 25, 29 to 26, 30 to 29,
                    31 to 30, 32 to 31, 33 to 32, 34 to 33, 35 to 34, 36 to 34, 37 to 36),

                4 to mapOf(25 to 27, 26 to 27, 27 to 28, 28 to 29, 29 to 30, 30 to 31,
                    31 to 32, 32 to 33, 33 to 34, 34 to 36, 35 to 34, 36 to 37, 37 to 38)
            ),

            4 to mapOf(
                2 to mapOf(38 to 39, 39 to 40, 40 to 41, 41 to 42, 42 to 49, 43 to 47,
                    44 to 43, 45 to 44, 46 to 45, 47 to 49, 48 to 49, 49 to 21,
                    50 to 51, 51 to 52, 52 to 53, 53 to 49),

                3 to mapOf(38 to 37, 39 to 38, 40 to 39, 41 to 40, 42 to 41, 43 to 42,
                    44 to 43, 45 to 44, 46 to 45, 47 to 49, 48 to 49, 49 to 25,
                    50 to 38, 51 to 50, 52 to 53, 53 to 49)
            )
        ),

        mapOf(
            1 to arrayOf(2, 2, 2), 2 to arrayOf(1, 3, 3),
            3 to arrayOf(2, 2, 4), 4 to arrayOf(2, 2, 3)
        ),

        listOf(46),

        mapOf(
            46 to arrayOf(45), 45 to arrayOf(44), 44 to arrayOf(43),
            43 to arrayOf(47, 42), 47 to arrayOf(48, 49, 43), 42 to arrayOf(43, 41),
            41 to arrayOf(40, 42), 48 to arrayOf(49), 49 to arrayOf(25, 21, 48),
            40 to arrayOf(39, 41), 39 to arrayOf(38, 40), 38 to arrayOf(39, 37),
            37 to arrayOf(38), 21 to arrayOf(25, 20), 20 to arrayOf(21, 19),
            19 to arrayOf(20), 25 to arrayOf(26, 27), 26 to arrayOf(27),
            27 to arrayOf(28), 28 to arrayOf(29), 29 to arrayOf(30),
            30 to arrayOf(31), 31 to arrayOf(32), 32 to arrayOf(33, 31),
            33 to arrayOf(34, 32), 34 to arrayOf(36, 35), 35 to arrayOf(34),
            36 to arrayOf(34, 37)
        ),

        emptyMap(),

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
     * The polygons lie in the x/z plane and share vertices. For example, (285.2268, -298.2549) and
     * (-277.6813, -406.3316) bound both region 1 and region 2, and polygon 4 is built only from
     * vertices of the other three.
     */
    override val polygonCheckContainer = PolygonCheckContainer(

        mapOfAllPolyGons = mapOf(
            1 to arrayOf(
                Vector2f(-277.6813f,-406.3316f),
                Vector2f(-315.2446f,-370.2588f),
                Vector2f(-376.6578f,-366.0851f),
                Vector2f(-417.1530f,-376.2710f),
                Vector2f(-608.5075f,80.2031f ),
                Vector2f(285.2268f, -298.2549f)
            ),

            2 to arrayOf(
                Vector2f(285.2268f, -298.2549f),
                Vector2f(-277.6813f,-406.3316f),
                Vector2f(-289.0099f,-462.0804f),
                Vector2f(-337.9019f,-514.8480f),
                Vector2f(-371.8878f,-525.5804f),
                Vector2f(-378.0408f,-942.4448f),
                Vector2f(306.4781f, -839.3823f)
            ),

            3 to arrayOf(
                Vector2f(-378.0408f,-942.4448f),
                Vector2f(-371.8878f,-525.5804f),
                Vector2f(-449.1015f,-517.8292f),
                Vector2f(-495.3104f,-462.3786f),
                Vector2f(-482.193f, -417.9584f),
                Vector2f(-438.9653f,-384.2705f),
                Vector2f(-417.1530f,-376.2710f),
                Vector2f(-608.5075f,80.2031f ),
                Vector2f(-1044.1385f,-772.5998f)
            ),

            4 to arrayOf(
                Vector2f(-482.193f, -417.9584f),
                Vector2f(-438.9653f,-384.2705f),
                Vector2f(-376.6578f,-366.0851f),
                Vector2f(-315.2446f,-370.2588f),
                Vector2f(-277.6813f,-406.3316f),
                Vector2f(-289.0099f,-462.0804f),
                Vector2f(-337.9019f,-514.8480f),
                Vector2f(-371.8878f,-525.5804f),
                Vector2f(-449.1015f,-517.8292f),
                Vector2f(-495.3104f,-462.3786f)
            )
        ),

        mapOfPolygonsToNpcIndices = mapOf(
            1 to (1..13).toMutableList().plus(arrayOf(22,23,24)).toTypedArray(),
            2 to (14..21).toMutableList().toTypedArray(),
            3 to (25..37).toMutableList().toTypedArray(),
            4 to (38..53).toMutableList().toTypedArray()
        )
    )

    /**
     * This is built on first access, after polygonCheckContainer exists. Each group gets one null
     * slot per vertex: 6, 7, 9 and 10. A closed polygon with n vertices has n edges. The !! throws
     * if a group key is missing from mapOfAllPolyGons.
     */
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> by lazy {
        mapOf(
            1 to polygonCheckContainer.mapOfAllPolyGons[1]!!.size.let { numCoeffs ->
                Array(numCoeffs) { null }
            },
            2 to polygonCheckContainer.mapOfAllPolyGons[2]!!.size.let { numCoeffs ->
                Array(numCoeffs) { null }
            },
            3 to polygonCheckContainer.mapOfAllPolyGons[3]!!.size.let { numCoeffs ->
                Array(numCoeffs) { null }
            },
            4 to polygonCheckContainer.mapOfAllPolyGons[4]!!.size.let { numCoeffs ->
                Array(numCoeffs) { null }
            }
        )
    }

    override var mapBoundsForLevel: MapBounds? = null

    companion object {
        /**
         * This is passed to checkIfDeadDueToFallOff in update. It lies below every pathfinding
         * node height, which range from about 236 to 259.
         */
        const val YHeightThreshold = 200f
        /**
         * Passed to RigidBodyControl. Because the body is kinematic, it is moved by its spatial
         * rather than by forces, so this mass does not make the gun fall.
         */
        const val agniGunMass = 1000f
        const val fallVelocityLimit = 20f
    }

    /**
     * The base scene is attached first. The hasChild guards keep a repeated call from attaching
     * the gun roots twice.
     */
    override fun attachTerrainAndLevelScene() {
        super.attachTerrainAndLevelScene()
        val lg = application as LegendsOfRaavana
        val rootNode = lg.rootNode
        if(!rootNode.hasChild(agniLokGunRootNode)) rootNode.attachChild(agniLokGunRootNode)
        if(!rootNode.hasChild(agniLokGunEmitterRootNode)) rootNode.attachChild(agniLokGunEmitterRootNode)

        // The cached model is used when present, and the asset is loaded only on a cache miss.
        var agniGunModel = application.assetManager.getFromCache(
            ModelKey(agniLokGunAssetAddress)) as Node?

        if (agniGunModel == null)
            agniGunModel = application.assetManager.loadModel(agniLokGunAssetAddress) as Node

        // Clearing the list first keeps controls from an earlier attach from staying next to the
        // five new ones.
        agniGunControlList.clear()

        (0 until MAX_AGNI_GUNS_IN_LEVEL).forEach {
            // Every gun needs its own clone, because a spatial can have only one parent and one
            // set of controls.
            val gunModel: Node = agniGunModel.clone() as Node
            setMaterialForAgniGuns(gunModel, listOfMaterials[0])
            agniLokGunRootNode.attachChild(gunModel)
            // The returned control is not used here, since createPhysicsForGun already adds it to
            // agniGunControlList and the physics space.
            createPhysicsForGun(gunModel, it)
            gunModel.localTranslation = levelGunsTransforms[it].translation

            // the rotation is applied a little later, on the render thread
            agniScope.launch {
                // The coroutine runs on a background pool. enqueue hands the rotation change to
                // the application's update thread, where scene-graph changes belong. The lambda
                // captures the loop index, so each job uses its own gun's transform.
                delay(100L)
                application.enqueue(Runnable { gunModel.localRotation = levelGunsTransforms[it].rotation })
            }
        }
    }

    /**
     * The material is looked up in the cache first and loaded otherwise. The traversal then visits
     * every spatial under the gun, and each Geometry's mesh gets tangents before that same
     * Material instance is assigned.
     */
    private fun setMaterialForAgniGuns(
        gunNode: Node,
        materialAddress: String
    ) = (application as LegendsOfRaavana).let {

        val mat =
        (it.assetManager.getFromCache(MaterialKey(materialAddress)) as Material?) ?:
        (application as LegendsOfRaavana).assetManager.loadMaterial(materialAddress)

        gunNode.depthFirstTraversal {spatial ->
            if(spatial is Geometry) {
                TangentBinormalGenerator.generate(spatial.mesh)
                spatial.material = mat
            }
        }
    }

    /**
     * Builds the collision body and spark emitter for gun number index, then wraps them in an
     * AgniGunControl that registers itself in the list and the physics space.
     */
    private fun createPhysicsForGun(
        model: Node,
        index: Int
    ): AgniGunControl {

        // BoxCollisionShape takes half-extents, so the box is 4.5 × 4 × 5.8 units. It is shifted 1
        // unit up and 0.67 units along -Z inside the compound shape.
        val compoundCollisionShape = CompoundCollisionShape().apply {
            addChildShape(
                BoxCollisionShape(2.25f, 2.0f, 2.9f),
                Vector3f(0.0f, 1.0f, -0.67f)
            )
        }

        val rbc = RigidBodyControl(compoundCollisionShape, agniGunMass).apply{
            isKinematic = true
        }

        // The emitter is created with room for one particle, then setNumParticles resizes it to
        // two. Its name carries the index, for example "AgniGunEmitterName3".
        val particleEmitter = ParticleEmitter(
            "AgniGunEmitterName$index",
            ParticleMesh.Type.Triangle,
            1
        ).let {
            val lg = application as LegendsOfRaavana
            it.apply {
                setNumParticles(2)
                // This is the shared ElectricSparks material from the application's map, so
                // setting its texture below changes that shared instance.
                material = lg.materialForEachVFXType[VFXType.ElectricSparks]
                val p = VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricSparks]!!

                val tex = (lg.assetManager.getFromCache(TextureKey(p.particlesSpriteSheetAddress))
                        as Texture?) ?:
                lg.assetManager.loadTexture(p.particlesSpriteSheetAddress)

                material.setTexture("Texture",tex)
                this.imagesX = p.spriteSizeX
                this.imagesY = p.spriteSizeY
                this.startColor = p.startColor
                this.endColor = p.endColor
                gravity = Vector3f.ZERO
                lowLife = p.lowLifetime
                highLife = p.highLifetime
                startSize = p.startSize
                endSize = p.endSize
                particleInfluencer.initialVelocity = p.initialVelocity
                particleInfluencer.velocityVariation = 0.0f
                particlesPerSec = p.particlesPerSec
                isSelectRandomImage = false
                // Local space makes live particles follow the emitter node when that node moves.
                setInWorldSpace(false)
                // The emitter is preloaded for the renderer, then all particles are killed and it
                // is disabled, so it starts with no live particles.
                lg.renderManager.preloadScene(this)
                killAllParticles()
                isEnabled = false
            }
        }

        return AgniGunControl(
            (application as LegendsOfRaavana),
            rbc,
            model,
            agniLokGunRootNode,
            (application as LegendsOfRaavana).playerCharacterControl,
            particleEmitter,
            agniLokGunEmitterRootNode).apply{

            // The emitter sits under the control's emptyNodeForEmitter, which in turn hangs under
            // the shared emitter root. This keeps emitters apart from the gun models.
            emptyNodeForEmitter.attachChild(particleEmitter)
            agniLokGunEmitterRootNode.attachChild(emptyNodeForEmitter)
            model.addControl(this)

            agniGunControlList.add(this)
            // The rigid body enters the physics space only after the control is attached to the
            // model and added to the list.
            bulletAppState.physicsSpace.add(gunRigidBodyControl)
        }
    }

    /**
     * The base scene is removed first. Then each gun's control is taken off its gunRootNode and
     * its body removed from the physics space before the list and both roots are emptied.
     */
    override fun removeTerrainAndLevelScene() {
        super.removeTerrainAndLevelScene()
        agniGunControlList.forEach {
            it.gunRootNode.removeControl(it)
            bulletAppState.physicsSpace.remove(it.gunRigidBodyControl)
        }
        agniGunControlList.clear()
        agniLokGunRootNode.detachAllChildren()
        agniLokGunEmitterRootNode.detachAllChildren()
        (application as LegendsOfRaavana?)?.rootNode?.detachChild(agniLokGunRootNode)
        (application as LegendsOfRaavana?)?.rootNode?.detachChild(agniLokGunEmitterRootNode)

    }

    override fun configureLevelNPCWeapons() {

    }

    /**
     * npcTypeNumber 0 builds an AgniArmyControl, and any other value builds an AgniDevaControl.
     * Only the Deva branch receives the application instead of separate asset, root and render
     * managers.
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
    ): NpcControlAbstract = if(npcTypeNumber == 0) {
        AgniArmyControl(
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
    } else {
        AgniDevaControl(
            pathFindingMapsContainer,
            polygonCheckContainer,
            application as LegendsOfRaavana,
            bulletAppState,
            currWeaponType,
            currWeaponNode,
            currWeaponBone,
            materialMap
        )
    }

    /**
     * The base lights are set first so these values override them. fromRGBA255 divides by 255, so
     * 208 becomes about 0.816 and 240 about 0.941, and ×3 gives roughly (2.45, 2.45, 2.82). The
     * normalized direction has each component ≈ -0.577.
     */
    override fun configureLevelLights() {
        val lg = application as LegendsOfRaavana
        super.configureLevelLights()
        lg.al.color = ColorRGBA.White.mult(0.78f)
        lg.sun.color = ColorRGBA.fromRGBA255(208,208,240,1).mult(3.0f)
        lg.sun.direction = Vector3f(-0.5f,-0.5f,-0.5f).normalizeLocal()
    }

    /**
     * Spawns MAX_NPC_FOR_LEVEL type-0 NPCs. Each one's npcData is cast to AgniArmyNPC, which
     * throws if another type comes back, and its throwType is set at random.
     */
    override fun initializeNPCPosition() {
        val lg = application as LegendsOfRaavana
        (0 until MAX_NPC_FOR_LEVEL).forEach { _ ->

            (createAndAttachNewNPC(lg.assetManager,
                lg.rootNode,
                bulletAppState,
                lg.renderManager,
                null,
                null,
                null,
                lg.materialForEachVFXType,
                0).npcData as AgniArmyNPC).throwType = Random.nextBoolean()
        }

        // Random markers are drawn from the player's current polygon group, and the resulting list
        // is handed to configureNPCControlHelper.
        fetchListOfRandomMarkerForCurrentGroup(polygonCheckContainer.mapOfPolygonsToNpcIndices,
            MAX_NPC_FOR_LEVEL,
            polygonCheckContainer.currentPolyGroup.get())
            .also { configureNPCControlHelper(it) }

        initializeBossAndGuardPosition(1,0,4)

    }

    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        (application as LegendsOfRaavana?)?.let {
            // Hands the frame to the shared portal transition logic along with the boss control,
            // which is null if the map has no boss entry.
            portalLevelTransitionManagement(
                it,
                this,
                tpf,
                bossAndGuardsControlMap[BossAndGuardEnum.BOSS])
            }
    }

    override fun hasLevelMissionTaskFailed() {

    }

    override fun update(tpf: Float) {
        super.update(tpf)
        // Runs after the base update each frame, using the height threshold and fall-speed limit
        // from the companion object.
        checkIfDeadDueToFallOff(initializationDone,
            application as LegendsOfRaavana,
            YHeightThreshold,
            fallVelocityLimit)
    }

    /**
     * After the base cleanup, the boss's npcData is cast to YamaDevaNPC, which throws for any
     * other type. Each of its multi-throw controls is cleaned before the multi-throwable root node
     * is emptied.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.npcData?.let {
            (it as YamaDevaNPC).also {
                it.multiThrowControlMap.forEach{
                    (_,mtv) ->  mtv.cleanMultiThrowControl() }
            }
        }
        (app as LegendsOfRaavana?)?.NpcMultiThrowableRootNode?.detachAllChildren()
    }

    /**
     * Only stops each gun's shot sound. The list holds the controls from the latest
     * attachTerrainAndLevelScene, so it is empty after removeTerrainAndLevelScene.
     */
    override fun restartLevel() {
        agniGunControlList.forEach {
            it.agniGunShotSound.stop()
        }
    }

}
