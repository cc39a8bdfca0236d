/*
 * Runs one game level as a jME app state. On initialize it loads the terrain and scene models with
 * their materials and adds them to the Bullet physics space as static bodies. It spawns NPCs at
 * random markers of the player's starting polygon group, places the player and camera, and pushes
 * the first map markers to the gameplay view model. Each update hands the player position to every
 * NPC control and, about every 5.5 seconds, runs a coroutine that tests which level polygon holds
 * the player. Polygon edge coefficients are cached at initialize and cleared in cleanup, which
 * also detaches scene, physics, NPCs and emitter.
 */
package com.obraro.legendsofraavana.game.AppStates

import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.asset.ModelKey
import com.jme3.asset.TextureKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.instancing.InstancedNode
import com.jme3.texture.Texture
import com.jme3.util.TangentBinormalGenerator
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.RestartLevelOnPlayerDeadRunnable
import com.obraro.legendsofraavana.game.bushesLeafMatArray
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Subclasses supply the asset paths, material tables, path-finding and polygon data, and the NPC
 * factory createNewNPC. Most methods cast application to LegendsOfRaavana, so this state only
 * works inside that application.
 */
abstract class LevelAppStateAbstract : BaseAppState(){
    /**
     * These two scales are multiplied into the texture coordinates of the terrain's first child
     * mesh by loadTerrain. This happens only when the model is not already in the asset cache.
     */
    abstract val terrainTextureScaleX:Float
    abstract val terrainTextureScaleY:Float
    abstract val terrainAssetAddress:String

    /**
     * Lazy, so the subclass values of gameLevel and gameSubLevel are read on first use rather than
     * while the base class is being built. The emitter is created with one particle, and
     * configureBloodSplatter sets the real count.
     */
    open val bloodSplatterEmitter by lazy { ParticleEmitter("bloodSplatter"+gameLevel+gameSubLevel, ParticleMesh.Type.Triangle, 1)}

    abstract val terrainMaterialAddress:String
    abstract val levelSceneAssetAddress:String
    /**
     * Paths picked by the non-negative entries of geometryMaterialsIndex and nodeMaterialsIndex.
     */
    abstract val listOfMaterials:Array<String>
    abstract val listOfMaterialNames:Array<String>

    /**
     * Holds one entry per direct Geometry child of the scene root, in the order loadLevelScene
     * meets them; a shorter array throws while loading.
     */
    abstract val textureScaleArray:Array<Vector2f>
    /**
     * A negative entry -n selects bushesLeafMatArray[n-1], so -1 gives index 0 and -3 gives index
     * 2. Any entry below -2 also makes the geometry use alpha blending in the transparent bucket.
     */
    abstract val geometryMaterialsIndex:Array<Int>

    /**
     * Holds one entry per child of each Node child of the scene root, in traversal order. When
     * such a child is itself a Node, all its geometry children share that one entry.
     */
    abstract val nodeTextureScaleArray:Array<Vector2f>
    abstract val nodeMaterialsIndex:Array<Int>

    open val gameSubLevel = 0

    /**
     * The bounds are measured from mapCentre, and zB is the larger z limit. A null value turns off
     * pushPlayerIfNotInMapBounds.
     */
    open var mapBoundsForLevel: MapBounds? = MapBounds(xL = -920f, xR = 920f, zB = 920f, zT = -920f, mapCentre = Vector2f.ZERO)

    /**
     * The SupervisorJob keeps one failed polygon check from cancelling the scope. Exceptions reach
     * an empty handler and are dropped.
     */
    val currentPolyCheckScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })

    open var levelSceneNode:Node? = null

    open var levelTerrainNode:Node? = null
    abstract val gameLevel:Int
    open val initialPlayerMountPosition:Vector3f? = null
    open  val initialPlayerMountViewDirection: Vector3f = Vector3f.UNIT_Z
    open  val portalPositionForLevelIfAny:Vector3f? = null
    open val collectibleArrowObjectForLevel= Pair(WeaponType.FireArrow2, 5)
    abstract val initialPlayerPosition:Vector3f
    abstract val initialPlayerViewDirection:Vector3f
    abstract val initialPlayerPolyGroup:Int
    var levelIsRestarting = false
    /**
     * initialize copies every entry into the view model's map, where a null value stands for no
     * marker. While a boss control exists, update overwrites "BOSS" each frame with the boss's
     * current XZ position.
     */
    open  val mapOfNPCBossAndMissionLocation = mutableMapOf<String, Vector2f?>( "BOSS" to Vector2f(-256f, 323f),
        "MissionTargetObject" to null,
        "obj1" to null, "obj2" to null, "obj3" to null)

    /**
     * Set to true here only when the player is not mounted at initialize; otherwise this code
     * leaves it unchanged.
     */
    var initializationDone = false

    var isMissionFailed = false
    var isMissionAccomplished = false
    /**
     * Holds only the regular NPCs added through attachNPCNodeControl. The control at position n
     * gets marker indexList[n] in configureNPCControlHelper.
     */
    val npcControlsList = mutableListOf<NpcControlAbstract>()
    /**
     * Sets how many NPCs initializeNPCPosition creates, and is the default count of spawn markers
     * to draw.
     */
    open val MAX_NPC_FOR_LEVEL = 8
    open val TOTAL_NPC_TYPES = 1

    companion object utility {
        const val collectibleDistanceMargin = 2f

        /**
         * Shared by all level states. It is read when currentGroupOfTree and
         * totalTreeInGroupCounter are sized at construction, so setMaxTreeInLevel must run before
         * a level state is built to change their size.
         */
        var MAX_TREE_IN_LEVEL = 10
            private set

        fun setMaxTreeInLevel(num: Int) {
            // Values above 25 are clamped to 25, so 30 becomes 25; smaller values, zero included,
            // pass through unchanged.
            MAX_TREE_IN_LEVEL = if (num > 25) 25 else num
        }

        /**
         * Gives the next group to step into on the way from currentNPCGroup to targetGroup. The
         * indexing assumes each row of groupConnectivityPathGraph lists one next group per other
         * group, with the current group left out. For group 1 a target t sits at index t-2. For
         * other groups, targets below the current group sit at t-1 and targets above at t-2.
         * Example: from group 2, target 1 reads index 0 and target 3 reads index 1. The result is
         * null when the current group has no row.
         */
        fun fetchNextGroupInPathForTarget(
            polygonCheckContainer: PolygonCheckContainer,
            pathFindingMapsContainer: PathFindingMapsContainer,
            targetGroup: Int,
            currentNPCGroup: Int
        ): Int? {
            if (targetGroup == currentNPCGroup) return currentNPCGroup
            // The number of rows is taken as the highest group number. For the last group every
            // target lies below it, so t-1 is always used.
            val noOfTotalGroups = pathFindingMapsContainer.groupConnectivityPathGraph.size
            pathFindingMapsContainer.groupConnectivityPathGraph[currentNPCGroup]?.let {
                if (currentNPCGroup == 1) {
                    val targetIndex = when {
                        // From group 1, a target below 2 maps to -1, so the call returns null and
                        // reads no row entry.
                        targetGroup < 2 -> -1
                        else -> targetGroup - 2
                    }
                    if (targetIndex != -1) {
                        return it[targetIndex]
                    }
                } else {
                    val targetIndex = when {
                        currentNPCGroup == noOfTotalGroups || targetGroup < currentNPCGroup -> targetGroup - 1
                        else -> targetGroup - 2
                    }
                    if (targetIndex != -1) {
                        return it[targetIndex]
                    }
                }
            }

            return null
        }
    }

    /**
     * The levels in this array get createVegetation and the attached instance node during
     * initialize.
     */
    open val needVegetation: Boolean
        get() = gameLevel in arrayOf(1, 2, 5, 7)

    open  val levelHasCollectibles = true

    /**
     * markersMap maps marker numbers to world positions used to warp NPCs. bossMarkersList lists
     * the marker numbers a boss may spawn on.
     */
    data class PathFindingMapsContainer(val markersMap:Map<Int,Vector3f> = emptyMap(),
                                        val pathConnectivityMap:Map<Int,Array<Int>> = emptyMap(),
                                        val pathGraphForDifferentGroupsMap:Map<Int, Map<Int,Map<Int,Int>>> = emptyMap(),
                                        val groupConnectivityPathGraph:Map<Int, Array<Int>> = emptyMap(),
                                        val bossMarkersList:List<Int> = emptyList(),
                                        val bossPathConnectivityMap:Map<Int,Array<Int>> = emptyMap(),
                                        val bossPathConnectivityWeightMap:Map<Int,Array<Float>> = emptyMap(),
                                        val restrictedMarkersListForBigMounts: List<Int> = emptyList(),
                                        val bossShortestPathGraphToMount:Map<Int,Int> = emptyMap(),
                                        val bossAerialMountsPathMapsContainer:AerialMountsPathDataContainer = AerialMountsPathDataContainer()
    )

    /**
     * The constructor argument is not stored, so each constant's name stays its own identifier,
     * such as BOSS. These constants are the keys of bossAndGuardsControlMap.
     */
    enum class BossAndGuardEnum(name:String){
        BOSS("Boss"),
        GUARD1("Guard1"),
        GUARD2("Guard2"),
        NONE("none")

    }

    /**
     * Filled by initializeBossAndGuardPosition and emptied by removeNpcNodes. Its controls are
     * kept apart from npcControlsList, so update handles them in a separate loop.
     */
    val bossAndGuardsControlMap = mutableMapOf<BossAndGuardEnum,NpcControlAbstract>()

    /**
     * Polygons are keyed by group, and their vertices run in order, with the last vertex joined
     * back to the first. mapOfPolygonsToNpcIndices gives the spawn markers for each group.
     * currentPolyGroup is atomic because the polygon-check coroutine writes it while update and
     * spawning read it. previousTraversedPolyGroupList keeps the most recent group first, with no
     * repeats.
     */
    data class PolygonCheckContainer(val mapOfAllPolyGons: Map<Int,Array<Vector2f>> = emptyMap(),
                                     val mapOfPolygonsToNpcIndices:Map<Int, Array<Int>> = emptyMap(),
                                     val listOfNumOfDeadGroupWise:Map<Int,Int> = mapOf(1 to 0,2 to 0,3 to 0),
                                     var currentPolyGroup: AtomicInteger = AtomicInteger(1),
                                     val previousTraversedPolyGroupList:MutableList<Int> = mutableListOf()
    )
    data class AerialMountsPathDataContainer(val bossAerialMountsMarkersMap: Map<Int, Vector3f> = emptyMap(), val bossAerialMountLaunchLandingPoints:List<Int> = emptyList(), val bossAerialMountPathConnectivityMap: Map<Int,Array<Int>> = emptyMap(), val bossMarkerNearMount:List<Int> = emptyList(), val mountEscapeMarker:Int = 1)

    var currentTotalNPCDeath = 0

    abstract val pathFindingMapsContainer:PathFindingMapsContainer
    abstract val polygonCheckContainer:PolygonCheckContainer

    /**
     * Adds up tpf each frame; update starts a polygon check and resets this to zero once it
     * reaches 5.5 seconds.
     */
    var currentPolyCheckTime = 0f

    var portalTimer = 0F

    /**
     * The start of the ray used by checkIfPlayerInsidePolyGon. It must lie outside every level
     * polygon, or the inside test gives the opposite answer.
     */
    open  val pointOutSidePolyGon = Vector2f(0f,0f)

    /**
     * Lazy because application is only available once the state has been attached.
     */
    val bulletAppState: BulletAppState by lazy {
        (this.application as LegendsOfRaavana).bulletAppState
    }

    /**
     * Maps each group to its marker positions. moveTree reads the marker for tree k through
     * strippedVegetationMarkerMapIndices[group][k-1].
     */
    open val vegetationMarkers:Map<Int,Map<Int,Vector3f>> = emptyMap()
    val strippedVegetationMarkerMapIndices = mutableMapOf<Int, Array<Int>>()
    /**
     * Records the vegetation group each tree instance currently stands in, one slot per tree, with
     * every tree starting in group 1.
     */
    open  val currentGroupOfTree = Array(MAX_TREE_IN_LEVEL){1}

    /**
     * Counts trees per group, one slot each for groups 1 to 3. All trees start in group 1, and
     * moveTree keeps the total constant.
     */
    open  val totalTreeInGroupCounter = arrayOf(MAX_TREE_IN_LEVEL,0,0)

    var currentVegetationGroup = 1
    /**
     * A 1-based tree index that moveTree advances one tree at a time, wrapping back to 1.
     */
    var currentTreeToMoveIndex = 1
    var treeMoveTimer = 0f
    /**
     * Only one tree moves per interval. Moving 10 trees therefore takes at least ten intervals of
     * 0.15 s, about 1.5 s.
     */
    val treeMoveInterval = 0.15f

    /**
     * Holds one slot per polygon edge for groups 1, 2 and 3, and the !! means all three polygons
     * must exist. Slot i holds the line through vertex i and the next vertex, with the last edge
     * wrapping to vertex 0. A polygon under any other key has no cache, so its edge lines are
     * computed on every check.
     */
    open val cachedCoefficientForPolyEdges:Map<Int,Array<Array<Float>?>> by lazy {
        mapOf(1 to arrayOfNulls<Array<Float>>(this.polygonCheckContainer.mapOfAllPolyGons[1]!!.size),
            2 to arrayOfNulls<Array<Float>>(this.polygonCheckContainer.mapOfAllPolyGons[2]!!.size),
            3 to arrayOfNulls<Array<Float>>(this.polygonCheckContainer.mapOfAllPolyGons[3]!!.size))
    }



    /**
     * Tears down in this order: vegetation physics and the instance node, LOD controls, terrain
     * and scene, NPC controls, the blood emitter, then the edge cache and any running polygon
     * check. The lazy cache map itself is kept, so the next initialize can fill it again.
     */
    override fun cleanup(app: Application?) {
        (app as LegendsOfRaavana?)?.apply {
            vegetationPhysicsGeometries.forEach { it.isEnabled = false }
            rootNode.detachChild(instanceNode)
        }
        this.levelTerrainNode?.let { LegendsOfRaavana.removeLODControl(it) }
        this.levelSceneNode?.let { LegendsOfRaavana.removeLODControl(it) }
        removeTerrainAndLevelScene()
        removeNpcNodes()
        (app as LegendsOfRaavana?)?.emitterRootNode?.detachChild(this.bloodSplatterEmitter)

        clearCoeffCientCaches()
        // Cancelling only the children leaves the scope usable for the next initialize. Cancelling
        // the scope itself would stop all later launches.
        currentPolyCheckScope.coroutineContext.cancelChildren()
    }

    override fun onEnable() {

    }

    override fun onDisable() {
    }

    /**
     * The order matters. The polygon group is set before NPCs are spawned, because spawning reads
     * it. The static physics controls are created before attachTerrainAndLevelScene adds them. The
     * edge cache is built before update's first polygon check.
     */
    override fun initialize(app: Application?) {
        (app as LegendsOfRaavana?)?.apply {
            if(ambientNatureSound.volume != 0.75f) ambientNatureSound.volume = 0.75f
            if(this@LevelAppStateAbstract.needVegetation){
                createVegetation(stateAbstract = this@LevelAppStateAbstract)
                if(!this.rootNode.hasChild(this.instanceNode)) this.rootNode.attachChild(this.instanceNode)
            }
            // Mass 0 makes both bodies static. New controls are made on every initialize, and each
            // builds its collision shape from the node it is added to.
            staticLevelScenePhysicsControl = RigidBodyControl(0F)
            staticLevelTerrainPhysicsControl = RigidBodyControl(0F)
        }

        polygonCheckContainer.currentPolyGroup.set(initialPlayerPolyGroup)

        attachTerrainAndLevelScene()
        initializeAllNPCNodesControl()
        configureLevelLights()

        (this.application as LegendsOfRaavana).apply {
            // A new vector is built from the components, so the walk control never holds the
            // level's own initialPlayerPosition object.
            this.playerCharacterControl.npcData.walkControl.warp(
                Vector3f(
                    this@LevelAppStateAbstract.initialPlayerPosition.x,
                    this@LevelAppStateAbstract.initialPlayerPosition.y,
                    this@LevelAppStateAbstract.initialPlayerPosition.z
                )
            )
            // When the player is mounted, the holder node is not moved and initializationDone
            // stays as it was.
            if (!this.playerCharacterControl.npcData.npcGameState.isMounted) {
                this.playerCharacterControl.npcData.holderNode.setLocalTranslation(this@LevelAppStateAbstract.initialPlayerPosition)
                this@LevelAppStateAbstract.initializationDone = true
            }

            this.playerCharacterControl.npcData.walkControl.viewDirection =
                this@LevelAppStateAbstract.initialPlayerViewDirection
            // Runs after the view direction is set, so the camera matches the new position and
            // heading straight away.
            CameraControl.getInstance(
                this.camera,
                this.cameraNode,
                this.gameplayViewModel
            ).forceUpdateCameraTransforms()
            // The 2D view direction stores world z in its y component.
            this.gameplayViewModel.playerViewDirectionXY.apply {
                this.x = playerCharacterControl.npcData.walkControl.viewDirection.x
                this.y = playerCharacterControl.npcData.walkControl.viewDirection.z
            }
            // Overwrites only the keys this level defines; any other keys in the view model's map
            // keep their values.
            this@LevelAppStateAbstract.mapOfNPCBossAndMissionLocation.forEach {
                this.gameplayViewModel.mapOfNPCBossAndMissionLocation[it.key] = it.value
            }

            // postValue hands the value to observers later on the main thread rather than at once.
            this.gameplayViewModel.playerLocationLiveDataXY.postValue(
                Vector2f(
                    this@LevelAppStateAbstract.initialPlayerPosition.x,
                    this@LevelAppStateAbstract.initialPlayerPosition.z
                )
            )
        }

        configureBloodSplatter()
        initializeNPCPosition()
        buildCachedCoeffvalue()

        (this.application as LegendsOfRaavana).apply {
            // The reset runs only when currentLevelState exists and is enabled. It clears
            // transition and mission flags, restores the player's health and resets the score.
            currentLevelState?.let { levelState ->
                if(levelState.isEnabled){
                    levelTransitionInProgress = false
                    this@LevelAppStateAbstract.isMissionFailed = false
                    this@LevelAppStateAbstract.isMissionAccomplished = false
                    gameplayViewModel.levelCompletedTransitionInProgress.postValue(false)
                    playerCharacterControl.npcData.npcGameState.apply {
                       currentHealth = MAX_HEALTH
                    }
                    gameplayViewModel.resetScoreForNextLevel()
                }
            }
        }

    }

    /**
     * Creates MAX_NPC_FOR_LEVEL NPCs of type 0, each attached and appended to npcControlsList,
     * then places them on distinct random markers. The current group must offer at least as many
     * spawn markers as there are controls in the list, because configureNPCControlHelper reads the
     * marker array by the list position.
     */
    open fun initializeNPCPosition(){
        (this.application as LegendsOfRaavana).let {appMainRef->
            repeat(MAX_NPC_FOR_LEVEL){
                createAndAttachNewNPC(assetManager = appMainRef.assetManager, rootNode = appMainRef.rootNode,
                    bulletAppState = this.bulletAppState, renderManager = appMainRef.renderManager,
                    currWeaponType = null, currWeaponNode = null, currWeaponBone = null,
                    materialMap = appMainRef.materialForEachVFXType,
                    npcTypeNumber = 0)
            }
            configureNPCControlHelper(
                fetchListOfRandomMarkerForCurrentGroup(
                    polygonCheckContainer.mapOfPolygonsToNpcIndices,
                    MAX_NPC_FOR_LEVEL,
                    polygonCheckContainer.currentPolyGroup.get()
                )
            )

        }
    }

    /**
     * True for levels 3 and 6, and for sublevel 0 of level 9.
     */
    protected fun loadAndConfigureGuardMounts(): Boolean =
        (gameLevel in arrayOf(3,6)) || (gameLevel == 9 && gameSubLevel == 0)

    /**
     * True for levels 3, 6 and 7, and for sublevel 4 of level 9.
     */
    protected fun loadAndConfigureBossMountsIfAny(): Boolean =
        (gameLevel in arrayOf(3,6,7)) || (gameLevel == 9 && gameSubLevel == 4)

    /**
     * Warps each regular NPC to its marker's position and records that marker as both its current
     * and starting marker. Its dead and outside-scene flags are cleared, so reused controls start
     * fresh.
     */
    protected open fun configureNPCControlHelper(indexList: Array<Int>){
        npcControlsList.forEachIndexed { n, it ->
            it.npcData.walkControl.warp(pathFindingMapsContainer.markersMap[indexList[n]])
            it.npcData.npcGameState.apply {
                currentMarker = indexList[n]
                initialMarkerAtStart = currentMarker
                currentMarkerPos = pathFindingMapsContainer.markersMap[currentMarker]
                isOutsideScene = false
                isDead = false
            }

        }
    }

    /**
     * Spawns one boss on a random entry of bossMarkersList and two guards beside it.
     * bossMarkersList must not be empty, since random() throws on an empty list. The boss and
     * guards go into bossAndGuardsControlMap but not into npcControlsList.
     */
    protected open fun initializeBossAndGuardPosition(bossTypeNumber: Int,guardsTypeNumber:Int,group:Int) {
        val bossMarkersIndex = pathFindingMapsContainer.bossMarkersList.random()
        pathFindingMapsContainer.bossMarkersList.toMutableList().remove(bossMarkersIndex)
        (this.application as LegendsOfRaavana).let { appMainRef ->

            val boss = createNewNPC(
                assetManager = appMainRef.assetManager,
                rootNode = appMainRef.rootNode,
                renderManager = appMainRef.renderManager,
                materialMap = appMainRef.materialForEachVFXType,
                npcTypeNumber = bossTypeNumber,
                bulletAppState = bulletAppState,
                currWeaponType = null,
                currWeaponNode = null,
                currWeaponBone = null
            )
            boss.npcData.arrowBallMaterial = appMainRef.arrowBallMaterial
            attachNPCControlHelper(boss)
            bossAndGuardsControlMap[BossAndGuardEnum.BOSS] = boss
            boss.npcData.npcGameState.isBossOrGuardType = BossAndGuardEnum.BOSS
            // The chosen marker must exist in markersMap.
            val bossPos = pathFindingMapsContainer.markersMap[bossMarkersIndex]!!
            boss.npcData.walkControl.warp(bossPos)
            boss.npcData.npcGameState.apply {

                currentMarker = bossMarkersIndex
                initialMarkerAtStart = currentMarker
                currentMarkerPos = pathFindingMapsContainer.markersMap[currentMarker]
                isOutsideScene = false
                isDead = false
            }
            // Sets the view model's boss marker at once rather than waiting for the next update.
            appMainRef.gameplayViewModel.mapOfNPCBossAndMissionLocation["BOSS"] = Vector2f(bossPos.x, bossPos.z)
            (boss.npcData as BossAndGuardNPCAbstract).apply {
                this.stackOfTraversedPathMarkers.clear()
                this.stackOfTraversedPathMarkers.addLast(bossMarkersIndex)
                this.stackOfFirstGuardTraversedMarkers.clear()
                this.stackOfFirstGuardTraversedMarkers.addLast(bossMarkersIndex)
            }

        repeat(2) {
            val bossGuard = createNewNPC(
                assetManager = appMainRef.assetManager,
                rootNode = appMainRef.rootNode,
                renderManager = appMainRef.renderManager,
                materialMap = appMainRef.materialForEachVFXType,
                npcTypeNumber = guardsTypeNumber,
                bulletAppState = bulletAppState,
                currWeaponType = null,
                currWeaponNode = null,
                currWeaponBone = null
            )
            bossGuard.npcData.arrowBallMaterial = appMainRef.arrowBallMaterial
            attachNPCControlHelper(bossGuard)

            val bossGuardEnum = if(it==0) BossAndGuardEnum.GUARD1 else BossAndGuardEnum.GUARD2
            bossAndGuardsControlMap[bossGuardEnum] = bossGuard
            // guards share the boss's NPC data for their path finding
            bossGuard.bossNpcDataIfNeeded = boss.npcData as BossAndGuardNPCAbstract
            // add returns a new vector, so bossPos stays unchanged. A boss at (10,0,5) puts a
            // guard at x 9, 10 or 11 with the same y and z.
            val nearMarker = bossPos.add((-1..1).random().toFloat(),0f,0f)
            bossGuard.npcData.walkControl.warp(nearMarker)
            bossGuard.npcData.npcGameState.apply {
                currentMarker = bossMarkersIndex
                initialMarkerAtStart = currentMarker
                currentMarkerPos = nearMarker
                isOutsideScene = false
                isDead = false
                isBossOrGuardType = bossGuardEnum
            }
        }
        }


    }

    /**
     * Returns length values drawn from 1 to maxIndex inclusive, and repeats are possible. For
     * example, length 3 and maxIndex 4 could give [2,4,2]. When maxIndex is 0, every entry stays
     * 1.
     */
    open fun fetchListOfRandomMarkersIndex(length:Int = MAX_NPC_FOR_LEVEL,maxIndex:Int):Array<Int>{
        val list = Array(length){1}
        if(maxIndex!=0) {
            repeat(length) {
                list[it] = Random.nextInt(1, maxIndex + 1)
            }
        }

        return list
    }

    /**
     * The spawn list is looked up by the container's current polygon group. Markers are drawn
     * without replacement, so the result has min(length, available) distinct entries. When the
     * group has no spawn list, it falls back to random numbers from 1 to markersMap's size, which
     * assumes markers are numbered from 1 upward.
     */
    open fun fetchListOfRandomMarkerForCurrentGroup(mapOfPolyToNPCIndices:Map<Int,Array<Int>> = polygonCheckContainer.mapOfPolygonsToNpcIndices,length: Int = MAX_NPC_FOR_LEVEL,group:Int):Array<Int>{
        val listOfSpawnablePoints = mapOfPolyToNPCIndices[polygonCheckContainer.currentPolyGroup.get()]?.toMutableList()
        val list = mutableListOf<Int>()
        if(listOfSpawnablePoints!=null) {
            val cycleLength = min(length, listOfSpawnablePoints.size)
            repeat(cycleLength) {
                val randomMarker = listOfSpawnablePoints.random()
                list.add(randomMarker)
                // Removing each picked marker keeps the same marker from being handed out twice.
                listOfSpawnablePoints.remove(randomMarker)
            }

            return list.toTypedArray()
        }
        return fetchListOfRandomMarkersIndex(length,pathFindingMapsContainer.markersMap.size)
    }
    override fun update(tpf: Float) {
        super.update(tpf)
        // When mounted, the position comes from the holder's first child in world space; otherwise
        // it is the holder's local translation. The clone gives the coroutine and controls a
        // snapshot that later movement does not change.
        val pLocation = (this.application as LegendsOfRaavana).let { appMainRef ->
            if (appMainRef.playerCharacterControl.npcData.npcGameState.isMounted) {
                appMainRef.playerCharacterControl.npcData.holderNode.getChild(0) .worldTranslation.clone()
            }
             else {
                appMainRef.playerCharacterControl.npcData.holderNode.localTranslation.clone()
            }
        }
        currentPolyCheckTime += tpf
        if(currentPolyCheckTime>=5.5f) {
            // Any check still running is cancelled before a new one starts. The loop stops at the
            // first polygon holding the player, so if none holds the player the group is
            // unchanged. Entering a new group moves it to the front of the history list: history
            // [2,1] becomes [1,2] on entering group 1.
            currentPolyCheckScope.coroutineContext.cancelChildren()
            currentPolyCheckScope.launch {
                for (entry in polygonCheckContainer.mapOfAllPolyGons) {
                    if (checkIfPlayerInsidePolyGon(Vector2f(pLocation.x, pLocation.z), entry.key, entry.value)) {
                        if (entry.key != polygonCheckContainer.currentPolyGroup.get()) {
                            if (polygonCheckContainer.previousTraversedPolyGroupList.contains(entry.key)) polygonCheckContainer.previousTraversedPolyGroupList.remove(
                                entry.key
                            )
                            polygonCheckContainer.previousTraversedPolyGroupList.add(0, entry.key)
                            polygonCheckContainer.currentPolyGroup.set(entry.key)
                            (this@LevelAppStateAbstract.application as LegendsOfRaavana).playerCharacterControl.npcData.npcGameState.currentPolyGroup =
                                entry.key
                        }
                        break
                    }
                }
            }
        }
        // While the renderer is not loaded, every NPC control is switched off. The first frame
        // after it loads switches them back on through configurePLocationForControl.
        if((this.application as LegendsOfRaavana).isRendererLoaded){

            npcControlsList.forEach {
                configurePLocationForControl(it,pLocation)
            }
            bossAndGuardsControlMap.forEach {
                configurePLocationForControl(it.value,pLocation)
                // Guards get their guardNumber from their map key on every frame.
                if(it.key != BossAndGuardEnum.BOSS) it.value.guardNumber = it.key
            }
        }else{
            npcControlsList.forEach {
                it.isEnabled = false
            }
            bossAndGuardsControlMap.forEach {
                it.value.isEnabled = false
            }
        }

        // Uses the same 5.5 threshold as the launch, so the reset happens on the frame the check
        // was started.
        if(currentPolyCheckTime>=5.5f) currentPolyCheckTime = 0f

        bossAndGuardsControlMap[BossAndGuardEnum.BOSS]?.let {
            updateBossLocationInMapview(it)
        }
    }

    /**
     * When the boss is mounted, the first child of its holder gives the position; otherwise the
     * holder itself does, both in world space. Only x and z are kept, and the same Vector2f goes
     * into the view model's map.
     */
    protected open fun updateBossLocationInMapview(bossControlAbstract: NpcControlAbstract){
        mapOfNPCBossAndMissionLocation["BOSS"] = when {
            bossControlAbstract.npcData.npcGameState.isMounted -> {
                    bossControlAbstract.npcData.holderNode.getChild(0).worldTranslation.let {
                        Vector2f(it.x,it.z)
                    }
                }
            else -> {
                    bossControlAbstract.npcData.holderNode.worldTranslation.let {
                        Vector2f(it.x,it.z)
                    }
                }
        }
        (this.application as LegendsOfRaavana).gameplayViewModel.mapOfNPCBossAndMissionLocation["BOSS"] = mapOfNPCBossAndMissionLocation["BOSS"]
    }

    /**
     * Re-enables a disabled control. While the control's path-marker search runs, its player
     * location is left as it was, so the search works with the position it began with. Otherwise
     * the existing vector is updated in place rather than replaced.
     */
    protected open fun configurePLocationForControl(control: NpcControlAbstract, loc:Vector3f){
        if(!control.isEnabled){
            control.isEnabled = true
        }
        if(!control.pathMarkerSearchInProgress) {
            if (control.playerLocationClone == null) control.playerLocationClone = loc.clone()
            else {
                control.playerLocationClone!!.apply {
                    this.x = loc.x
                    this.y = loc.y
                    this.z = loc.z
                }
            }
        }
        // The application reference is handed to each control only once.
        if(control.appMainRefIfNeeded == null && this.application!=null) control.setAppMainRef(this.application as LegendsOfRaavana)
    }




    /**
     * Reverses attachTerrainAndLevelScene: it detaches both nodes, removes their static controls,
     * then takes those bodies out of the physics space.
     */
    open fun removeTerrainAndLevelScene(){
        (this.application as LegendsOfRaavana?)?.apply {
            this.levelTerrainRootNode.detachChild(this@LevelAppStateAbstract.levelTerrainNode)
            this.levelSceneRootNode.detachChild(this@LevelAppStateAbstract.levelSceneNode)
            this@LevelAppStateAbstract.levelTerrainNode?.removeControl(staticLevelTerrainPhysicsControl)
            this@LevelAppStateAbstract.levelSceneNode?.removeControl(staticLevelScenePhysicsControl)
            bulletAppState.physicsSpace.apply{
               remove(staticLevelTerrainPhysicsControl)
               remove(staticLevelScenePhysicsControl)
           }
        }
    }



    /**
     * Needs staticLevelTerrainPhysicsControl and staticLevelScenePhysicsControl to exist, which
     * initialize creates first. Each control is added to its node before it goes into the physics
     * space, so its shape is built from that node's geometry.
     */
    open fun attachTerrainAndLevelScene(){
        this.levelTerrainNode = loadTerrain(this.terrainAssetAddress,
            this.terrainTextureScaleX,
            this.terrainTextureScaleY,
            this.terrainMaterialAddress
        )

        this.levelSceneNode = loadLevelScene(levelSceneAssetAddress, listOfMaterials, textureScaleArray, geometryMaterialsIndex, nodeTextureScaleArray, nodeMaterialsIndex)

        (this.application as LegendsOfRaavana).apply {
            this.levelTerrainRootNode.attachChild(this@LevelAppStateAbstract.levelTerrainNode)
            this.levelSceneRootNode.attachChild(this@LevelAppStateAbstract.levelSceneNode)
            this@LevelAppStateAbstract.levelTerrainNode!!.addControl(staticLevelTerrainPhysicsControl)
            this@LevelAppStateAbstract.levelSceneNode!!.addControl(staticLevelScenePhysicsControl)
            this.bulletAppState.physicsSpace.apply {
                add(staticLevelTerrainPhysicsControl)
                add(staticLevelScenePhysicsControl)
            }
        }
    }

    /**
     * Clears only the mission flags; putting actors back is left to initializeLevel.
     */
    open fun restartLevel(){
        isMissionFailed = false
        isMissionAccomplished = false
    }

    /**
     * PlayerCharacter.restartLevelOnPlayerDead calls these four in order. The level is flagged as
     * restarting here; RestartLevelOnPlayerDeadRunnable clears the flag when it is done.
     */
    open fun cleanPreviousLevelInstance(appMain: LegendsOfRaavana){
        levelIsRestarting = true
    }

    /**
     * The game keeps no coins or checkpoints, so a level restarts from its start.
     */
    open fun restartSavedCheckpointCoins(appMain: LegendsOfRaavana){

    }

    /**
     * The NPC and mount lists are kept; initializeLevel resets their controls in place.
     */
    open fun cleanLevelNPCSAndMountsList(appMain: LegendsOfRaavana){

    }

    /**
     * Puts the player, the NPCs, bosses, guards and mounts back to the level's start. Null level
     * numbers mean this state's own level, the only one a state can restart.
     */
    open fun initializeLevel(appMain: LegendsOfRaavana, level: Int?, subLevel: Int?){
        // run() executes the restart immediately on the calling thread instead of queuing it.
        RestartLevelOnPlayerDeadRunnable(appMain, appMain.playerCharacterControl.npcData).run()
    }

    /**
     * Measures the player's first child from mapCentre. Each call moves a player who is past a
     * bound back by 0.15 units on that axis. Example: with the centre at the origin and xR at 920,
     * a player at x 930 is warped to x 929.85. Repeated calls bring the player back in step by
     * step.
     */
    open fun pushPlayerIfNotInMapBounds(playerCharacterControl: PlayerCharacterControl){
        mapBoundsForLevel?.let { mapBoundsForLevel ->
            playerCharacterControl.npcData.holderNode.getChild(0)?.worldTranslation?.let {
                Vector2f(it.x,it.z).subtract(mapBoundsForLevel.mapCentre).run {
                    val dirX = when {
                        this.x>=mapBoundsForLevel.xR -> -0.15f
                        this.x<=mapBoundsForLevel.xL -> 0.15f
                        else -> 0f
                    }
                    val dirZ = when {
                        this.y>=mapBoundsForLevel.zB -> -0.15f
                        this.y<=mapBoundsForLevel.zT -> 0.15f
                        else -> 0f
                    }
                    // add returns a new vector, so the child's world translation is not changed
                    // directly.
                    if(dirX !=0f || dirZ !=0f) playerCharacterControl.npcData.walkControl.warp(it.add(dirX,0f,dirZ))
                }
            }
        }

    }

    /**
     * Each time the interval passes, moves tree currentTreeToMoveIndex to that tree's marker in
     * groupIndex. The instance goes onto the marker, and its physics body sits 11 units above it.
     * The group counters move with the tree: tree 3 going from group 1 to group 2 turns [10,0,0]
     * into [9,1,0]. After the last tree, the index wraps to 1 and groupIndex becomes
     * currentVegetationGroup. At least MAX_TREE_IN_LEVEL physics bodies and instance children must
     * exist before any tree moves.
     */
    open fun moveTree(groupIndex:Int, tpf: Float, treeInstanceNode: InstancedNode){
        (application as LegendsOfRaavana?)?.apply {
         if(treeMoveTimer>= treeMoveInterval){
             vegetationMarkers[groupIndex]?.let { mapOfVegMarkers->
                 strippedVegetationMarkerMapIndices[groupIndex]?.let {
                     if(vegetationPhysicsGeometries.size >= MAX_TREE_IN_LEVEL && treeInstanceNode.children.size >=MAX_TREE_IN_LEVEL && currentTreeToMoveIndex in 1..MAX_TREE_IN_LEVEL) {
                         // If the marker is missing, no tree moves, but the index still advances.
                         mapOfVegMarkers[it[currentTreeToMoveIndex - 1]]?.apply {
                             treeInstanceNode.getChild(currentTreeToMoveIndex - 1).localTranslation =this
                             // add returns a new vector, so the stored marker position is not
                             // changed.
                             vegetationPhysicsGeometries[currentTreeToMoveIndex-1].physicsLocation  =add(0f,11f,0f)
                             vegetationPhysicsGeometries[currentTreeToMoveIndex-1].spatial?.localTranslation = add(0f,11f,0f)
                             totalTreeInGroupCounter[currentGroupOfTree[currentTreeToMoveIndex-1]-1]--
                             currentGroupOfTree[currentTreeToMoveIndex-1] = groupIndex
                             totalTreeInGroupCounter[groupIndex-1]++
                         }
                         currentTreeToMoveIndex++
                         if (currentTreeToMoveIndex > MAX_TREE_IN_LEVEL){
                             currentTreeToMoveIndex = 1
                             currentVegetationGroup = groupIndex
                         }
                     }
                     // The timer resets whenever the group has a marker index list, even if no
                     // tree moved.
                     treeMoveTimer = 0F
                 }
             }
         }else{
             treeMoveTimer +=tpf
         }
        }

    }

    open fun checkIfNeedToMoveTree(tpf:Float, pLocation:Vector3f,instanceNode: InstancedNode){

    }

    /**
     * Cleans and detaches every regular, boss and guard control, then empties both collections so
     * the next initialize starts with none.
     */
    open fun removeNpcNodes(){

        npcControlsList.forEach {control->
            control.cleanNpcControl()
            control.npcData.holderNode.apply {
                removeControl(control)
            }
        }

        npcControlsList.clear()

        bossAndGuardsControlMap.forEach{
            it.value.cleanNpcControl()
            it.value.npcData.holderNode.apply {
                removeControl(it.value)
            }
        }
        bossAndGuardsControlMap.clear()


    }

    /**
     * Cleans the player control and its weapon data before removing the control from its holder
     * node.
     */
    open fun removePlayerNode(){
        (application as LegendsOfRaavana).apply {
            this.playerCharacterControl.run {
                this.cleanPlayerControl()
                npcData.cleanWeaponData()
                npcData.holderNode.removeControl(this)
            }
        }

    }

    open fun initializeAllNPCNodesControl(){
       npcControlsList.forEach {
       }
        // resetCurrentGameLevel does nothing here; subclasses can override it.
        resetCurrentGameLevel()

    }

    open fun resetCurrentGameLevel(){

    }


    /**
     * Any control of the same class is removed first, so the node never holds two controls of that
     * class.
     */
    protected fun attachNPCControlHelper(npcControl: NpcControlAbstract){
        npcControl.npcData.holderNode.apply {
            if(getControl(npcControl::class.java)!=null) removeControl(npcControl::class.java)
            addControl(npcControl)
        }
    }
    /**
     * Only controls added here go into npcControlsList; boss and guard controls use
     * attachNPCControlHelper directly.
     */
    open fun attachNPCNodeControl(npcControl: NpcControlAbstract){
       attachNPCControlHelper(npcControl)
        npcControlsList.add(npcControl)

    }

    abstract fun configureLevelNPCWeapons()

    open fun createAndAttachNewNPC(assetManager: AssetManager,
                                     rootNode: Node,
                                     bulletAppState: BulletAppState,
                                     renderManager: RenderManager?,
                                     currWeaponType: WeaponType? = null,
                                     currWeaponNode : Node?,
                                     currWeaponBone : String?,
                                     materialMap:Map<VFXType, Material>,
                                     npcTypeNumber : Int = 0):NpcControlAbstract{

        // Builds the NPC through the subclass factory, gives it the application's shared arrow
        // ball material, then attaches it and adds it to the list.
        return createNewNPC(assetManager,rootNode,bulletAppState,renderManager,currWeaponType,currWeaponNode,currWeaponBone,materialMap,npcTypeNumber).let{
            it.npcData.arrowBallMaterial = (this.application as LegendsOfRaavana).arrowBallMaterial
            attachNPCNodeControl(it)
            it}

    }

    abstract fun createNewNPC(assetManager: AssetManager,
                              rootNode: Node,
                              bulletAppState: BulletAppState,
                              renderManager: RenderManager?,
                              currWeaponType: WeaponType? = null,
                              currWeaponNode : Node?,
                              currWeaponBone : String?,
                              materialMap:Map<VFXType, Material>,
                              npcTypeNumber : Int = 0):NpcControlAbstract

    open fun configureLevelLights(){
        (this.application as LegendsOfRaavana).apply {
            // Level 8 detaches the sky and uses a dark background. Other levels attach the sky if
            // it is missing, and the light background is set only when the sky was newly attached.
            if(gameLevel!=8){
                if(!rootNode.hasChild(this.sky)) {
                        rootNode.attachChild(this.sky)
                    this.viewPort.backgroundColor = ColorRGBA(0.9f, 0.9f, 1f, 1f)
                }
            }else{
                rootNode.detachChild(this.sky)
                this.viewPort.backgroundColor = ColorRGBA(0.2f, 0.1f, 0.1f, 1.0f)

            }
        }
    }


    /**
     * These defaults of ±900 apply only when MapBounds is built without arguments; the level
     * property above passes ±920.
     */
    data class MapBounds(val xL:Float = -900f, val xR:Float = 900f, val zB:Float = 900f, val zT:Float = -900f,val mapCentre:Vector2f =Vector2f(0f,0f))

    /**
     * Takes the model from the asset cache when present, otherwise loads it. Texture scaling and
     * tangent generation run only when the cache had nothing, so a mesh handled on an earlier load
     * is not scaled twice. The first child must be a Geometry. LOD generation runs on every call.
     */
    protected open fun loadTerrain(terrainAssetAddress:String,textureScaleX:Float = 1f,textureScaleY:Float = 1f,terrainMaterialAddress:String): Node {
        val terrainFromCache = (this.application as LegendsOfRaavana).assetManager.getFromCache(ModelKey(terrainAssetAddress)) as Node?
        val terrain: Node = terrainFromCache ?:
        (this.application as LegendsOfRaavana).assetManager.loadModel(terrainAssetAddress) as Node

        if(terrainFromCache == null){
            (terrain.getChild(0) as Geometry).mesh.scaleTextureCoordinates(
                Vector2f(
                    textureScaleX,
                    textureScaleY
                )
            )
            TangentBinormalGenerator.generate((terrain.getChild(0) as Geometry).mesh)
        }
        LegendsOfRaavana.LODgeneratorHelper(terrain)
        val terrainMaterialFromCache = (this.application as LegendsOfRaavana).assetManager.getFromCache(
            MaterialKey(
                terrainMaterialAddress
            )
        ) as Material?
        val terrainMaterial by lazy {
            terrainMaterialFromCache ?: (this.application as LegendsOfRaavana).assetManager.loadMaterial(
                terrainMaterialAddress
            )
        }
        terrain.setMaterial(terrainMaterial)

        return terrain
    }

    /**
     * Walks the scene root's children. A Node child uses one node-array entry for each of its own
     * children, while a Geometry child uses one geometry-array entry. Example: nodeMaterialsIndex
     * [0,-3] gives the node's first child listOfAllMaterials[0], and its second child
     * bushesLeafMatArray[2] with alpha blending. Texture scaling and tangents run only for a model
     * not taken from the cache, while LOD helpers run every time.
     */
    protected open fun loadLevelScene(levelSceneAssetAddress:String,listOfAllMaterials:Array<String>, textureScales:Array<Vector2f>, GeometryMaterialsIndex:Array<Int>,nodeTextureScales:Array<Vector2f>, NodeMaterialsIndex:Array<Int>):Node{
        val levelSceneFromCache = (this.application as LegendsOfRaavana).assetManager.getFromCache(ModelKey(levelSceneAssetAddress)) as Node?
        val levelScene: Node = levelSceneFromCache ?:
        (this.application as LegendsOfRaavana).assetManager.loadModel(levelSceneAssetAddress) as Node
        var vegMatCounter = 0
        var nodeCounterForNodeTextureScale = 0
        for(child in levelScene.children){
            if(child is Node) {
                child.children.forEach { nodeChild ->
                    val mat = when {
                        // abs(n+1) turns -1 into 0, -2 into 1 and -3 into 2.
                        NodeMaterialsIndex[nodeCounterForNodeTextureScale] < 0 -> bushesLeafMatArray[abs(NodeMaterialsIndex[nodeCounterForNodeTextureScale] + 1)]
                        else -> listOfAllMaterials[NodeMaterialsIndex[nodeCounterForNodeTextureScale]]
                    }
                    val cachedMat =
                        (this.application as LegendsOfRaavana).assetManager.getFromCache(
                            MaterialKey(
                                mat
                            )
                        ) as Material?
                    // leaf materials are always loaded instead of taken from the cache
                    val fetchedMat = if(NodeMaterialsIndex[nodeCounterForNodeTextureScale]<0){
                        (this.application as LegendsOfRaavana).assetManager.loadMaterial(mat)!!
                    }else{
                        (cachedMat ?: (this.application as LegendsOfRaavana).assetManager.loadMaterial(mat))!!
                    }
                    // These settings change the material shared by every geometry under this
                    // child. UseInstancing is switched off for each leaf material.
                    if(NodeMaterialsIndex[nodeCounterForNodeTextureScale]<0){
                        if(NodeMaterialsIndex[nodeCounterForNodeTextureScale]<-2) {
                            fetchedMat.additionalRenderState.blendMode = RenderState.BlendMode.Alpha
                            // Fragments with alpha below 0.3 are discarded.
                            fetchedMat.setFloat("AlphaDiscardThreshold",0.3f)
                        }
                        fetchedMat.setBoolean("UseInstancing", false)
                    }
                    // Only direct Geometry grandchildren are handled, and deeper nodes are not
                    // visited.
                    if(nodeChild is Node){
                        nodeChild.children.forEach { nodeGrandChild ->
                            if(nodeGrandChild is Geometry){
                                LegendsOfRaavana.LODgeneratorForGeometryHelper(nodeGrandChild)
                                if(levelSceneFromCache == null){
                                    nodeGrandChild.mesh.scaleTextureCoordinates(
                                        nodeTextureScales[nodeCounterForNodeTextureScale]
                                    )
                                    TangentBinormalGenerator.generate(nodeGrandChild.mesh)
                                }
                                if (NodeMaterialsIndex[nodeCounterForNodeTextureScale] < -2) nodeGrandChild.queueBucket = RenderQueue.Bucket.Transparent
                                nodeGrandChild.material =fetchedMat
                            }
                        }
                    }else{
                        (nodeChild as Geometry).let { geometry ->
                            LegendsOfRaavana.LODgeneratorForGeometryHelper(geometry)
                            if(levelSceneFromCache == null){
                                geometry.mesh.scaleTextureCoordinates(
                                    nodeTextureScales[nodeCounterForNodeTextureScale]
                                )
                                TangentBinormalGenerator.generate(geometry.mesh)
                            }
                            if (NodeMaterialsIndex[nodeCounterForNodeTextureScale] < -2) geometry.queueBucket = RenderQueue.Bucket.Transparent
                            geometry.material =fetchedMat
                        }
                    }
                    nodeCounterForNodeTextureScale++

                }
            }else {
                // Here even leaf materials come from the cache when present, unlike in the node
                // branch above.
                val mat = when {
                    GeometryMaterialsIndex[vegMatCounter] < 0 -> bushesLeafMatArray[abs(GeometryMaterialsIndex[vegMatCounter] + 1)]
                    else -> listOfAllMaterials[GeometryMaterialsIndex[vegMatCounter]]
                }
                val fetchedMat =
                    (this.application as LegendsOfRaavana).assetManager.getFromCache(
                        MaterialKey(
                            mat
                        )
                    ) as Material? ?: (this.application as LegendsOfRaavana).assetManager.loadMaterial(
                        mat
                    )
                (child as Geometry).let { geometry ->
                    LegendsOfRaavana.LODgeneratorForGeometryHelper(geometry)
                    if (levelSceneFromCache == null) {
                        geometry.mesh.scaleTextureCoordinates(
                            textureScales[vegMatCounter]
                        )
                        TangentBinormalGenerator.generate(geometry.mesh)
                    }
                    if (GeometryMaterialsIndex[vegMatCounter] < -2) geometry.queueBucket = RenderQueue.Bucket.Transparent
                    geometry.material = fetchedMat
                }
                vegMatCounter++
            }
        }
        return levelScene
    }

    /**
     * Configures the emitter with the particle settings stored for VFXType.FireArrow and the
     * BLOODSPLATTER material, taking the sprite texture from the cache or loading it. The emitter
     * ends disabled and empty, and it is attached to emitterRootNode only if not already there.
     */
    protected fun configureBloodSplatter(){
        val particleData = VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow]!!
        val material = (this.application as LegendsOfRaavana).materialForEachVFXType[VFXType.BLOODSPLATTER]!!
       this.bloodSplatterEmitter.apply {
            this.setNumParticles(particleData.numParticles)
            this.material = material
            var textureV =
                this@LevelAppStateAbstract.application.assetManager.getFromCache(
                    TextureKey(
                        particleData.particlesSpriteSheetAddress
                    )
                ) as Texture?
            if (textureV == null) textureV =
                this@LevelAppStateAbstract.application.assetManager.loadTexture(
                    particleData.particlesSpriteSheetAddress
                )
            // The material comes from materialForEachVFXType, so the texture set here also applies
            // to every other user of that material.
            this.material.setTexture("Texture", textureV)
            this.setImagesX(particleData.spriteSizeX)
            this.setImagesY(particleData.spriteSizeY)
                    this.startColor = particleData.startColor
                    this.endColor = particleData.endColor

                this.setGravity(Vector3f.ZERO)
                this.lowLife = particleData.lowLifetime
                this.highLife = particleData.highLifetime
                this.particleInfluencer.initialVelocity = particleData.initialVelocity
                this.particleInfluencer.velocityVariation = 0f
                this.isSelectRandomImage = false
                this.startSize = particleData.startSize
                this.endSize = particleData.endSize
                this.particlesPerSec = particleData.particlesPerSec
                // A null face normal makes the particles face the camera.
                this.faceNormal = null
                this.isEnabled = false
            this.killAllParticles()
        }
        (this.application as LegendsOfRaavana).apply {
            if(!this.emitterRootNode.hasChild(this@LevelAppStateAbstract.bloodSplatterEmitter)) this.emitterRootNode.attachChild(this@LevelAppStateAbstract.bloodSplatterEmitter)
        }

    }

    // Ray casting: an odd number of edge crossings from a point outside the polygon means the player is inside.
    fun checkIfPlayerInsidePolyGon(playerLocXZ:Vector2f,polyGonKey:Int = -1,polyGon:Array<Vector2f>):Boolean{
        // Edge i runs from vertex i to vertex i+1, and the last edge closes back to vertex 0.
        // Cached lines are used when polyGonKey has a cache. The default key -1 has none, so lines
        // are computed each time.
        var intersectCount = 0
        for(i in polyGon.indices){
            if(i == polyGon.lastIndex){
                if(checkIfSegmentsIntersects(this.pointOutSidePolyGon,playerLocXZ,polyGon[i],polyGon[0],cachedCoefficientForPolyEdges[polyGonKey]?.get(i))) intersectCount++
            }else{
                if(checkIfSegmentsIntersects(this.pointOutSidePolyGon,playerLocXZ,polyGon[i],polyGon[i+1],cachedCoefficientForPolyEdges[polyGonKey]?.get(i))) intersectCount++
            }
        }
        // Odd count means inside. A ray crossing one edge gives 1, inside; crossing two gives 2,
        // outside.
        return (intersectCount and 1)==1
    }

    /**
     * Every key in mapOfAllPolyGons must be 1, 2 or 3, since the !! throws for a key without a
     * cache array.
     */
    fun buildCachedCoeffvalue(){
        polygonCheckContainer.mapOfAllPolyGons.forEach {
            it.value.forEachIndexed { index, vector2f ->
                when (index) {
                    it.value.lastIndex -> {
                        cachedCoefficientForPolyEdges[it.key]!![index] = findCoefficientforPoints(vector2f, it.value[0])
                    }
                    else -> {
                        cachedCoefficientForPolyEdges[it.key]!![index] = findCoefficientforPoints(vector2f, it.value[index+1])

                    }
                }
            }
        }
    }

    /**
     * Slots are set to null rather than removed, so the arrays keep their sizes. Segment tests
     * fall back to computing the line until the cache is built again.
     */
    fun clearCoeffCientCaches(){
        cachedCoefficientForPolyEdges.forEach {
            it.value.forEachIndexed { index,_ ->
                it.value[index] = null
            }
        }
    }

    // Coefficients a, b, c of the line a*x + b*y + c = 0 through both points.
    fun findCoefficientforPoints(edgeV1:Vector2f,edgeV2:Vector2f ):Array<Float>{
        // Example: (1,0) and (1,4) give a 4, b 0 and c -4, so the line is 4x - 4 = 0, that is x =
        // 1.
        val a = edgeV2.y - edgeV1.y
        val b = edgeV1.x - edgeV2.x
        val c = (edgeV2.x*edgeV1.y)-(edgeV1.x*edgeV2.y)
        return arrayOf(a,b,c)
    }

    /**
     * Each segment's endpoints are tested against the other segment's line, and same strict signs
     * rule out a crossing. Example: p1 (0,0), p2 (5,5) against the edge from (1,0) to (1,4). The
     * edge line x = 1 gives -4 and 16 for the endpoints. The line p1 to p2 gives 5 and -15 for the
     * edge ends, so both signs differ and the segments cross.
     */
    fun checkIfSegmentsIntersects(p1: Vector2f, p2: Vector2f,edgeV1:Vector2f,edgeV2:Vector2f,cachedCoeff:Array<Float>? =null):Boolean{

        val coEff = cachedCoeff ?: findCoefficientforPoints(edgeV1,edgeV2)
        val (a1,b1,c1) = coEff
        val l1p1 = a1*p1.x+b1*p1.y+c1
        val l1p2 = a1*p2.x+b1*p2.y+c1

        // An endpoint lying exactly on the line gives 0 and is not rejected, so touching counts as
        // crossing. A ray through a shared vertex can therefore count both edges that meet there.
        if((l1p2>0) && (l1p1>0)) return false
        if((l1p2<0) && (l1p1<0)) return false

        val (a2,b2,c2) = findCoefficientforPoints(p1,p2)

        val l2e1 = a2*edgeV1.x+b2*edgeV1.y+c2
        val l2e2 = a2*edgeV2.x+b2*edgeV2.y+c2

        if((l2e1>0) && (l2e2>0)) return false
        if((l2e1<0) && (l2e2<0)) return false

        // A zero determinant means the lines are parallel; having passed the sign tests, the
        // segments are then collinear. In that case they count as crossing only if their bounding
        // boxes overlap.
        return !((a1) * (b2) - (a2) * (b1) == 0f && (max(p1.x,p2.x) < min(edgeV1.x,edgeV2.x) || min(p1.x,p2.x) > max(edgeV1.x,edgeV2.x) || max(p1.y,p2.y) < min(edgeV1.y,edgeV2.y) || min(p1.y,p2.y) > max(edgeV1.y,edgeV2.y)))

    }



    /**
     * Does nothing once the mission is accomplished, during a level transition, or when there is
     * no boss. After the boss dies, the collectible shell is shown and pulses. The notification is
     * set only when none is showing. The mission counts as accomplished once the player comes
     * within collectibleDistanceMargin of the shell. While the boss lives, a visible shell is
     * hidden again.
     */
    open fun hasLevelMissionTaskBeingAccomplished(tpf:Float){
        (this.application as LegendsOfRaavana?)?.apply {
          if(!this@LevelAppStateAbstract.isMissionAccomplished && !this.levelTransitionInProgress){
              (bossAndGuardsControlMap[BossAndGuardEnum.BOSS])?.let {
                  if(it.npcData.npcGameState.isDead){
                      this.collectibleShellNode.cullHint = Spatial.CullHint.Dynamic
                      this.collectibleMaterial.setFloat("Time1",LegendsOfRaavana.collectibleMaterialTimer)
                      this.collectibleMaterial.setFloat("Time2",LegendsOfRaavana.collectibleMaterialTimer/1.02f)
                      // The shared timer counts down from 0.4. On the frame it reaches 0 or below,
                      // it is reset to 0.4 instead of being reduced.
                      if(LegendsOfRaavana.collectibleMaterialTimer<=0f){
                          LegendsOfRaavana.collectibleMaterialTimer = 0.4f
                      }else{
                          LegendsOfRaavana.collectibleMaterialTimer -= tpf
                      }
                      // The scale is 0.9 when the timer is 0 or 0.4, and peaks at 1.0 when it is
                      // 0.2, since sin(π/2) is 1.
                      val scaleC = sin(LegendsOfRaavana.collectibleMaterialTimer*FastMath.PI/0.4f)*0.1f + 0.9f
                      this.collectibleShellNode.localScale = Vector3f.UNIT_XYZ.mult(scaleC)

                      if(this.gameplayViewModel.textNotification.value == "")this.gameplayViewModel.setTextNotification("Mission Complete Collect the arrow ball \nin yellow orb near boss(red marker in map)\n to move to next level")
                      // Compares the player holder's local translation with the shell's world
                      // translation.
                      if(this.playerCharacterControl.npcData.holderNode.localTranslation.distance(this.collectibleShellNode.worldTranslation)<LevelAppStateAbstract.collectibleDistanceMargin) {

                          this@LevelAppStateAbstract.isMissionAccomplished = true
                      }

                  }else if(this.collectibleShellNode.cullHint == Spatial.CullHint.Dynamic){
                      this.collectibleShellNode.cullHint = Spatial.CullHint.Always
                  }

              }
              }
          }

    }

    open fun hasLevelMissionTaskFailed(){
        (this.application as LegendsOfRaavana).apply {
            // Mirrors the player's dead flag on every call, so a living player also clears the
            // failure. A failure always clears isMissionAccomplished.
            isMissionFailed = (this.playerCharacterControl.npcData.npcGameState.isDead)
            if(isMissionFailed){
               isMissionAccomplished = false
            }
        }

    }


}
