/*
 * Sets up and runs one jMonkeyEngine level app state. It supplies terrain, scene and material
 * asset paths, a graph of 86 markers with routing tables between marker groups, and four ground
 * polygons that split the map into those groups. During NPC initialization it spawns the regular
 * NPCs on random markers of the player's current group. It then creates a boss and a guard, gives
 * the boss an AiraavatControl mount and seats the guard on a SuryaChariotMountControl mount. Each
 * update checks whether the player has fallen off the map. Once boss and guard are both dead, the
 * mission check reveals a pulsing portal, and standing inside it marks the mission accomplished;
 * cleanup resets mounts, role flags and multi-throw controls before the superclass cleanup runs.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates

import com.jme3.asset.AssetManager
import com.jme3.app.Application
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.Interfaces.SwargaLokAppStateMethods
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.AgniArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.AgniDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.IndraDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.AiraavatControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.SuryaChariotMountControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SuryaDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SwargaEntryArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VarunaArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VarunaDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VayuArmyControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.VayuDevaControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.math.PI
import kotlin.math.sin

class IndraLokAppState : LevelAppStateAbstract(), MountStateInterface, SwargaLokAppStateMethods {

    companion object {
        /**
         * Passed with fallVelocityLimit to checkIfDeadDueToFallOff on every update. Every marker
         * in this level sits between heights of about 447 and 482, so this threshold lies below
         * all of them.
         */
        const val YHeightThreshold = 425.0f
        const val airaavatMass = 6000f
        /**
         * Second limit handed to checkIfDeadDueToFallOff next to YHeightThreshold; how the two are
         * combined is decided by that method.
         */
        const val fallVelocityLimit = 22f
    }

    /**
     * Stays null until initializeMountControl finds a boss in bossAndGuardsControlMap and stores
     * the AiraavatControl it creates for it.
     */
    override var bossMountControl: MountControlAbstract? = null

    /**
     * False for this level, and the mission check also forces collectibleShellNode to be culled
     * whenever it gets past its early return.
     */
    override val levelHasCollectibles: Boolean = false

    override var mapBoundsForLevel: MapBounds? = null

    override val gameLevel: Int = 9
    override val gameSubLevel: Int = 4
    /**
     * Where the portal is placed once boss and guard are both dead. It lies close to group-4
     * markers 75 at (673, 480.6, -2435) and 76 at (721, 480.8, -2416).
     */
    override val portalPositionForLevelIfAny: Vector3f = Vector3f(698.26f, 480.3f, -2426.3f)
    /**
     * An (x, z) point outside every polygon in polygonCheckContainer, because its x of 1250 is
     * larger than the largest polygon vertex x, 895.56.
     */
    override val pointOutSidePolyGon: Vector2f = Vector2f(1250f, -2100f)
    /**
     * Close to marker 1 at (676.3, 447.2, -1859.6), the first of the chained markers 1 to 9.
     */
    override val initialPlayerPosition: Vector3f = Vector3f(677.83f, 447.14f, -1849.9f)
    /**
     * Matches initialPlayerPosition, which lies in group 1.
     */
    override val initialPlayerPolyGroup: Int = 1
    /**
     * Faces negative z, and every marker's z is more negative than the start position's -1849.9.
     */
    override val initialPlayerViewDirection: Vector3f = Vector3f(0f, 0f, -1f)
    override val terrainAssetAddress: String = "Models/Swarga Lok/IndraLok/Terrain/Terrain.j3o"
    override val terrainMaterialAddress: String = "Materials/Generated/Swarga Lok/Indra Lok/Terrain.j3m"
    override val terrainTextureScaleX: Float = 19.0f
    override val terrainTextureScaleY: Float = 19.0f
    override val levelSceneAssetAddress: String = "Models/Swarga Lok/IndraLok/LevelScenes/LevelScene.j3o"
    /**
     * Five names, so valid entries of geometryMaterialsIndex run from 0 to 4; the first name comes
     * from the Agni Lok folder and is reused here.
     */
    override val listOfMaterialNames: Array<String> = arrayOf("Agni Lok/AgniMarble.j3m", "MultipleIslands/HeavenMarbles.j3m", "Indra Lok/IndraGarden.j3m", "Indra Lok/IndraPalace.j3m", "Indra Lok/IndraThrone.j3m")
    /**
     * Prefixes each name with the shared folder, so "Indra Lok/IndraPalace.j3m" becomes
     * "Materials/Generated/Swarga Lok/Indra Lok/IndraPalace.j3m". Kotlin initializes properties in
     * declaration order, so this must stay below listOfMaterialNames; placed above it, the
     * override would still be null when this runs.
     */
    override val listOfMaterials: Array<String> = listOfMaterialNames.map { "Materials/Generated/Swarga Lok/$it" }.toTypedArray()
    /**
     * Holds 35 scale pairs, the same count as geometryMaterialsIndex below.
     */
    override val textureScaleArray: Array<Vector2f> = arrayOf(
        Vector2f(4f, 4f), Vector2f(1f, 1f), Vector2f(4f, 4f), Vector2f(1f, 1f), Vector2f(10f, 8f), Vector2f(10f, 8f), Vector2f(10f, 8f), Vector2f(10f, 8f),
        Vector2f(15f, 25f), Vector2f(15f, 25f), Vector2f(5f, 4f), Vector2f(5f, 4f), Vector2f(10f, 8f), Vector2f(10f, 8f),
        Vector2f(5f, 4f), Vector2f(5f, 4f), Vector2f(15f, 25f), Vector2f(15f, 25f), Vector2f(3f, 6f), Vector2f(3f, 6f),
        Vector2f(6f, 12f), Vector2f(6f, 12f), Vector2f(15f, 10f), Vector2f(5f, 4f), Vector2f(1f, 1f), Vector2f(5f, 4f), Vector2f(1f, 1f),
        Vector2f(5f, 4f), Vector2f(1f, 1f), Vector2f(4f, 8f), Vector2f(4f, 8f), Vector2f(4f, 8f), Vector2f(3f, 3f), Vector2f(3f, 3f), Vector2f(3f, 3f)
    )
    /**
     * 35 entries, each between 0 and 4, read as positions in listOfMaterials. For example, entry
     * 24 is 4, which selects IndraThrone.j3m, and entries 32 to 34 are 2, which select
     * IndraGarden.j3m.
     */
    override val geometryMaterialsIndex: Array<Int> = arrayOf(
        1, 1, 1, 1, 3, 3, 3, 3, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0,
        3, 3, 4, 3, 4, 3, 4, 0, 0, 0, 2, 2, 2
    )
    /**
     * Both node arrays are empty, so this level supplies no per-node scales or materials.
     */
    override val nodeTextureScaleArray: Array<Vector2f> = emptyArray()
    override val nodeMaterialsIndex: Array<Int> = emptyArray()

    /**
     * Positional arguments, in order: positions for markers 1 to 86; a neighbour list per marker;
     * routing tables keyed by group, then target group, then marker, whose value is the next
     * marker toward that target (from 1 toward group 2: 1, 2 ... 9, 46, 48, and 48 is in group 2);
     * per group, the group to cross first for each other group in ascending order (group 2's (1,
     * 1, 4) reaches group 3 via group 1); markers 75 and 76; and a one-way subgraph of group-4
     * markers plus 61, where 74 lists only 73. Boss and aerial data are empty.
     */
    override val pathFindingMapsContainer: PathFindingMapsContainer = PathFindingMapsContainer(
        mapOf(
            1  to Vector3f(676.3131f, 447.2272f, -1859.6439f),
            2  to Vector3f(676.421f,  453.1528f, -1899.446f),
            3  to Vector3f(646.8695f, 459.7802f, -1936.139f),
            4  to Vector3f(591.6427f, 464.6083f, -1950.7008f),
            5  to Vector3f(573.169f,  469.7135f, -1964.0364f),
            6  to Vector3f(532.2376f, 465.3009f, -2039.1892f),
            7  to Vector3f(529.7567f, 465.4088f, -2068.5286f),
            8  to Vector3f(542.2375f, 466.1891f, -2090.5435f),
            9  to Vector3f(548.3234f, 467.3992f, -2141.706f),
            10 to Vector3f(586.6038f, 468.8978f, -2164.0964f),
            11 to Vector3f(589.5159f, 468.2145f, -2099.404f),
            12 to Vector3f(635.406f,  469.9591f, -2096.471f),
            13 to Vector3f(655.6842f, 468.6441f, -2063.062f),
            14 to Vector3f(638.3108f, 469.9591f, -2137.6477f),
            15 to Vector3f(692.2281f, 469.9591f, -2142.1406f),
            16 to Vector3f(745.5463f, 470.5986f, -2099.9055f),
            17 to Vector3f(708.6666f, 470.8f,    -2149.6128f),
            18 to Vector3f(790.2615f, 471.439f,  -2119.1267f),
            19 to Vector3f(786.9738f, 468.37f,   -2163.959f),
            20 to Vector3f(683.0458f, 468.69f,   -2207.6292f),
            21 to Vector3f(623.0618f, 467.767f,  -2245.197f),
            22 to Vector3f(562.3513f, 467.767f,  -2262.3206f),
            23 to Vector3f(601.122f,  476.5155f, -2204.0874f),
            24 to Vector3f(562.5833f, 475.1248f, -2217.068f),
            25 to Vector3f(561.4035f, 476.5084f, -2221.8123f),
            26 to Vector3f(558.7264f, 476.5084f, -2215.7402f),
            27 to Vector3f(551.9704f, 476.4238f, -2218.158f),
            28 to Vector3f(519.6076f, 476.5445f, -2180.5105f),
            29 to Vector3f(460.8476f, 476.5658f, -2269.2249f),
            30 to Vector3f(740.1005f, 478.7673f, -2180.3906f),
            31 to Vector3f(726.8852f, 479.7063f, -2143.4524f),
            32 to Vector3f(642.3249f, 478.1034f, -2174.2017f),
            33 to Vector3f(636.5861f, 478.3659f, -2164.5144f),
            34 to Vector3f(636.8352f, 478.8524f, -2041.7235f),
            35 to Vector3f(804.786f,  481.7582f, -2116.337f),
            36 to Vector3f(836.4675f, 478.7408f, -2194.0474f),
            37 to Vector3f(720.8598f, 481.7582f, -2049.197f),
            38 to Vector3f(714.0089f, 476.7154f, -2234.936f),
            39 to Vector3f(708.2434f, 476.7154f, -2225.0867f),
            40 to Vector3f(651.5629f, 476.6516f, -2183.0713f),
            41 to Vector3f(651.5331f, 478.0933f, -2178.3574f),
            42 to Vector3f(652.0336f, 478.0933f, -2171.1006f),
            43 to Vector3f(633.304f,  476.2783f, -2181.9255f),
            44 to Vector3f(637.9179f, 478.1118f, -2184.187f),
            45 to Vector3f(643.5496f, 476.468f,  -2186.366f),
            46 to Vector3f(512.0657f, 466.4872f, -2173.1897f),
            47 to Vector3f(552.042f,  467.913f,  -2218.47f),
            48 to Vector3f(485.6834f, 465.4846f, -2253.8955f),
            49 to Vector3f(434.4934f, 463.3315f, -2207.0261f),
            50 to Vector3f(502.899f,  464.2315f, -2363.2864f),
            51 to Vector3f(430.8085f, 462.4992f, -2327.7793f),
            52 to Vector3f(479.5749f, 472.8698f, -2302.7957f),
            53 to Vector3f(395.0696f, 476.5658f, -2302.377f),
            54 to Vector3f(443.8113f, 476.9425f, -2382.8003f),
            55 to Vector3f(494.167f,  476.473f,  -2418.0923f),
            56 to Vector3f(418.3107f, 477.0568f, -2205.539f),
            57 to Vector3f(466.6522f, 476.41f,   -2132.407f),
            58 to Vector3f(563.8903f, 476.8996f, -2317.8113f),
            59 to Vector3f(573.7655f, 477.014f,  -2310.569f),
            60 to Vector3f(619.585f,  477.0442f, -2296.05f),
            61 to Vector3f(646.4844f, 477.341f,  -2283.5967f),
            62 to Vector3f(552.486f,  476.3612f, -2231.0671f),
            63 to Vector3f(548.0497f, 476.6078f, -2228.4983f),
            64 to Vector3f(540.5508f, 476.336f,  -2227.1956f),
            65 to Vector3f(704.9661f, 474.8271f, -2241.7603f),
            66 to Vector3f(584.8159f, 475.2269f, -2305.043f),
            67 to Vector3f(663.9554f, 470.9154f, -2316.77f),
            68 to Vector3f(706.7629f, 470.9487f, -2318.158f),
            69 to Vector3f(622.1777f, 470.7563f, -2330.6235f),
            70 to Vector3f(664.9589f, 470.917f,  -2364.575f),
            71 to Vector3f(704.6506f, 471.076f,  -2415.198f),
            72 to Vector3f(732.192f,  470.7707f, -2387.7075f),
            73 to Vector3f(647.6901f, 470.8904f, -2409.6907f),
            74 to Vector3f(649.734f,  475.6584f, -2431.8882f),
            75 to Vector3f(673.0614f, 480.6226f, -2435.4373f),
            76 to Vector3f(721.1491f, 480.8269f, -2416.4531f),
            77 to Vector3f(745.147f,  475.4725f, -2408.8875f),
            78 to Vector3f(605.5231f, 471.0955f, -2369.7444f),
            79 to Vector3f(621.4191f, 470.8312f, -2375.2935f),
            80 to Vector3f(562.5796f, 466.4269f, -2383.2637f),
            81 to Vector3f(742.7006f, 471.0491f, -2348.0225f),
            82 to Vector3f(784.843f,  467.35f,   -2288.544f),
            83 to Vector3f(640.118f,  469.516f,  -2175.63f),
            84 to Vector3f(809.629f,  468.277f,  -2204.03f),
            85 to Vector3f(715.0738f, 468.0282f, -2233.9834f),
            86 to Vector3f(572.2997f, 467.8359f, -2311.1833f)
        ),
        mapOf(
            1 to arrayOf(2), 2 to arrayOf(1, 3), 3 to arrayOf(2, 4), 4 to arrayOf(3, 5), 5 to arrayOf(4, 6),
            6 to arrayOf(5, 7), 7 to arrayOf(8, 6), 8 to arrayOf(7, 9, 11), 9 to arrayOf(10, 8, 46), 10 to arrayOf(9, 11),
            11 to arrayOf(12, 10, 8), 12 to arrayOf(13, 11, 14), 13 to arrayOf(12, 15, 14, 16), 14 to arrayOf(13, 12, 15, 83),
            15 to arrayOf(13, 14, 16, 17), 16 to arrayOf(13, 15, 18), 17 to arrayOf(15, 18, 83, 20), 18 to arrayOf(19, 17, 21),
            19 to arrayOf(18, 30, 84), 20 to arrayOf(17, 85, 21, 84), 21 to arrayOf(20, 23, 22), 22 to arrayOf(21, 86, 50, 48),
            23 to arrayOf(21, 24, 43), 24 to arrayOf(23, 26, 25), 25 to arrayOf(26, 24, 62), 26 to arrayOf(25, 24, 27),
            27 to arrayOf(26, 64, 29), 28 to arrayOf(27, 57), 29 to arrayOf(53, 52, 64, 27), 30 to arrayOf(19, 31),
            31 to arrayOf(30, 35, 42), 32 to arrayOf(33, 42, 43), 33 to arrayOf(32, 34), 34 to arrayOf(33, 37),
            35 to arrayOf(31, 37, 36), 36 to arrayOf(35, 38), 37 to arrayOf(34, 35), 38 to arrayOf(65, 39, 36),
            39 to arrayOf(40, 38, 45), 40 to arrayOf(41, 39, 45), 41 to arrayOf(40, 42), 42 to arrayOf(41, 32, 31),
            43 to arrayOf(32, 44, 23), 44 to arrayOf(43, 45), 45 to arrayOf(40, 44), 46 to arrayOf(9, 47, 48, 49),
            47 to arrayOf(46, 83, 48), 48 to arrayOf(22, 50, 47, 49, 46), 49 to arrayOf(48, 46, 51), 50 to arrayOf(22, 48, 51),
            51 to arrayOf(50, 52, 49), 52 to arrayOf(51, 29), 53 to arrayOf(54, 56, 29), 54 to arrayOf(55, 53),
            55 to arrayOf(54, 58), 56 to arrayOf(53, 57), 57 to arrayOf(28, 56), 58 to arrayOf(55, 59),
            59 to arrayOf(58, 62, 66), 60 to arrayOf(66, 61), 61 to arrayOf(60, 65, 67), 62 to arrayOf(59, 63, 25),
            63 to arrayOf(64, 62), 64 to arrayOf(63, 27, 29), 65 to arrayOf(38, 61), 66 to arrayOf(59, 60),
            67 to arrayOf(61, 68, 69, 70, 71), 68 to arrayOf(67, 81, 69), 69 to arrayOf(68, 78, 67), 70 to arrayOf(67, 71),
            71 to arrayOf(73, 72, 70, 67), 72 to arrayOf(71, 73, 81, 77), 73 to arrayOf(72, 71, 74, 79), 74 to arrayOf(73, 75),
            75 to arrayOf(74, 76), 76 to arrayOf(75, 77), 77 to arrayOf(76, 72), 78 to arrayOf(80, 69, 79),
            79 to arrayOf(80, 78, 73), 80 to arrayOf(78, 79), 81 to arrayOf(68, 72, 82), 82 to arrayOf(81),
            83 to arrayOf(14, 17, 47), 84 to arrayOf(19, 85, 20), 85 to arrayOf(20, 84, 86), 86 to arrayOf(85, 22)
        ),
        mapOf(
            1 to mapOf(
                2 to mapOf(
                    1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 7, 7 to 8, 8 to 9, 9 to 46, 10 to 9,
                    11 to 8, 12 to 11, 13 to 12, 14 to 12, 20 to 21, 21 to 22, 22 to 50, 23 to 24, 24 to 26, 25 to 62,
                    26 to 27, 27 to 64, 28 to 57, 32 to 43, 33 to 32, 34 to 33, 38 to 65, 39 to 38, 40 to 39, 41 to 45,
                    42 to 41, 43 to 23, 44 to 43, 45 to 44, 46 to 48, 47 to 48, 57 to 56, 58 to 55, 59 to 58, 60 to 66,
                    61 to 60, 62 to 63, 63 to 64, 64 to 29, 65 to 61, 66 to 59, 83 to 47, 85 to 86, 86 to 22
                ),
                3 to mapOf(
                    1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 7, 7 to 8, 8 to 9, 9 to 10, 10 to 11,
                    11 to 12, 12 to 15, 13 to 16, 14 to 15, 20 to 84, 21 to 20, 22 to 21, 23 to 43, 24 to 23, 25 to 24,
                    26 to 24, 27 to 26, 28 to 27, 32 to 42, 33 to 34, 34 to 37, 38 to 36, 39 to 38, 40 to 41, 41 to 42,
                    42 to 31, 43 to 32, 44 to 43, 45 to 40, 46 to 9, 47 to 83, 57 to 28, 58 to 59, 59 to 60, 60 to 61,
                    61 to 65, 62 to 25, 63 to 62, 64 to 27, 65 to 38, 66 to 60, 83 to 17, 85 to 84, 86 to 85
                ),
                4 to mapOf(
                    1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 7, 7 to 8, 8 to 9, 9 to 46, 10 to 11,
                    11 to 12, 12 to 15, 13 to 15, 14 to 15, 21 to 23, 22 to 59, 23 to 24, 24 to 25, 25 to 62, 26 to 24,
                    27 to 26, 28 to 27, 32 to 42, 33 to 32, 34 to 33, 38 to 65, 39 to 38, 40 to 39, 41 to 40, 42 to 41,
                    43 to 44, 44 to 45, 45 to 39, 46 to 48, 47 to 48, 57 to 28, 58 to 59, 59 to 66, 60 to 61, 61 to 67,
                    62 to 59, 63 to 62, 64 to 63, 65 to 61, 66 to 60, 83 to 20, 85 to 84, 86 to 22
                )
            ),
            2 to mapOf(
                1 to mapOf(
                    29 to 64, 48 to 46, 49 to 46, 50 to 22, 51 to 52, 52 to 29, 53 to 29, 54 to 55, 55 to 58, 56 to 57
                ),
                4 to mapOf(
                    29 to 64, 48 to 50, 49 to 51, 50 to 51, 51 to 52, 52 to 29, 53 to 29, 54 to 55, 55 to 58, 56 to 57
                )
            ),
            3 to mapOf(
                1 to mapOf(
                    15 to 14, 16 to 13, 17 to 20, 18 to 19, 19 to 30, 30 to 31, 31 to 42, 35 to 31, 36 to 38, 37 to 34, 84 to 19
                ),
                4 to mapOf(
                    15 to 16, 16 to 18, 17 to 18, 18 to 19, 19 to 30, 30 to 31, 31 to 42, 35 to 36, 36 to 38, 37 to 35, 84 to 19
                )
            ),
            4 to mapOf(
                1 to mapOf(
                    67 to 61, 68 to 67, 69 to 67, 70 to 67, 71 to 67, 72 to 81, 73 to 79, 74 to 73,
                    75 to 74, 76 to 77, 77 to 72, 78 to 69, 79 to 78, 80 to 78, 81 to 68, 82 to 81
                )
            )
        ),
        mapOf(
            1 to arrayOf(2, 3, 4), 2 to arrayOf(1, 1, 4), 3 to arrayOf(1, 1, 4), 4 to arrayOf(1, 1, 1)
        ),
        listOf(75, 76),
        mapOf(
            75 to arrayOf(76, 74), 76 to arrayOf(75, 77), 74 to arrayOf(73), 73 to arrayOf(79),
            79 to arrayOf(80, 78), 80 to arrayOf(78), 78 to arrayOf(69, 79), 69 to arrayOf(67),
            67 to arrayOf(61, 68, 70), 70 to arrayOf(71), 71 to arrayOf(67), 61 to arrayOf(67),
            68 to arrayOf(81), 81 to arrayOf(82, 72), 72 to arrayOf(77, 81), 77 to arrayOf(76)
        ),
        emptyMap(),
        bossShortestPathGraphToMount = emptyMap(),
        bossAerialMountsPathMapsContainer = AerialMountsPathDataContainer(emptyMap(), emptyList(), emptyMap(), emptyList(), -1)
    )

    /**
     * Four (x, z) polygons whose neighbours share edge vertices; for example, (351.55, -2074.3)
     * and (533.54, -2231.3) are on both polygon 1 and polygon 2. The second map lists each group's
     * markers: 49, 10, 11 and 16 of them, which together cover markers 1 to 86 exactly once.
     */
    override val polygonCheckContainer: PolygonCheckContainer = PolygonCheckContainer(
        mapOf(
            1 to arrayOf(
                Vector2f(894.2011f, -1898.1447f),
                Vector2f(648.12f, -2010.30f), Vector2f(661.22f, -2168.96f), Vector2f(730.58f, -2244.72f), Vector2f(559.81f, -2337.1f),
                Vector2f(533.54f, -2231.3f), Vector2f(351.55f, -2074.3f), Vector2f(476.7f, -1602.25f)
            ),
            2 to arrayOf(
                Vector2f(351.55f, -2074.3f), Vector2f(533.54f, -2231.3f), Vector2f(559.81f, -2337.1f), Vector2f(495.26f, -2431.1f), Vector2f(169.81f, -2371.1f)
            ),
            3 to arrayOf(
                Vector2f(848.21f, -2210.81f), Vector2f(730.58f, -2244.70f), Vector2f(661.22f, -2168.96f), Vector2f(648.12f, -2010.30f), Vector2f(894.2011f, -1898.1447f)
            ),
            4 to arrayOf(
                Vector2f(495.26f, -2431.1f), Vector2f(559.81f, -2337.1f), Vector2f(730.58f, -2244.7f), Vector2f(848.21f, -2210.81f), Vector2f(895.56f, -2835.1f)
            )
        ),
        mapOf(
            1 to ((1..14).toList() + (20..28) + (40..47) + (57..64) + listOf(32, 33, 34, 38, 39, 65, 66, 83, 85, 86)).toTypedArray(),
            2 to ((48..56).toList() + listOf(29)).toTypedArray(),
            3 to ((15..19).toList() + listOf(30, 31, 35, 36, 37, 84)).toTypedArray(),
            4 to (67..82).toList().toTypedArray()
        )
    )

    //One cached coefficient slot per polygon edge, filled lazily
    override val cachedCoefficientForPolyEdges: Map<Int, Array<Array<Float>?>> = mapOf(
        1 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[1]!!.size) { null },
        2 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[2]!!.size) { null },
        3 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[3]!!.size) { null },
        4 to Array<Array<Float>?>(polygonCheckContainer.mapOfAllPolyGons[4]!!.size) { null }
    )

    /**
     * Filled only in initializeMountControl, which puts the SuryaChariotMountControl here under
     * GUARD1.
     */
    override val guardMountControlMap = mutableMapOf<BossAndGuardEnum, MountControlAbstract>()

    /**
     * Marker 82 is a dead end in group 4 whose only neighbour is 81; initializeMountControl copies
     * it into the Airaavat mount's initialMarker.
     */
    override var bossMountInitialPositionMarker: Int = 82

    /**
     * fromAngleAxis takes the angle in radians, turning around the vertical axis.
     */
    override val bossMountInitialRotation: Quaternion = Quaternion().fromAngleAxis(4010.7043f, Vector3f.UNIT_Y)

    /**
     * Points GUARD1 at marker 82, the same marker used for the boss mount.
     */
    override val guardMountLoadingMarkerMap = mutableMapOf(BossAndGuardEnum.GUARD1 to 82)

    /**
     * Four group-4 markers; initializeBossAndGuardPosition picks one of them at random as the
     * guard's starting marker.
     */
    val suryaDevaInitializeMarkersList = listOf(75, 76, 70, 71)

    override fun initialMountPositionLoad() {

    }

    private fun attachAndConfigureAiraavat() {

    }

    private fun attachAndConfigureSuryaChariot() {

    }

    override fun configureLevelNPCWeapons() {

    }

    /**
     * Spawns the regular NPCs and places them on random markers of the player's current group,
     * then sets up boss, guard and mounts. This order is required because initializeMountControl
     * reads the boss and guard from bossAndGuardsControlMap.
     */
    override fun initializeNPCPosition() {
        val raavanaGame = (application as LegendsOfRaavana)
        // Runs MAX_NPC_FOR_LEVEL times; if that is zero or less, the range 0..-1 is empty and no
        // regular NPC is created.
        for (i in 0.. MAX_NPC_FOR_LEVEL - 1){
            var npcType = i
            if(i < 5){
                // Picks among 5, 6, 7 and 8; 8 falls through to the else branch of createNewNPC
                // and produces a SwargaEntryArmyControl.
                npcType = arrayOf(5, 6, 7,8).random()
            } else (npcType).also { npcType = it - 3 }
            val nca =  createAndAttachNewNPC(raavanaGame.assetManager, raavanaGame.rootNode, bulletAppState, raavanaGame.renderManager, null, null, null, raavanaGame.materialForEachVFXType, npcType)
            // Only the NPCs from index 5 onward get the dual role; cleanup clears the same flag
            // for indices 5 to 7.
            if(i >= 5){
                //This NPC can be used as both normal and boss
                nca.canBeUsedAsBothBossAndNormal = true
            }
        }
        // Draws MAX_NPC_FOR_LEVEL random markers from the group returned by currentPolyGroup.get()
        // at this moment, so the NPCs start in the player's group.
        configureNPCControlHelper(
            fetchListOfRandomMarkerForCurrentGroup(
                polygonCheckContainer.mapOfPolygonsToNpcIndices,
                MAX_NPC_FOR_LEVEL,
                polygonCheckContainer.currentPolyGroup.get()
            )
        )
        // Per createNewNPC, type 1 is IndraDevaControl for the boss and type 0 is SuryaDevaControl
        // for the guard.
        initializeBossAndGuardPosition(bossTypeNumber = 1, guardsTypeNumber = 0, group = 4)
        initializeMountControl()
        initialMountPositionLoad()
    }


    /**
     * Creates the boss and the guard with createNewNPC and registers them in
     * bossAndGuardsControlMap. The boss starts on a random entry of bossMarkersList and the guard
     * on a random entry of suryaDevaInitializeMarkersList.
     */
    override fun initializeBossAndGuardPosition(bossTypeNumber: Int, guardsTypeNumber: Int, group: Int) {
        // random() throws NoSuchElementException if bossMarkersList is empty.
        val bossMarker = pathFindingMapsContainer.bossMarkersList.random()
        pathFindingMapsContainer.bossMarkersList.toMutableList().remove(bossMarker)
        val raavanaGame = (application as LegendsOfRaavana)
        //BOSS SETUP
        val npca = createNewNPC(raavanaGame.assetManager, raavanaGame.rootNode, bulletAppState, raavanaGame.renderManager, null, null, null, raavanaGame.materialForEachVFXType, bossTypeNumber)
        val commonAbstractNPC = npca.npcData
        commonAbstractNPC.arrowBallMaterial = raavanaGame.arrowBallMaterial
        attachNPCControlHelper(npca)
        // Registering under BOSS is what initializeMountControl and
        // hasLevelMissionTaskBeingAccomplished later look up.
        bossAndGuardsControlMap[BossAndGuardEnum.BOSS] = npca
        npca.npcData.npcGameState.isBossOrGuardType = BossAndGuardEnum.BOSS
        // !! throws if the chosen marker has no position; markers 1 to 86 all have one.
        val bossMarkerPos = pathFindingMapsContainer.markersMap[bossMarker]!!
        val mapOfNPCBossAndMissionLocation = raavanaGame.gameplayViewModel.mapOfNPCBossAndMissionLocation
        // warp places the character directly on the marker without walking there, and the apply
        // block below makes the game state agree with that position.
        npca.npcData.walkControl.warp(bossMarkerPos)
        npca.npcData.npcGameState.apply {
            currentMarker = bossMarker
            initialMarkerAtStart = currentMarker
            currentMarkerPos = pathFindingMapsContainer.markersMap[currentMarker]
            isOutsideScene = false
            isDead = false
        }
        // Keeps only x and z, the horizontal position, under the key "BOSS".
        mapOfNPCBossAndMissionLocation["BOSS"] = Vector2f(bossMarkerPos.x, bossMarkerPos.z)
        // The cast throws ClassCastException unless the boss control's data is a
        // BossAndGuardNPCAbstract.
        val bossNpcData = npca.npcData as BossAndGuardNPCAbstract
        // Both traversal stacks are reset to hold just the spawn marker, so markers left over from
        // an earlier run are dropped and both histories start from the same point.
        bossNpcData.stackOfTraversedPathMarkers.clear()
        bossNpcData.stackOfTraversedPathMarkers.addLast(bossMarker)
        bossNpcData.stackOfFirstGuardTraversedMarkers.clear()
        bossNpcData.stackOfFirstGuardTraversedMarkers.addLast(bossMarker)
        //GUARD SETUP
        val guardNpca = createNewNPC(raavanaGame.assetManager, raavanaGame.rootNode, bulletAppState, raavanaGame.renderManager, null, null, null, raavanaGame.materialForEachVFXType, guardsTypeNumber)
        attachNPCControlHelper(guardNpca)
        bossAndGuardsControlMap[BossAndGuardEnum.GUARD1] = guardNpca
        // Links the guard to the boss's data, using the same cast as the boss setup above.
        guardNpca.bossNpcDataIfNeeded = npca.npcData as BossAndGuardNPCAbstract
        // nextMarker and nextMarkerPos are cleared so the guard starts with no pending move.
        guardNpca.npcData.npcGameState.apply {
            currentMarker = suryaDevaInitializeMarkersList.random()
            currentMarkerPos = pathFindingMapsContainer.markersMap[currentMarker]
            initialMarkerAtStart = currentMarker
            nextMarker = null
            nextMarkerPos = null
            isOutsideScene = false
            isDead = false
            isBossOrGuardType = BossAndGuardEnum.GUARD1
        }
        // The warp comes after the apply block because currentMarkerPos is only set inside it; the
        // lookup gives null for a marker missing from markersMap.
        guardNpca.npcData.walkControl.warp(guardNpca.npcData.npcGameState.currentMarkerPos)
    }

    /**
     * Builds an AiraavatControl for the boss and a SuryaChariotMountControl for the guard and adds
     * each control to its mount's mountHolderNode. Each part is skipped when its NPC is missing
     * from bossAndGuardsControlMap, so this only has an effect after
     * initializeBossAndGuardPosition.
     */
    override fun initializeMountControl() {
        val raavanaGame = (application as LegendsOfRaavana)
        //Airaavat
        val airaavatNpc = bossAndGuardsControlMap[BossAndGuardEnum.BOSS]
        if(airaavatNpc != null){
            val assetmanager = raavanaGame.assetManager
            val rootNode = raavanaGame.rootNode
            val mountNode = raavanaGame.mountRootNode
            val bulletAppState = raavanaGame.bulletAppState
            // The mount gets the same pathFindingMapsContainer and polygonCheckContainer as the
            // NPCs.
            val airaavatControl = AiraavatControl(application = raavanaGame, npcControl = airaavatNpc, assetManager =  assetmanager, rootNode,  mountNode, bulletAppState, _pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer =  polygonCheckContainer)
            airaavatControl.mountNPCAbstract.mountHolderNode.addControl(airaavatControl)
            bossMountControl = airaavatControl
            val bossInitialPosition = bossMountInitialPositionMarker
            // Unlike the guard below, the boss is not attached to its mount here; only the start
            // marker, 82, is recorded.
            bossMountControl!!.mountNPCAbstract.mountGameState.initialMarker = bossInitialPosition
        }
        //Surya Deva Chariot
        val guard1NPC = bossAndGuardsControlMap[BossAndGuardEnum.GUARD1]
        if(guard1NPC != null){
            val assetmanager = raavanaGame.assetManager
            val rootNode = raavanaGame.rootNode
            val mountNode = raavanaGame.mountRootNode
            val bulletAppState = raavanaGame.bulletAppState
            val guard1MountControl = SuryaChariotMountControl(application = raavanaGame, npcControl = guard1NPC, assetManager =  assetmanager, rootNode,  mountNode, bulletAppState, _pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer =  polygonCheckContainer)
            guardMountControlMap[BossAndGuardEnum.GUARD1] = guard1MountControl
            // Once the control is on the holder node, the guard's npcData is attached to the
            // chariot.
            guard1MountControl.mountNPCAbstract.mountHolderNode.addControl(guard1MountControl)
            //this is the first guard NPC
            guard1MountControl.mountNPCAbstract.attachNpcToMount(guard1NPC.npcData, guard1MountControl,)
        }
    }

    /**
     * super runs first, so these values replace whatever the base class set on the ambient and sun
     * lights.
     */
    override fun configureLevelLights() {
        val raavanaGame = (application as LegendsOfRaavana)
        super.configureLevelLights()
        raavanaGame.al.color = (ColorRGBA.White.mult(0.78f))
        // Channels above 1 make the light brighter than white: 208 * 3 / 255 is about 2.45 and 240
        // * 3 / 255 about 2.82.
        raavanaGame.sun.color = (ColorRGBA.fromRGBA255(208, 208, 240, 1).mult(3f))
        // normalizeLocal turns (-0.5, -0.5, -0.5) into a unit vector of about (-0.577, -0.577,
        // -0.577), so the sun shines down at a diagonal.
        raavanaGame.sun.direction = Vector3f(-0.5f, -0.5f, -0.5f).normalizeLocal()
    }
    
    /**
     * The base update runs first; then the fall check gets initializationDone along with the two
     * limits from the companion object.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
        checkIfDeadDueToFallOff(initializationDone ,
            application as LegendsOfRaavana, YHeightThreshold, fallVelocityLimit)
    }


    /**
     * Mounts are cleaned, dual-role flags and multi-throw controls are reset, and
     * NpcMultiThrowableRootNode is emptied, all before super.cleanup runs last.
     */
    override fun cleanup(app: Application?) {
        cleanAllMountControls()
        //Reset the NPCs that could act as both boss and normal NPC
        for(i in 5 until 8){
            npcControlsList.getOrNull(i)?.canBeUsedAsBothBossAndNormal = false
        }
        //Clean up all the multithrowable controls of BOSS and GUARD if they are still inside it.
        val enumList = listOf(BossAndGuardEnum.BOSS, BossAndGuardEnum.GUARD1)
        for(bage in enumList){
            val nca =  bossAndGuardsControlMap[bage]
            if(nca != null){
                val npcData = nca.npcData
                if(npcData != null){
                    //casting since it is definitely boss or guard of type BossAndGuardNPCAbstract
                    (npcData as BossAndGuardNPCAbstract).apply {
                        // Calls cleanMultiThrowControl on every entry of the boss's or guard's
                        // multiThrowControlMap, whatever its key.
                        for(mltControl in multiThrowControlMap){
                            mltControl.value.cleanMultiThrowControl()
                        }
                    }
                }
            }
        }
        // When app is null, this step is skipped and the node's children stay attached.
        if(app != null){
            val raavanaGame = (app as LegendsOfRaavana)
            raavanaGame.apply {
                NpcMultiThrowableRootNode.detachAllChildren()
            }
        }
        super.cleanup(app)
    }

    /**
     * Returns at once if there is no application, if the mission is already accomplished or if the
     * game is over. Otherwise it shows and animates the portal while boss and guard are both dead,
     * and in every other case it hides the portal and the collectible shell.
     */
    override fun hasLevelMissionTaskBeingAccomplished(tpf: Float) {
        val raavanaGame = application as LegendsOfRaavana?
        if (raavanaGame == null || isMissionAccomplished || raavanaGame.isGameOver) return

        //Show the portal once both boss and guard are dead
        val bossNpc = bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.npcData?.npcGameState
        // == true treats a missing boss, missing data or a null state the same as a living boss,
        // so the portal stays hidden.
        if (bossNpc?.isDead == true) {
            val guardNpc = bossAndGuardsControlMap[BossAndGuardEnum.GUARD1]?.npcData?.npcGameState

            if (guardNpc?.isDead == true) {
                // Dynamic lets the portal render again, while Always culls the collectible shell
                // so that only the portal shows.
                raavanaGame.portalNode.cullHint = Spatial.CullHint.Dynamic
                raavanaGame.collectibleShellNode.cullHint = Spatial.CullHint.Always
                //Drop a portal with animation
                raavanaGame.portalNode.localTranslation = portalPositionForLevelIfAny
                // portalTimer grows by tpf and wraps to 0 once it passes 4π, about 12.57 seconds.
                // That is exactly one period of sin(0.5 * t), so the pulse restarts from its own
                // starting value.
                portalTimer = if(portalTimer > 4*PI.toFloat()){
                    0f
                } else {
                    portalTimer + tpf
                }
                // sinOfTime runs from -0.5 to 0.5. cosOfTime is sin shifted by π, so it equals
                // -sin(0.5 * t) and runs from -1 to 1.
                val sinOfTime = 0.5f* sin(0.5f*portalTimer)
                val cosOfTime = sin(0.5f*portalTimer + PI.toFloat())

                // At t = 0 the scale is (2, 2, 252), at t = π it is (2.5, 2.5, 2), and at t = 3π
                // it is (1.5, 1.5, 502), so the portal is tallest when it is narrowest.
                raavanaGame.portalNode.localScale =  Vector3f(sinOfTime + 2f, sinOfTime + 2f, 250f*(1f + cosOfTime) + 2f)
                //Set mission complete
                val playerLocation = raavanaGame.playerCharacterControl.npcData.holderNode.localTranslation
                val horizontalPlayerLoc = Vector2f(playerLocation.x, playerLocation.z)
                // The capture radius follows the portal's width: 5.5 * (sinOfTime + 2) ranges from
                // 8.25 to 13.75 units and is 11 at t = 0.
                val horizontalPortalLoc = Vector2f(raavanaGame.portalNode.worldTranslation.x,  raavanaGame.portalNode.worldTranslation.z)
                //If player is inside portal, level mission is accomplished
                if(horizontalPlayerLoc.distance(horizontalPortalLoc) <= 5.5f*(sinOfTime + 2f))
                    isMissionAccomplished = true
                // Returns whether or not the player is inside, so the hiding code below never runs
                // while boss and guard are both dead.
                return
            }
        }

        //If above didn't return, hide portal and collectible
        if (raavanaGame.collectibleShellNode.cullHint == Spatial.CullHint.Dynamic) {
            // Each cull hint is written only when it is still Dynamic, so repeated calls leave it
            // unchanged.
            raavanaGame.collectibleShellNode.cullHint = Spatial.CullHint.Always
        }
        if (raavanaGame.portalNode.cullHint == Spatial.CullHint.Dynamic) {
            raavanaGame.portalNode.cullHint = Spatial.CullHint.Always
        }
    }

    override fun restartLevel() {

    }

    override fun hasLevelMissionTaskFailed() {
        super.hasLevelMissionTaskFailed()
    }

    /**
     * The superclass attaches terrain and scene first; then the two private mount helpers run, the
     * Airaavat one before the chariot one.
     */
    override fun attachTerrainAndLevelScene() {
        super.attachTerrainAndLevelScene()
        attachAndConfigureAiraavat()
        attachAndConfigureSuryaChariot()
    }

    override fun removeTerrainAndLevelScene() {
        super.removeTerrainAndLevelScene()
    }

    /**
     * Returns a new control for a type number without attaching it; callers such as
     * initializeBossAndGuardPosition attach it with attachNPCControlHelper. Types 0 to 4 are the
     * deva controls, 5 to 7 the army controls, and any other value, including 8 or a negative
     * number, gives SwargaEntryArmyControl. Each control receives this level's
     * pathFindingMapsContainer and polygonCheckContainer, and the weapon arguments are passed
     * straight through.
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
        val npcControl = when(npcTypeNumber){
            //Boss and Guards
            0 -> SuryaDevaControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, mainApp = (application as LegendsOfRaavana), bulletAppState = bulletAppState, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            1 -> IndraDevaControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, mainApp = (application as LegendsOfRaavana), bulletAppState = bulletAppState, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            2 -> AgniDevaControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, mainApp = (application as LegendsOfRaavana), bulletAppState = bulletAppState, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            // Among types 0 to 4, VayuDevaControl is the only one that also receives assetManager,
            // rootNode and renderManager.
            3 -> VayuDevaControl(mainApp = (application as LegendsOfRaavana), _pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager, rootNode = rootNode, bulletAppState = bulletAppState,
                renderManager = renderManager, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            4 -> VarunaDevaControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, mainApp = (application as LegendsOfRaavana), bulletAppState = bulletAppState, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            //Army
            5 -> AgniArmyControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager, rootNode = rootNode, bulletAppState = bulletAppState,
                renderManager = renderManager, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            // Like type 5 above, types 6 and 7 get no application argument, unlike the deva
            // controls and SwargaEntryArmyControl.
            6 -> VayuArmyControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager, rootNode = rootNode, bulletAppState = bulletAppState,
                renderManager = renderManager, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            7 -> VarunaArmyControl(_pathFindingMapsContainer = pathFindingMapsContainer, _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager, rootNode = rootNode, bulletAppState = bulletAppState,
                renderManager = renderManager, currWeaponType = currWeaponType, currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap)
            else -> SwargaEntryArmyControl(app = (application as LegendsOfRaavana), _pathFindingMapsContainer = pathFindingMapsContainer,
                _polygonCheckContainer = polygonCheckContainer, assetManager = assetManager, rootNode = rootNode, bulletAppState = bulletAppState, renderManager = renderManager,
                currWeaponType = currWeaponType,currWeaponNode = currWeaponNode, currWeaponBone = currWeaponBone, materialMap = materialMap
            )
        }
        return npcControl
    }

}
