/*
 * Runs the game as a jME SimpleApplication on Android. simpleInitApp builds the scene sub-roots,
 * sounds, materials, GUI pictures, lights, sky, physics and the first level AppState, chosen from
 * the view model or the saved config; simpleUpdate then drives every frame. Each frame reads the
 * buttons, weapon, analog pad and transition flags from GameplayViewModel, moves and animates the
 * player on foot or on the horse, runs bow and mace attacks that damage NPCs, and posts health,
 * location and view direction back through LiveData. When a mission is completed, a screen-facing
 * curtain fades in and a coroutine waits; then transitionToNextLevelOnComplete is enqueued onto
 * the update thread, where it records progress in GameHelper.levelsJsonConfig and swaps the
 * attached level state. Many helpers read shared mutable fields and the companion object, and they
 * assume simpleInitApp has already run, because the lazy player control and materials need the
 * asset manager, root node and camera.
 */
package com.obraro.legendsofraavana.game

import android.content.Context
import com.jme3.anim.AnimComposer
import com.jme3.app.Application
import com.jme3.app.SimpleApplication
import com.jme3.app.state.BaseAppState
import com.jme3.asset.ModelKey
import com.jme3.asset.TextureKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.control.CharacterControl
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.collision.CollisionResults
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.input.controls.TouchListener
import com.jme3.input.controls.TouchTrigger
import com.jme3.input.event.TouchEvent
import com.jme3.input.event.TouchEvent.Type.DOWN
import com.jme3.input.event.TouchEvent.Type.MOVE
import com.jme3.input.event.TouchEvent.Type.TAP
import com.jme3.input.event.TouchEvent.Type.UP
import com.jme3.light.AmbientLight
import com.jme3.light.DirectionalLight
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Ray
import com.jme3.math.Transform
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Mesh
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.VertexBuffer
import com.jme3.scene.control.LodControl
import com.jme3.scene.instancing.InstancedNode
import com.jme3.scene.shape.Box
import com.jme3.scene.shape.Cylinder
import com.jme3.scene.shape.Quad
import com.jme3.scene.shape.Sphere
import com.jme3.texture.Texture
import com.jme3.ui.Picture
import com.jme3.util.SkyFactory
import com.jme3.util.TangentBinormalGenerator
import com.jme3.util.clone.Cloner
import com.obraro.legendsofraavana.Interfaces.LevelTouchHandlerAbstract
import com.obraro.legendsofraavana.Interfaces.TouchHandlerLevelWiseInterface
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.MountControlAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.walkDirection
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts.PlayerHorseControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.AgniLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.HaihayasAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.IndraLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KailashaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KishkindhaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.KuberaLankaAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.Mounts.MountStateInterface
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.SwargaEntryAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThePenanceAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VarunaLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VayuLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YakshaKingdomAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.YamaLokAppState
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaNPC
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.PlayerHorseMount
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaGuardianNPC
import com.obraro.legendsofraavana.data.WeaponListItem
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.AppControls.CameraControl
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.AppStates.NivatKavachaAppState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerChariotMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerHorseMountTouchHandler
import com.obraro.legendsofraavana.game.TouchHandlersSingleton.PlayerNPCTouchHandler
import java.nio.FloatBuffer
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import jme3tools.optimize.LodGenerator
import kotlin.Pair
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sin
import kotlin.random.Random
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One instance owns a whole game session. The view model is both the input side (buttons, pad,
 * weapon, transition flags read each frame) and the output side (health, location, mount button
 * and level posted back). In this class androidContext is used only to save the level
 * configuration, and clearSingleTonOnClose sets it to null.
 */
@Suppress("TooManyFunctions", "RedundantSuspendModifier", "TooGenericExceptionCaught")
class LegendsOfRaavana(
    androidContext: Context?,
    val gameplayViewModel: GameplayViewModel,
) :
    SimpleApplication() {

  // Shared constants and mutable state of the game class live in its companion object,
  // set up once when the class loads: NPC holder names, camera offsets, animation masks, lighting colours
  // and directions, and the weapon-to-effect lookup tables.
  companion object {

    /**
     * Several of these names also appear as string literals inside this class, for example
     * "Stand", "BowAttack", "EmitterRootNode" and the sound paths. Renaming a clip or file here
     * alone therefore does not change those calls.
     */
    const val ArrowSoundFileName = "Sounds/Arrow.ogg"
    const val GROUP_POLYGON_CHECK_INTERVAL = 5.5f
    const val LAST_PASSED_LEVEL_FOR_KING = 4
    const val LRShootZoneAngleInDegrees = 45.0f
    const val LRShootZoneDistance = 5.0f
    const val LRShootZoneHeightDiff = 0.5f
    const val MAX_INTERVAL_BETWEEN_NPC_SHOOT = 20.0f
    const val MISSION_FAILED_RELAUNCH_DELAY = 5000L
    const val NpcMultiThowableRootNodeName = "NpcMultiThrowableRootNode"
    const val PI_BY_EIGHT = 0.3926991f
    const val PLAYER_PATH_TRACE_INTERVAL = 1.5f
    const val ThrowSoundFileName = "Sounds/Throw.ogg"
    const val TrishulThrowSoundFileName = "Sounds/TrishulShoot.ogg"
    const val agniGunAttackAnimName = "AgniGunAttack"
    const val airaavatMountMarker = "ElephantMountOriginMarker.001"
    const val ambientNatureSoundFileName = "Sounds/AmbientBackground.ogg"
    const val armourhitMetalSoundFileName = "Sounds/ArmourHit.ogg"
    const val arrowEnergyBallObjectName = "ArrowBall"
    const val arrowNameCheck = "Arrow"
    const val bowAttackAnimName = "BowAttack"
    const val bowPullAnimName = "BowPullOnly"
    /**
     * The same 0.7 release point is written as a literal in playerBowArrowShootHelper, where the
     * arrow leaves once the draw passes 70% of the BowAttack length.
     */
    const val bowRigShootFrameLengthAtRelease = 0.7f
    const val cameraNodeName = "Camera"
    const val creeperCloseThrowAttackAnimName = "CloseAttack"
    const val creeperStandAnimName1 = "Stand1"
    const val creeperStandAnimName2 = "Stand2"
    const val creeperThrowAttackAnimName = "Attack1"
    const val dandaVFXAttackAnimName = "DandaVFXAttack"
    const val deadThrowLRVFXAnimName = "DeadThrowLRVFX"
    const val emitterRootNodeName = "EmitterRootNode"
    const val hitLeftRightStabAnimName = "HitLeftRightStab"
    const val hitObjectAttachNodeName = "spine_hit_object_attachnode"
    const val hitObjectGeomName = "hitObject"
    const val hitThrowVFXAnimName = "HitThrowVFX"
    const val horseMountMarker = "HorseMountMarker"
    const val jumpAnimName = "Jump"
    const val kuberaArmySaddleBowAttack = "SaddleBowAttack"
    const val kuberaArmySaddleThrowAttack = "SaddleThrowAttack"
    const val leftRightAttackAnimName = "LeftRightAttack"
    const val levelSceneRootNodeName = "LevelSceneRootNode"
    const val levelTerrainRootNodeName = "LevelTerrainRootNode"
    const val lizardAttackAnimName = "Attack"
    const val max_Height_For_Heuristic_Cost_1 = 7.0f
    const val mountAnimName = "mount"
    const val mountBowAttackAnimName = "mountBowAttack"
    const val mountThrowAttackAnimName = "mountThrowAttack"
    /**
     * simpleUpdate uses the same 5.0 as a literal when deciding whether the mount button is shown.
     */
    const val mountTriggerRadius = 5.0f
    const val mountVfxPoseAnimName = "mountVFXPose"
    const val mountsRootNodeName = "MountsRootNode"
    const val npcMarkerChangeDistance = 1.35f
    const val npcMarkerLengthThresholdPercent = 0.05f
    const val npcMarkerStrayDistanceMargin = 3.5f
    const val npcRootNodeName = "NPCRootNode"
    const val npcVFXShootSoundFileName = "Sounds/npcVfxShoot.ogg"
    const val playerFootStepSoundFileName = "Sounds/FootStep.ogg"
    const val playerLeftRightStabAnimLengthHit = 0.68f
    const val playerMountsRootNodeName = "playerMountsRootNode"
    const val playerOnDeadSoundFileName = "Sounds/OnDead.ogg"
    const val playerOnHitSoundFileName = "Sounds/OnHit.ogg"
    const val playerRootNodeName = "PlayerRootNode"
    /**
     * maceShootHelper fires the player's shockwave at the same half-length point of the clip,
     * written there as a literal.
     */
    const val playerShockwaveHitAnimLengthFactor = 0.5f
    /**
     * Same 30 units as maxBlastRadiusDistance in npcHelperForHealthAndAnimUpdateIfInBlastRadius,
     * which scales blast damage by distance.
     */
    const val playershockwaveBlastRadius = 30.0f
    const val portalDistanceMarginMin = 5.5f
    const val pushpakaMountMarker = "PushkapaAttachMarker"
    const val raavanaLeftRightSwooshSoundFileName = "Sounds/RaavanLeftRightSwoosh.ogg"
    const val raavanaShockwaveSoundFileName = "Sounds/RaavanShockwave.ogg"
    const val rightWalk45AnimName = "RightWalk45"
    const val rightWalk90AnimName = "RightWalk90"
    const val runAnimName = "Run"
    const val shockwaveAttackAnimName = "ShockwaveAttack"
    /**
     * A single emitter shared through the companion. simpleInitApp creates it,
     * configureShockwaveParticle sets it up, and cleanShockwaveEmitter detaches it and sets it
     * back to null. The player's own shockwave uses the separate npcData.shockwaveEmitter instead.
     */
    var shockwaveEmitter: ParticleEmitter? = null
    const val standAnimName = "Stand"
    const val suryaChariotMountMarker = "SuryaRathaMountMarker.001"
    const val thowableRootNodeName = "ThrowableRootNode"
    /**
     * maceShootHelper releases a VFX throw at the same 22% of the ThrowAttack length, written
     * there as a literal.
     */
    const val throwAnimLengthAtRelease = 0.22f
    const val throwAttackAnimName = "ThrowAttack"
    const val totalWeaponVFXEffect = 3
    const val varunaCrawlAnimName = "Crawl"
    const val varunaCrawlStandAnimName = "CrawlStand"
    const val varunaRiseUpAnimName = "RiseUp"
    const val vegetationInstanceNodeName = "VegetationInstanceNodeName"
    const val vegetationRootNodeName = "VegetationPhysicsGeomRootNode"
    const val vfxPoseAnimName = "VFXPose"
    const val vfxWeaponLoadingTime = 2.5f
    const val walkAnimName = "Walk"
    /**
     * Child indices 1 and 2 of the player's rig node; weaponChangeUpdateHelper uses them as
     * literal indices for the bow slot and the melee slot.
     */
    const val weaponLHandAttachNodeIndex = 1
    const val weaponLHandAttachNodeName = "weapon.L_attachnode"
    const val weaponRHandAttachNodeIndex = 2
    const val weaponRHandAttachNodeName = "weapon.R_attachnode"

        val listOfNPCHolderWithHitObject =
            listOf(
                "KishkindhaMaceVaanarNPCHolder",
                "KishkindhaBowVaanarNPCHolder",
                "KishkindhaBaaliNPCHolder",
                "YamaLizardNPCHolder",
                "VarunaArmyHolder",
                "TigerDaanavNPCHolder"
            )
        /**
         * One mutable vector shared through the companion. simpleInitApp writes the unmounted z
         * into it before handing it to the camera control, so any other write changes what every
         * later reader sees.
         */
        val cameraNodeTranslation = Vector3f(0.0f, 4.0f, -7.0f)
        /**
         * Camera distance behind the player: -7 on foot and -11 mounted, which puts the camera 4
         * units further back while riding.
         */
        const val cameraNodeUnmountedZTranslation = -7.0f
        const val cameraNodeMountedZTranslation = -11.0f
        val cameraNodeInitialRotation = Quaternion().fromAngleAxis(0.061086524f, Vector3f.UNIT_X)
        val cameraNodeNearPointTranslation = Vector3f(0.0f, 3.2f, 0.0f)
        const val appendedVFXName = "ONLYVFX"

        const val lowerBodyLayerName = "LowerBody"
        const val upperBodyLayerName = "UpperBody"
        val lowerBodyBoneNameListArmatureMask =
            listOf(
                "shin.L", "shin.R", "thigh.L", "thigh.R",
                "foot.L", "foot.R", "toe.L", "toe.R", "pelvis.L", "pelvis.R"
            )
        const val onlySpineBoneArmatureMask =
            "spine"

        const val SpineBoneToRotateArmatureMask =
            "spine.001"

        val hitAnimStartRandom = arrayOf(0.68f, 0.91f, 0.90f)

        val hitAnimStartRandomForSimpleNPC = arrayOf(0f, 0.6f)

        val lightBlueSun =ColorRGBA(0.654902f,0.99215686f,0.98039216f,1.0f)
        val lightOrangeSun =ColorRGBA(0.982f,0.887f,0.5211f,1.0f)
        val lightYellowSun =ColorRGBA(1.0f,0.867f,0.305f,1.0f)

        val lightsArray = arrayOf(lightBlueSun, lightOrangeSun, lightYellowSun)

        /**
         * Three normalised sun directions, normalised in place once when the companion loads;
         * lightsArray above also has three entries.
         */
        val sunLightDirection = arrayOf(
            Vector3f(-0.5f, -1.5f, -0.5f).normalizeLocal(),
            Vector3f(-0.5f, -0.5f, -1.5f).normalizeLocal(),
            Vector3f(-1.5f, -0.5f, -0.5f).normalizeLocal()
        )

        const val spriteSheetBaseAddress = "Textures/Effects/"

        /**
         * Built once when the companion loads. Every lookup uses `!!`, so a VFXType missing from
         * mapOfVFXTypeToParticleData makes the companion fail to initialise, and with it the first
         * use of the class. Several weapons share one effect; for example, KUBERABOW, KUBERAARROW
         * and AGNIARMYDANDA all map to the FireArrow2 data.
         */
        val weaponVFXEmitterMap = mapOf(
            WeaponType.BowFireArrow to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow]!!,
            WeaponType.FireArrow2 to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow2]!!,
            WeaponType.ArrowGreenEnergyBalls to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,
            WeaponType.ArrowWaterBall to VFXType.mapOfVFXTypeToParticleData[VFXType.WaterBall]!!,
            WeaponType.ArrowCrystalBall to VFXType.mapOfVFXTypeToParticleData[VFXType.CrystalBall]!!,
            WeaponType.ArrowElectricityBall to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricityBall]!!,
            WeaponType.COMMONSHOCKWAVE to VFXType.mapOfVFXTypeToParticleData[VFXType.DirtShockwave]!!,
            WeaponType.FLATWARPSHOCKWAVE to VFXType.mapOfVFXTypeToParticleData[VFXType.FlatWarpShockwave]!!,
            WeaponType.NIVATKAVACHASBOSSDANDA to VFXType.mapOfVFXTypeToParticleData[VFXType.WaterBall]!!,
            WeaponType.DAITYABOSSWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.CrystalBall]!!,
            WeaponType.KUBERABOW to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow2]!!,
            WeaponType.KUBERAARROW to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow2]!!,
            WeaponType.KAILASHANANDIDANDA to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,
            WeaponType.KAILASHANANDIDANDA to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,
            WeaponType.KISHKINDHABOW to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow]!!,
            WeaponType.KISHKINDHAARROW to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow]!!,

            WeaponType.HAIHAYASARJUNAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricSparks]!!,
            WeaponType.HAIHAYASARJUNACHAKRA to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricSparks]!!,
            WeaponType.YAKSHAARMYWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.CrystalBall]!!,
            WeaponType.YAMALIZARDDUMMYWEAPONFORVFX to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,
            WeaponType.YAMABUFFALOWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,
            WeaponType.YAMADEVADANDA to VFXType.mapOfVFXTypeToParticleData[VFXType.GreenEnergyBalls]!!,

            WeaponType.SWARGAENTRYARMYWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricityBall]!!,

            WeaponType.AGNIARMYDANDA to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow2]!!,
            WeaponType.AGNIDEVAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.FireArrow]!!,

            WeaponType.VAYUARMYBLADE to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricSparks]!!,
            WeaponType.VAYUDEVABLADE to VFXType.mapOfVFXTypeToParticleData[VFXType.TornadoShockwave]!!,
            WeaponType.VAYUDEVAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.TornadoShockwave]!!,

            WeaponType.VARUNAARMYWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.WaterBall]!!,
            WeaponType.VARUNAARMYWEAPONTOOTH to VFXType.mapOfVFXTypeToParticleData[VFXType.WaterBall]!!,

            WeaponType.VARUNADEVAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.WaterBall]!!,
            WeaponType.INDRADEVAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.ElectricityBall]!!,
            WeaponType.INDRADEVAWEAPONSTATICBOLT to VFXType.mapOfVFXTypeToParticleData[VFXType.StaticBolt]!!,

            WeaponType.SURYADEVAWEAPON to VFXType.mapOfVFXTypeToParticleData[VFXType.SUNFIREBALL]!!,
            WeaponType.SURYADEVACHAKRA to VFXType.mapOfVFXTypeToParticleData[VFXType.SUNFIREBALL]!!,
        )

        var collectibleMaterialTimer = 0.4f

        /**
         * Shared countdown for the arrow ball material. simpleUpdate feeds it to the Time1 and
         * Time2 parameters every frame and wraps it back to 0.65 when it reaches 0.
         */
        var arrowBallMaterialTimer = 0.65f

        val hasStrayedRatioRandom = arrayOf(0.7f, 0.8f, 0.90f)


        /**
         * A fixed-length trail of the player's last 15 positions, newest first. It starts as 15
         * nulls, and simpleUpdate adds one entry at the front and removes one at the back each
         * frame, so the size never changes. Readers must allow for null entries during the first
         * frames.
         */
        val playerPathTrace = ArrayDeque(List<Vector3f?>(15) { null })
        /**
         * Only key 1 is defined; its pair holds 0.0018 and 0.0055, the same values the two LOD
         * helpers below use as their default tris-per-pixel.
         */
        val mapOfLODTrisPerPixel  = mapOf<Int,Pair<Float,Float>>(
            1 to Pair(0.0018f, 0.0055f),


        )

        // Attaches a LodControl to every geometry below the node that already has LOD levels
        fun LODgeneratorHelper(
            parentNode: Node,
            lodArray: Array<Float> = arrayOf(0.3f, 0.5f, 0.8f),
            reductionMethod: LodGenerator.TriangleReductionMethod = LodGenerator.TriangleReductionMethod.PROPORTIONAL,
            trisPerPixel: Float = 0.0055f
        ) {
            // Only geometries whose mesh already has LOD levels get a LodControl. Meshes without
            // levels are skipped, so the levels have to exist in the asset or be generated
            // beforehand. The control then switches between those levels at the given
            // tris-per-pixel value.
            parentNode.depthFirstTraversal { spatial ->
                if (spatial is Geometry) {
                    if (spatial.mesh.numLodLevels != 0) {
                        val control = LodControl()
                        control.setTrisPerPixel(trisPerPixel)
                        spatial.addControl(control)
                    }
                }
            }
        }

        /**
         * Reverses LODgeneratorHelper by removing the LodControl, matched by class, from each
         * geometry that has LOD levels; other controls on the geometry stay.
         */
        fun removeLODControl(parentNode: Node) {
            parentNode.depthFirstTraversal { spatial ->
                if (spatial is Geometry) {
                    if (spatial.mesh.numLodLevels != 0) {
                        spatial.removeControl(LodControl::class.java)
                    }
                }
            }
        }

        // Attaches a LodControl to the geometry if it already has LOD levels
        fun LODgeneratorForGeometryHelper(
            geom: Geometry,
            lodArray: Array<Float> = arrayOf(0.3f, 0.5f, 0.75f),
            reductionMethod: LodGenerator.TriangleReductionMethod = LodGenerator.TriangleReductionMethod.PROPORTIONAL,
            trisPerPixel: Float = 0.0018f
        ) {
            // Same rule as LODgeneratorHelper, for one geometry, with a finer default of 0.0018
            // tris per pixel.
            if (geom.mesh.numLodLevels != 0) {
                val control = LodControl()
                control.setTrisPerPixel(trisPerPixel)
                geom.addControl(control)
            }
        }
  }

    var isRendererLoaded = false
    /**
     * The crosshair GUI node holds the outer picture at child 0 and the inner one at child 1.
     * simpleUpdate passes child 1 as a Picture to innerCrossHairScaling, so this order must hold.
     */
    val crossHairNode = Node("crossHair")
    /**
     * The health bar uses the same layout, outer frame at child 0 and inner fill at child 1, which
     * is what showHealthBar reads.
     */
    val healthBarNode = Node("healthBar")
    /**
     * Holder for the full-screen fade curtain; simpleUpdate places it in front of the camera every
     * frame, whether or not a fade is running.
     */
    val transitionCurtainNode = Node("TransitionCurtain")

    /**
     * Created on first use. The fade helpers change only its Diffuse colour, whose alpha decides
     * how opaque the curtain is.
     */
    val transitionCurtainmaterial by lazy {
        val material = Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
        material
    }

    /**
     * Holds the on-hit aura picture. It is hidden at start and hidden again on jumps and on
     * mission completion.
     */
    val playerOnHitAuraGuiNode = Node()

    /**
     * Fixed sub-roots, all attached under rootNode in simpleInitApp, so each category (terrain,
     * scene, NPCs, player, emitters, throwables, mounts, vegetation physics) can be filled or
     * cleared without touching the others.
     */
    val levelTerrainRootNode = Node("LevelTerrainRootNode")

    val levelSceneRootNode = Node("LevelSceneRootNode")

    /**
     * Physics controls of the tree boxes, in the same order as the tree models under instanceNode;
     * repositionVegetation pairs entry i with instanceNode child i.
     */
    val vegetationPhysicsGeometries = mutableListOf<RigidBodyControl>()
    val vegetationPhysicsGeomRootNode = Node("VegetationPhysicsGeomRootNode")
    /**
     * Tree models go here; createVegetation calls instance() after filling it, so trees that share
     * a mesh and material are drawn as instances.
     */
    val instanceNode = InstancedNode("VegetationInstanceNodeName")
    val npcRootNode = Node("NPCRootNode")
    val playerRootNode = Node("PlayerRootNode")
    /**
     * configureShockwaveParticle and cleanShockwaveEmitter find this node under rootNode by the
     * name "EmitterRootNode", so the name and the companion's emitterRootNodeName must stay equal.
     */
    val emitterRootNode = Node("EmitterRootNode")
    val throwableRootNode = Node("ThrowableRootNode")
    val NpcMultiThrowableRootNode = Node("NpcMultiThrowableRootNode")
    val mountRootNode = Node("MountsRootNode")
    val playerMountRootNode = Node("playerMountsRootNode")
    /**
     * Set only by loadPlayerMountIfLevelallows; null means the player has no horse on this level,
     * and every mount path checks for null first.
     */
    var playerMountControl: PlayerHorseControl? = null
    /**
     * The node the camera control moves relative to the player; it is created here and passed to
     * CameraControl.getInstance.
     */
    val cameraNode = Node("Camera")
    /**
     * Both lights are created lazily and added to rootNode in simpleInitApp, which also sets their
     * colours.
     */
    val sun: DirectionalLight by lazy { DirectionalLight() }
    val al: AmbientLight by lazy { AmbientLight() }

    /**
     * Attached in simpleInitApp before any level state, so a level can add bodies to its physics
     * space when it initialises.
     */
    val bulletAppState: BulletAppState by lazy { BulletAppState() }
    /**
     * Built on first access, which is in simpleInitApp after the asset manager, root node, render
     * manager and camera exist; touching it before that would pass engine objects that are not yet
     * set up. The starting weapon is the view model's current weapon or SIMPLEMACE, and the last
     * passed level comes from the saved config, or null without one.
     */
    val playerCharacterControl: PlayerCharacterControl by lazy {
        val pathFindingMapsContainer = LevelAppStateAbstract.PathFindingMapsContainer()
        val polygonCheckContainer = LevelAppStateAbstract.PolygonCheckContainer()
        PlayerCharacterControl(
            pathFindingMapsContainer,
            polygonCheckContainer,
            assetManager,
            rootNode,
            bulletAppState,
            renderManager,
            gameplayViewModel.currentWeapon?.weaponType ?: WeaponType.SIMPLEMACE,
            null,
            null,
            materialForEachVFXType,
            camera,
            gameplayViewModel,
            GameHelper.levelsJsonConfig?.lastPassedLevel?.get(),
        )
    }


    /**
     * Collectible holder: child 0 is the glowing sphere shell and child 1 the arrow model. Hiding
     * the node hides both, and it starts hidden.
     */
    val collectibleShellNode = Node("collectibleShell")
    /**
     * Portal cylinder holder. It starts hidden and is hidden again at each level transition.
     */
    val portalNode = Node("portalNode")
    /**
     * Loaded on first use. The cached model is used when present, otherwise the file is loaded;
     * either way it is cast to Node.
     */
    private val collectibleArrowNode by lazy {
        (assetManager.getFromCache(ModelKey("Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o"))
            ?: assetManager.loadModel("Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o")) as Node
    }
    /**
     * Custom lightning material for the collectible shell; simpleInitApp sets its colours,
     * textures and alpha blending.
     */
    val collectibleMaterial by lazy {
        Material(
            assetManager,
            "MatDefs/LightningCustom.j3md"
        )
    }
    private val portalMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
    }
    /**
     * Same custom definition, used for arrow balls. simpleUpdate drives its Time1 and Time2 each
     * frame, and the player's npcData receives this instance in simpleInitApp.
     */
    val arrowBallMaterial by lazy {
        Material(
            assetManager,
            "MatDefs/LightningCustom.j3md"
        )
    }

    /**
     * Plain lit material for the tree physics boxes. Those boxes have CullHint.Always, so its
     * colours are never drawn.
     */
    private val treesPhysicsMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Light/Lighting.j3md"
        )
    }
    /**
     * Loaded on first use. createVegetation uses bark2 and leaf2, which simpleInitApp switches to
     * instanced rendering with linear fog.
     */
    private val treesBark1Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/bark1.j3m") }
    private val treesBark2Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/bark2.j3m") }
    private val treesLeaf1Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/Leaf1.j3m") }
    private val treesLeaf2Material by lazy { assetManager.loadMaterial("Materials/Generated/TreesAndBush/Leaf2.j3m") }
    /**
     * Replaced in updateSky; simpleInitApp gives the first sky a LessOrEqual depth test.
     */
    var sky: Geometry? = null

    /**
     * Scope on the IO dispatcher for timed work, such as the level transition delay and the weapon
     * fallback. Work launched here hands scene changes back through enqueue. SupervisorJob keeps
     * one failing child from cancelling the others, and the handler only prints the stack trace.
     */
    val mainScope =
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        })
    /**
     * Scope on the Main dispatcher, used to hide the shockwave emitter after a delay; quitGame
     * cancels both scopes.
     */
    private val collisionDetectionScope =
        kotlinx.coroutines.CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        })

    /**
     * Attached in simpleInitApp and given levelChangeCleanup on every level change.
     */
    private val throwableWeaponAppState: ThrowableWeaponsAppState by lazy {
        ThrowableWeaponsAppState()
    }

    //it holds states of all the levels
    private val listOfLevelStates = mutableListOf<LevelAppStateAbstract>()
    /**
     * Fetched once in simpleInitApp and added as a control to the player's holder node, after the
     * player control.
     */
    var camControl: CameraControl? = null
    /**
     * True from the frame a mission is accomplished until the next level is loaded; simpleUpdate
     * checks it so a completed mission starts only one transition.
     */
    var levelTransitionInProgress = false
    var androidContext: Context? = androidContext
    /**
     * Reading any of these lateinit properties before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initialCrossNodePosition: Vector3f
    /**
     * Both static bodies are created with mass 0 at the start of simpleInitApp, before any level
     * can read them.
     */
    lateinit var staticLevelTerrainPhysicsControl: RigidBodyControl
    lateinit var staticLevelScenePhysicsControl: RigidBodyControl
    /**
     * Handler singletons keyed 1 to 3; clearSingleTonOnClose walks the values to clear each
     * singleton by reflection.
     */
    private val mapOfTouchHandlers by lazy {
        mutableMapOf(
            1 to PlayerNPCTouchHandler.getInstance(this),
            2 to PlayerHorseMountTouchHandler.getInstance(this),
            3 to PlayerChariotMountTouchHandler.getInstance(this),
        )
    }

    /**
     * Base particle material; materialForEachVFXType either shares it or deep-clones it per VFX
     * type.
     */
    val particleMaterial by lazy {
        Material(
            assetManager,
            "Common/MatDefs/Misc/Particle.j3md"
        )
    }

    /**
     * Set once the final sub level of level 9 is completed.
     */
    var isGameOver = false
    private val touchListener by lazy { myTouchListener(this) }
    private val touchMapping = "Touch"
    /**
     * Wall-clock milliseconds of the last picking test that ran; detectHitObjectNPCCollision
     * refuses new tests within 750 ms while the previous one found a hit.
     */
    var lastPickingCollisionTime: Long = 0L
    /**
     * Seconds since the crosshair pulse began; innerCrossHairScaling resets it to 0 when the pulse
     * ends.
     */
    var elaspedCrossHairScaleTime = 0f
    /**
     * Cache of melee weapon models with their hand-slot transforms, filled by
     * getWeaponNodeFromMap. Each type keeps one Node instance, and a jME spatial has one parent,
     * so attaching it elsewhere removes it from the hand slot.
     */
    private val mapOfWeaponNodes = mutableMapOf<WeaponType, Pair<Node, Transform>>()

    // VFX types with vfx == 0 share the particle material, all others get their own deep clone of it
    val materialForEachVFXType: Map<VFXType, Material> by lazy {
        // The clones give each VFX type a material of its own, so a texture set on one does not
        // change the others. Types that share the base material also share any texture set on it.
        val map = mutableMapOf<VFXType, Material>()
        for (type in VFXType.entries) {
            if (type != VFXType.NONE) {
                if (type.vfx == 0) {
                    map[type] = particleMaterial
                    continue
                }
                map[type] = Cloner.deepClone(particleMaterial)
            }
        }
        map.toMap()
    }


    /**
     * One smoother for horizontal and one for vertical drag deltas; simpleUpdate reads one average
     * from each per frame while a move is detected.
     */
    val dxMoveSmoother = TouchMoveSmoother()
    val dyMoveSmoother = TouchMoveSmoother()
    /**
     * The ambient loop is streamed (DataType.Stream) rather than loaded whole; the effect sounds
     * below are fully loaded with DataType.Buffer.
     */
    val ambientNatureSound by lazy {
        AudioNode(
            assetManager, "Sounds/AmbientBackground.ogg",
            AudioData.DataType.Stream
        )
    }
    val playerFootStepSound by lazy {
        AudioNode(
            assetManager, "Sounds/FootStep.ogg",
            AudioData.DataType.Buffer
        )
    }
    val playerOnHitSound by lazy {
        AudioNode(
            assetManager, "Sounds/OnHit.ogg",
            AudioData.DataType.Buffer
        )
    }
    val playerOnDeadSound by lazy {
        AudioNode(
            assetManager, "Sounds/OnDead.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val arrowSound by lazy {
        AudioNode(
            assetManager, "Sounds/Arrow.ogg",
            AudioData.DataType.Buffer
        )
    }
    private val throwSound by lazy {
        AudioNode(
            assetManager, "Sounds/Throw.ogg",
            AudioData.DataType.Buffer
        )
    }

    private val raavanaShockwaveSound by lazy {
        AudioNode(
            assetManager, "Sounds/RaavanShockwave.ogg",
            AudioData.DataType.Buffer
        )
    }

    private val raavanaLeftRightSwooshSound by lazy {
        AudioNode(
            assetManager, "Sounds/RaavanLeftRightSwoosh.ogg",
            AudioData.DataType.Buffer
        )
    }
    /**
     * Uses the sound file named by NPCAbstract.npcHitSoundName, not a path from this class's
     * constants.
     */
    val armourHitSound by lazy {
        AudioNode(
            assetManager, NPCAbstract.npcHitSoundName,
            AudioData.DataType.Buffer
        )
    }

    /**
     * Checks whether the collision detection is in progress.
     */
    var collisionDetectionInProgress = false

    /**
     * Set once an arrow has been released during the current bow draw and cleared when the draw
     * ends, so one draw fires only one arrow.
     */
    var throwHasBeenCalled = false

    /**
     * Whether a move touch event has been detected.
     */
    var isMoveTouchEventDetected = false

    /**
     * When movement has happened for the first time
     */
    var hasUpdatedViewDirectionOnce = false

    /**
     * When movement is happening while the player is mounted
     */
    var hasUpdatedViewDirectionWhenMounted = false

    /**
     * Touch movement values on the x-axis and y-axis
     */
    var dx = 0.0f
    var dy = 0.0f

    /**
     * The level AppState attached to the state manager. It is set in simpleInitApp and swapped
     * only in transitionToNextLevelOnComplete.
     */
    var currentLevelState: LevelAppStateAbstract? = null

    /** Mount controls of the current level's boss and guards; empty on levels without mounts. */
    val levelMountControlList: List<MountControlAbstract> get() = (currentLevelState as? MountStateInterface)?.let { listOfNotNull(it.bossMountControl) + it.guardMountControlMap.values } ?: emptyList()

    /**
     * The touch handler for the current level
     */
    var currentTouchHandler: TouchHandlerLevelWiseInterface? = null

    /**
     * Builds everything the frame loop relies on. The order matters: static bodies, sounds,
     * materials, GUI, input, lights, sky, scene sub-roots, collectible, shockwave emitter, level
     * state, camera, player, transition curtain, optional horse and portal.
     */
    override fun simpleInitApp() {
        // Mass 0 makes both bodies static. The lateinit fields are set first so that no later step
        // can read them unset.
        staticLevelScenePhysicsControl = RigidBodyControl(0f)
        staticLevelTerrainPhysicsControl = RigidBodyControl(0f)
        // The fly-by camera stays off so touch input drives the camera. detectCollision and
        // detectHitObjectNPCCollision switch to the plain camera ray only when it is on.
        flyByCamera.isEnabled = false
        flyByCamera.moveSpeed = 100f
        setDisplayStatView(false)
        setDisplayFps(true)
        // A far plane of 6000 units keeps the sky and distant terrain drawn beyond the 4000-unit
        // end of the linear fog.
        cam.frustumFar = 6000f


        // audio sets
        with(ambientNatureSound) {
            // Non-positional, so the volume does not depend on where the listener is; each sound
            // below is also set non-positional.
            isPositional = false
            isLooping = true
            volume = 0.75f
            // Only the ambient loop starts here; the other sounds play on demand.
            play()
        }

        // Looping, so analogMovementHelper starts it once when running begins and stops it when
        // the player stands, walks, jumps or shoots.
        with(playerFootStepSound) {
            isPositional = false
            maxDistance = 150f
            isLooping = true
            volume = 1.75f
        }

        with(playerOnHitSound) {

            isPositional = false
            isLooping = false

        }

        with(playerOnDeadSound) {
            isPositional = false
            isLooping = false
        }

        // One-shot effect sounds. The simpleUpdate and attack helpers play them only when they are
        // not already playing, so rapid repeats do not restart a sound midway.
        with(arrowSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(throwSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(raavanaShockwaveSound) {
            isPositional = false
            isLooping = false
            maxDistance = 100f

        }
        with(raavanaLeftRightSwooshSound) {
            isPositional = false
            isLooping = false
            maxDistance = 30f
        }
        with(armourHitSound) {
            isPositional = false
            isLooping = false
            maxDistance = 50f
            volume = 1f
        }

        //materials sets
        with(treesPhysicsMaterial) {

            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(0.4f, 0.6f, 0.4f, 1.0f))
            setColor("Specular", ColorRGBA(0.0f, 0.6f, 0.0f, 1.0f))

        }
        // Trees are drawn through instanceNode, so bark and leaf need UseInstancing. Fog fades
        // linearly between 400 and 4000 units toward light grey.
        with(treesBark2Material) {

            setBoolean("UseFog",true)
            setColor("FogColor", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setVector2("LinearFog",Vector2f(400f,4000f))
            setBoolean("UseInstancing",true)
        }

        with(treesLeaf2Material) {

            setBoolean("UseFog",true)
            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("FogColor", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setVector2("LinearFog",Vector2f(400f,4000f))
            setBoolean("UseInstancing",true)
            // Leaves are alpha cards: blending is on, back-face culling is off so both sides draw,
            // and fragments below 0.3 alpha are discarded.
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

            setFloat("AlphaDiscardThreshold",0.3f)
        }

        // Gui Nodes add to its parent node
        initGuiNodes(
            crossHairNode,
            addressOuter = "guiNode/CursorOuter512.png",
            nameInner = "CrossHairInner",
            addressInner = "guiNode/CursorInner512.png",
            width = settings.width / 10f,
            height = settings.width / 10f,
            )
        // The health bar pictures are width/10 by height/10 and start centred. They are hidden
        // until showHealthBar moves them over an NPC. The crosshair above is square, width/10 on
        // both sides.
        initGuiNodes(
            healthBarNode,
            "HealthOuter",
            "guiNode/HealthBarOuter512.png",
            "HealthInner",
            "guiNode/HealthBarInner512.png",
            settings.width / 10f,
            settings.height / 10f,

            )
        hideHealthBar()

        // The aura spans the middle third of the screen width and the bottom two thirds of its
        // height; at 1920x1080 that is 640 by 720, starting at x = 640.
        val playerAura = Picture("playerAura")
        playerAura.setImage(assetManager, "guiNode/PlayerOnHitAura512.png", true)
        playerAura.setWidth(settings.width / 3f)
        playerAura.setHeight((settings.height / 1.5f).toFloat())
        playerAura.setPosition(settings.width / 3f, 0f)

        // Index 0 keeps the picture the first child of the aura node; the node is attached to
        // guiNode only once.
        playerOnHitAuraGuiNode.attachChildAt(playerAura, 0)
        if (!guiNode.hasChild(playerOnHitAuraGuiNode)) {
            guiNode.attachChild(playerOnHitAuraGuiNode)
        }
        playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

        //Input mapping
        inputManager.addMapping(touchMapping, TouchTrigger(0))
        // A single mapping named Touch sends every touch to myTouchListener, which forwards it to
        // the current touch handler.
        inputManager.addListener(touchListener, touchMapping)

        // Lights Set
        al.color = ColorRGBA.White.mult(0.9f)
        // The sun is a blue tint scaled by 4, so it is much brighter than the 0.9 white ambient
        // light.
        sun.color = ColorRGBA.fromRGBA255(118, 118, 250, 1).mult(4f)
        sun.direction = Vector3f(-0.85f, -1.5f, -0.5f).normalizeLocal()

        rootNode.addLight(al)
        rootNode.addLight(sun)

        // Sky Set
        sky = SkyFactory.createSky(
            assetManager,
            "Textures/snowsky.png",
            SkyFactory.EnvMapType.EquirectMap
        ) as Geometry?
        sky?.material?.additionalRenderState?.depthFunc = RenderState.TestFunction.LessOrEqual

        // The sky was given a LessOrEqual depth test just above, so it passes the depth test where
        // nothing nearer was drawn.
        if (sky != null)
            rootNode.attachChild(sky!!)

        // All sub-roots are attached here, before configureShockwaveParticle runs below; that
        // function finds EmitterRootNode under rootNode by name and casts it, so it needs this
        // step first.
        with(rootNode) {
            attachChild(levelTerrainRootNode)
            attachChild(levelSceneRootNode)
            attachChild(npcRootNode)
            attachChild(playerRootNode)
            attachChild(emitterRootNode)
            attachChild(throwableRootNode)
            attachChild(mountRootNode)
            attachChild(playerMountRootNode)
            attachChild(NpcMultiThrowableRootNode)
            attachChild(vegetationPhysicsGeomRootNode)
        }

        //Materials Set
        with(collectibleMaterial) {

            setBoolean("isLava", false)
            setBoolean("UseMaterialColors", true)

            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(1.0f, 0.4f, 0.0f, 1.0f))
            setColor("Specular", ColorRGBA(0.5f, 0.4f, 0.0f, 1.0f))

            // Distortion (DUDV), diffuse, normal and alpha maps are all tiled textures; the alpha
            // map sets where the shell is see-through.
            setTexture("DUDVMap", assetManager.loadTexture("Textures/waterDUDV.jpg"))
            setTexture("DiffuseMap", assetManager.loadTexture("Textures/Kubera Lanka/GoldFort/GoldFortDiffuseTile.jpg"))
            setTexture("NormalMap", assetManager.loadTexture("Textures/Kubera Lanka/SilverFort/SilverFortNormalTile.jpg"))
            setTexture("AlphaMap", assetManager.loadTexture("Textures/CollectiblesAlphaTile.jpg"))

            // Alpha blending and disabled culling let the inside and the outside of the sphere
            // both show.
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        }

        // Same set-up as the collectible but blue, with a lighter alpha map; back faces stay
        // culled here.
        with(arrowBallMaterial) {

            setBoolean("isLava", false)
            setBoolean("UseMaterialColors", true)

            setColor("Ambient", ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f))
            setColor("Diffuse", ColorRGBA(0.0f, 0.6f, 1.0f, 1.0f))
            setColor("Specular", ColorRGBA(0.0f, 1.0f, 1.0f, 1.0f))

            setTexture("DUDVMap", assetManager.loadTexture("Textures/waterDUDV.jpg"))
            setTexture("DiffuseMap", assetManager.loadTexture("Textures/CustomMaterial/sky.jpg"))
            setTexture("NormalMap", assetManager.loadTexture("Textures/Kubera Lanka/SilverFort/SilverFortNormalTile.jpg"))
            setTexture("AlphaMap", assetManager.loadTexture("Textures/CustomMaterial/CollectiblesAlphaTileLighten.jpg"))

            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        }

        with(portalMaterial) {
            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA(0f, 0.7f, 1f, 1.0f))
            // Diffuse alpha 0.25 with alpha blending makes the portal see-through; culling is off
            // so the inside of the open cylinder is drawn too.
            setColor("Diffuse", ColorRGBA(0.1f, 0.7f, 1f, 0.25f))
            setColor("Specular", ColorRGBA(0.1f, 0.3f, 1f, 1.0f))
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
            additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        }


        //Creating Collectible
        val collectibleGeometry = Geometry("SphereCollectible", Sphere(16, 16, 1.5f))
        // Tangents are generated because the material uses a normal map.
        TangentBinormalGenerator.generate(collectibleGeometry.mesh)

        collectibleGeometry.material = collectibleMaterial
        // The Transparent bucket is sorted back to front, so blending comes out right against
        // objects behind.
        collectibleGeometry.queueBucket = RenderQueue.Bucket.Transparent

        collectibleShellNode.attachChildAt(collectibleGeometry, 0)

        collectibleShellNode.setCullHint(Spatial.CullHint.Always) // Making Shell Invisible


        // The arrow sits at index 1 inside the shell, 0.6 units back along z; the shell node's
        // CullHint.Always hides both children.
        collectibleShellNode.attachChildAt(collectibleArrowNode, 1)
        collectibleArrowNode.setLocalTranslation(Vector3f(0f, 0f, -0.6f))

        // Attached to rootNode directly rather than to a sub-root, so level code that clears
        // sub-roots does not detach it.
        rootNode.attachChild(collectibleShellNode)

        // Created with one particle; configureShockwaveParticle then sets the count, material and
        // motion from the DirtShockwave data.
        shockwaveEmitter = ParticleEmitter(
            "NPCBOSSShockwaveEmitter",
            ParticleMesh.Type.Triangle,
            1
        )
        configureShockwaveParticle(shockwaveEmitter = shockwaveEmitter!!)


// ViewModel & State Managers
        with(gameplayViewModel) {
            // Without a level in the view model, resume the level saved in the config, else start at level 1
            val currentLevel = currentLevel.value ?: GameHelper.levelsJsonConfig?.currentLevel?.get() ?: 1
            val currentSubLevel = currentSubLevel

            // Writes the chosen level back so the saved config and the running game agree; without
            // a config the write is skipped.
            GameHelper.levelsJsonConfig?.currentLevel = AtomicInteger(currentLevel)
            // getState maps the level number and sub level to an AppState class and reuses a
            // cached instance of it when one exists.
            currentLevelState = getState(currentLevel, currentSubLevel)
        }

        stateManager.attach(bulletAppState)  // taking care of all physics
        if (currentLevelState != null) stateManager.attach(currentLevelState)  // taking care of other levels

        // Fetched once here and kept in camControl; the drag handlers fetch the same control
        // through getInstance.
        val camera = getCamera()
        camControl = CameraControl.getInstance(camera, cameraNode, gameplayViewModel)

        // Registering the on-foot handler comes before the block below, whose `!!` on
        // currentTouchHandler throws a NullPointerException if no handler is set by then.
        PlayerNPCTouchHandler.getInstance(this).registerHandler()

        camControl?.let {
            it.setCurrentTouchHandler(currentTouchHandler!! as LevelTouchHandlerAbstract)
            // The unmounted z of -7 is written into the shared companion vector before it is
            // applied to the camera node.
            cameraNodeTranslation.z = cameraNodeUnmountedZTranslation
            it.setCameraNodeLocalTranslation(cameraNodeTranslation)
            it.setCameraNodeLocalRotation(cameraNodeInitialRotation)
        }

        // This is the first access of the lazy playerCharacterControl, so it is built here. The
        // player control is added to the holder node first and the camera control after it.
        playerCharacterControl.npcData.holderNode.addControl(playerCharacterControl)

        camControl?.let {
            playerCharacterControl.npcData.holderNode.addControl(it)
        }

        // The player's arrow balls use the material whose timers simpleUpdate drives.
        playerCharacterControl.npcData.arrowBallMaterial = arrowBallMaterial

        // Attached after the player exists and after the level state.
        stateManager.attach(throwableWeaponAppState)

        // A quad 10 units wide whose height keeps the screen's aspect ratio, for example 10 by
        // 5.625 at 1920x1080. Placed just past the near plane, it covers the whole view.
        val transitionQuadMesh = Quad(10f, cam.height * 10f / cam.width)
        val transitionCurtainGeometry = Geometry("LevelTransitionCurtain", transitionQuadMesh)

        with(transitionCurtainmaterial) {
            setBoolean("UseMaterialColors", true)
            setColor("Ambient", ColorRGBA.Black)
            // Diffuse starts as black times 0, so alpha is 0 and the curtain is invisible until a
            // fade raises it.
            setColor("Diffuse", ColorRGBA.Black.mult(0f))
            additionalRenderState.blendMode = RenderState.BlendMode.Alpha
        }

        transitionCurtainGeometry.setMaterial(transitionCurtainmaterial)
        // The Transparent bucket draws it after the opaque scene, so it lies on top once it
        // becomes opaque.
        transitionCurtainGeometry.queueBucket = RenderQueue.Bucket.Transparent

        transitionCurtainNode.attachChild(transitionCurtainGeometry)

        rootNode.attachChild(transitionCurtainNode)

        // Only the view model's level is used here. When it is null, no horse is loaded even
        // though the level state may have come from the config.
        val currentLevel = gameplayViewModel.currentLevel.value
        if (currentLevel != null) {
            loadPlayerMountIfLevelallows(
                currentLevel,
                gameplayViewModel.currentSubLevel,
            )
        }

        // Cylinder with 3 axis samples, 12 radial samples, radius 5.2 and height 6.5, open at both
        // ends. The half-pi turn about x stands its axis upright, since jME builds cylinders along
        // z.
        val portalMesh = Cylinder(3, 12, 5.2f, 6.5f, false)
        val portalGeometry = Geometry("Portal", portalMesh)
        TangentBinormalGenerator.generate(portalGeometry.mesh)
        portalGeometry.mesh.scaleTextureCoordinates(Vector2f(2000f, 2000f))
        portalGeometry.material = portalMaterial
        portalGeometry.queueBucket = RenderQueue.Bucket.Transparent

        portalNode.attachChild(portalGeometry)
        portalNode.rotate(FastMath.HALF_PI, 0f, 0f)
        // Hidden at start; transitionToNextLevelOnComplete hides it again after each level.
        portalNode.cullHint = Spatial.CullHint.Always
        portalNode.setLocalTranslation(Vector3f(0f, 0f, 0f))

        rootNode.attachChild(portalNode)

    }

    /**
     * Runs once per frame on the update thread. The fade, level checks and transition start come
     * first. The player block runs only while no completion transition is in progress. The curtain
     * placement and the arrow-ball timer run every frame regardless.
     */
    override fun simpleUpdate(tpf: Float) {
        super.simpleUpdate(tpf)

        //handle level transition illumination of viewport
        if (gameplayViewModel.startViewPortDarkening) {
            // The same viewPortDarkeningTimer feeds both helpers; the flag only chooses between
            // fading in and fading out.
            this.viewportDarkenOnLevelTransition(tpf)
        } else {
            this.viewPortLightenOnTransitionComplete(tpf)
        }
        // Gives the level a chance to update its own mission progress each frame.
        currentLevelState?.hasLevelMissionTaskBeingAccomplished(tpf)

        // Only the Kailasha level is checked for mission failure here, and only while the player
        // is alive and the level is not restarting. Before failure the level tests itself; once it
        // has failed, the level is marked as restarting, the player is killed and the UI is told.
        // levelIsRestarting keeps this from running twice.
        if (currentLevelState is KailashaAppState) {
            if (currentLevelState!=null &&
                !playerCharacterControl.npcData.npcGameState.isDead &&
                !currentLevelState!!.levelIsRestarting) {
                if (!currentLevelState!!.isMissionFailed) {
                    currentLevelState!!.hasLevelMissionTaskFailed()
                } else {
                    currentLevelState!!.isMissionAccomplished = false
                    currentLevelState!!.levelIsRestarting = true
                    playerCharacterControl.npcData.npcGameState.isDead = true
                    gameplayViewModel.isPlayerDeadLiveData.postValue(true)
                    playerCharacterControl.npcData.onDead(this)
                }
            }
        }

        currentLevelState?.let {
            // Runs once per completion: levelTransitionInProgress blocks re-entry, and
            // isMissionAccomplished is cleared straight away.
            if (it.isMissionAccomplished && !levelTransitionInProgress) {
                collectibleShellNode.cullHint = Spatial.CullHint.Always
                playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

                levelTransitionInProgress = true
                gameplayViewModel.levelCompletedTransitionInProgress.postValue(true)
                currentLevelState?.isMissionAccomplished = false
                // Levels with a collectible grant its reward as soon as the mission is
                // accomplished, before the fade.
                if (currentLevelState?.levelHasCollectibles == true) {
                    onLevelCollectibleCollected()
                }

                // non-blocking delay with coroutine
                gameplayViewModel.startViewPortDarkening = true
                // A timer of 2.0 takes the curtain from transparent to opaque over about two
                // seconds of capped steps; the 3-second delay below lets it finish at normal frame
                // rates.
                gameplayViewModel.viewPortDarkeningTimer = 2.0f
                // Stops the player so it does not keep walking during the fade.
                playerCharacterControl.npcData.walkControl.setWalkDirection(Vector3f(0.0f, 0.0f, 0.0f))
                // The delay runs on the IO scope, and the level switch is passed back through
                // enqueue so that it runs on the update thread, where scene graph and state
                // manager changes are made.
                mainScope.launch {
                    try {
                        // Non-blocking delay: suspends this coroutine (not the whole thread!)
                        delay(3000L) // 3 seconds in milliseconds
                    } catch (e: CancellationException) {
                        // cancellation is swallowed so the transition below still runs
                    } finally {
                        // runs after the delay, also when it was interrupted
                        enqueue(Runnable {
                            // currentLevel.value!! throws if the view model has no level by the
                            // time the transition runs.
                            transitionToNextLevelOnComplete(
                                gameplayViewModel.currentLevel.value!!,
                                gameplayViewModel.currentSubLevel
                            )
                        })
                    }
                }
            }
        }

        // Input, movement, shooting and mount logic run only while no completion transition is in
        // progress; during one, only the footstep sound is stopped.
        if (gameplayViewModel.levelCompletedTransitionInProgress.value == false) {
            if (isMoveTouchEventDetected) {
                // Each smoother first pads with zero deltas if frames have passed without touch
                // input, then returns its average. When a drag stops, the camera turn therefore
                // dies away over a few frames.
                dxMoveSmoother.checkAndUpdateIfAnyFramesSkipped()
                dx = dxMoveSmoother.getAverageOfDeltaList()

                dyMoveSmoother.checkAndUpdateIfAnyFramesSkipped()
                dy = dyMoveSmoother.getAverageOfDeltaList()

                // A drag turns the camera around the player on foot, or turns the spine and camera
                // when mounted; with other handlers it is ignored here.
                if (currentTouchHandler is PlayerNPCTouchHandler) {
                    myCameraRotateAroundPlayer(dx, dy)
                } else if (currentTouchHandler is PlayerHorseMountTouchHandler) {
                    myCameraRotateWhenPlayerMounted(dx, dy)
                }
            }

            // The audio listener follows the camera every frame.
            listener.location = camera?.location
            listener.rotation = camera?.rotation

            // if player has been hit update life and adjust hit animation

            if (playerCharacterControl.npcData.npcGameState.isDead
                || playerCharacterControl.npcData.npcGameState.currentHealth <= 0.0f
            ) {
                // While the player is dead or at zero health, only the hit and death update runs;
                // input, shooting, jumping and movement are skipped.
                playerCharacterControl.npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    this,
                    null,
                    playerCharacterControl.npcData.npcGameState.hitAnimToBePlayed,
                    tpf

                )
            } else {
                //CROSS HAIR SCALING
                if (gameplayViewModel.shouldCrossHairScale) {
                    //seek the inner picture scale
                    innerCrossHairScaling((crossHairNode.getChild(1)) as Picture, tpf, elaspedCrossHairScaleTime)
                    // The elapsed time grows until innerCrossHairScaling ends the pulse and resets
                    // it.
                    elaspedCrossHairScaleTime += tpf
                }

                camControl?.let {
                    // A pan starts only while the camera's movement timer is 0. Adding tpf makes
                    // it non-zero, so the direction is chosen once per pan and the camera control
                    // carries on from there. The toggle picks toward or away from the player.
                    if (it.cameraTimeSinceMovementStart == 0.0f && gameplayViewModel.cameraPanInProgress) {
                        if (gameplayViewModel.cameraPanClickedToggle) {
                            it.cameraMovementTowardsPlayerNeeded = true
                            it.cameraMovementAwayFromPlayerNeeded = false
                        } else {
                            it.cameraMovementTowardsPlayerNeeded = false
                            it.cameraMovementAwayFromPlayerNeeded = true
                        }
                        it.cameraTimeSinceMovementStart =
                            it.cameraTimeSinceMovementStart + tpf
                    }
                }


                // A jump starts only when none is in progress, and the button flag is consumed, so
                // one press gives one jump.
                if (gameplayViewModel.playerJumpButtonDown
                    && !playerCharacterControl.npcData.npcGameState.isJumpingInProgress
                ) {
                    playerCharacterControl.npcData.playerJump()
                    gameplayViewModel.playerJumpButtonDown = false
                }

                val playerModelNode: Node =
                    (((playerCharacterControl.npcData.holderNode.getChild(0) as Node)
                        .getChild(0)) as Node)
                val animComposer: AnimComposer = playerCharacterControl.npcData.animControl

                // shoot runs every frame with the current weapon and decides itself whether an
                // attack starts or continues.
                if (gameplayViewModel.currentWeapon != null) {
                    gameplayViewModel.currentWeapon?.weaponType?.let {
                        playerCharacterControl.npcData.shoot(
                            this,
                            it,
                            animComposer,
                            camera.direction,
                            tpf,
                            shockwaveEmitter = playerCharacterControl.npcData.shockwaveEmitter
                        )
                    }
                }

                // A weapon change waits until any shot in progress is over, then swaps models and
                // materials.
                if (gameplayViewModel.weaponHasChanged
                    && !playerCharacterControl.npcData.npcGameState.isShootingInProgress
                ) {
                    weaponChangeUpdateHelper()
                }

                // A pending hit takes priority over movement unless a shot is in progress. With
                // armour on, the armour hit update runs instead of the normal hit animation.
                // Movement runs only when the player is not being hit and not jumping.
                if (playerCharacterControl.npcData.npcGameState.isHitByPlayerOrNPC
                    && !playerCharacterControl.npcData.npcGameState.isShootingInProgress
                ) {
                    if (gameplayViewModel.isArmourDonned) {
                        playerCharacterControl.npcData.updateOnBeingHitWhenDonnedArmour(this, null, tpf)
                    } else {
                        playerCharacterControl.npcData.updateOnBeingHitByVFXOrThrowOrShock(
                            this,
                            null,
                            playerCharacterControl.npcData.npcGameState.hitAnimToBePlayed,
                            tpf
                        )
                    }
                } else {
                    if (!playerCharacterControl.npcData.npcGameState.isJumpingInProgress) {
                        analogMovementHelper(tpf)
                    }
                }

                // Jump phases. While jumpingIsOnGroundTimer is above 0 it only counts down. After
                // that, the jump ends when the player touches ground or when the timer reaches
                // -2.0, which allows at most two more seconds in the air. Footsteps are stopped
                // throughout.
                if (playerCharacterControl.npcData.npcGameState.isJumpingInProgress) {
                    if (playerFootStepSound.status != AudioSource.Status.Stopped) {
                        playerFootStepSound.stop()
                    }
                    if (PlayerCharacter.jumpingIsOnGroundTimer <= 0.0f) {
                        playerOnHitAuraGuiNode.cullHint = Spatial.CullHint.Always

                        if ((!playerCharacterControl.npcData.walkControl.isOnGround)
                            && (!(PlayerCharacter.jumpingIsOnGroundTimer <= -2.0f))
                        ) {
                            gameplayViewModel.playerJumpButtonDown = false
                            PlayerCharacter.jumpingIsOnGroundTimer -= tpf
                        } else {
                            // On landing, a Jump clip on either layer is replaced by Stand; any
                            // other clip already playing is kept.
                            playerCharacterControl.npcData.npcGameState.isJumpingInProgress = false
                            val animControl: AnimComposer = playerCharacterControl.npcData.animControl
                            if (animControl.getCurrentAction(upperBodyLayerName)==animControl.action("Jump")
                                || animControl.getCurrentAction(lowerBodyLayerName)==animControl.action("Jump"))
                            {
                                animControl.setCurrentAction("Stand",upperBodyLayerName)
                                animControl.setCurrentAction("Stand",lowerBodyLayerName)
                            }
                        }

                    } else {
                        PlayerCharacter.jumpingIsOnGroundTimer -= tpf
                    }
                }

                //Player P-NPC traces for Path
                playerPathTrace.addFirst(
                    (playerCharacterControl.npcData.holderNode.localTranslation.clone())
                )
                // The translation was cloned above, so later moves of the holder do not change the
                // stored entries.
                playerPathTrace.removeLast()

            }

            // PLAYER MOUNT CHECKING
            if (playerCharacterControl.npcData.npcGameState.isMounted) {
                // Runs whenever the current handler is not the horse handler: it registers the
                // horse handler, passes the handler to the camera control, resets the camera for
                // the mounted state and straightens the spine.
                if (currentTouchHandler != PlayerHorseMountTouchHandler.getInstance(this)) {
                    //register mount handler
                    PlayerHorseMountTouchHandler.getInstance(this).registerHandler()

                    // set this change onto Camera Control
                    this.camControl?.let {
                        it.setCurrentTouchHandler(currentTouchHandler as LevelTouchHandlerAbstract)
                    }
                    //reset camera to default postion
                    camControl?.resetCameraOnMountOrUnMount(
                        playerCharacterControl.npcData.npcGameState.isMounted
                    )

                    // reset spine bone to default pose
                    playerCharacterControl.npcData.rotateSpineBoneToAngle(0.0f)
                }

                //check if player has left the mount
                if (!gameplayViewModel.requestToMount) {
                    // requestToMount turning false while mounted is the dismount signal. The
                    // player is detached from the horse, and the on-foot handler, camera and spine
                    // are restored when the handler is not already the on-foot one.
                    playerMountControl?.let {
                        it.mountNPCAbstract
                            ?.detachNPCFromMount(playerCharacterControl.npcData)

                        if (currentTouchHandler != PlayerNPCTouchHandler.getInstance(this)) {

                            // register PlayerTouchHandler
                            //clear mount handler
                            PlayerNPCTouchHandler.getInstance(this).registerHandler()

                            // set this change onto Camera Control
                            this.camControl?.let {
                                it.setCurrentTouchHandler(
                                    currentTouchHandler as LevelTouchHandlerAbstract)
                            }
                            //reset camera to default postion
                            camControl?.resetCameraOnMountOrUnMount(
                                playerCharacterControl.npcData.npcGameState.isMounted
                            )
                            // RESET SPINE POSE
                            playerCharacterControl.npcData.resetSpineBoneRotation()
                        }
                    }
                }
            } else {
                //mount button active when within 5 units of the target mount
                val playerMountDistance: Float =
                    if (playerMountRootNode.children.size == 0) {
                        // With no mount node under playerMountRootNode, the distance is taken as
                        // infinite, beyond the 5-unit range, so the mount button is hidden if it
                        // was showing.
                        if (Float.POSITIVE_INFINITY <= 5.0f) {
                            //post liveData to show mount icon
                            gameplayViewModel.mountButtonAvailableLiveData.postValue(true)
                        } else {
                            if (gameplayViewModel.mountButtonAvailableLiveData.value == true) {
                                gameplayViewModel.mountButtonAvailableLiveData.postValue(false)
                            }
                        }
                        Float.POSITIVE_INFINITY
                    } else {
                        // The distance is measured from the first mount node's world position to
                        // the player holder's local position; within 5 units the mount button is
                        // shown.
                        playerMountRootNode.getChild(0).worldTranslation
                            .distance(playerCharacterControl.npcData.holderNode.localTranslation).also {
                                if (it <= 5.0f) {
                                    //post liveData to show mount icon
                                    gameplayViewModel.mountButtonAvailableLiveData.postValue(true)

                                } else {//hide mount icon
                                    // false is posted only while the button is shown, so LiveData
                                    // is not posted every frame the player is out of range.
                                    if (gameplayViewModel.mountButtonAvailableLiveData.value == true) {
                                        gameplayViewModel.mountButtonAvailableLiveData.postValue(false)

                                    }
                                }
                            }

                    }

                //attach S-NPC to mount
                if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress
                    && !playerCharacterControl.npcData.npcGameState.isJumpingInProgress
                    && !playerCharacterControl.npcData.npcGameState.isDeadAnimInProgress
                    && !playerCharacterControl.npcData.npcGameState.isDead
                ) {
                    //user has clicked to on the mount button
                    if (gameplayViewModel.requestToMount) {
                        // A mount request with no horse loaded first tries to load one for the
                        // current level. The attach below runs only if that produced a control,
                        // while the camera reset runs either way.
                        if (playerMountControl == null) {
                            //check if level needs mount
                            val levelNo =
                                gameplayViewModel.currentLevel.value
                            val subLevelNo =
                                gameplayViewModel.currentSubLevel
                            levelNo?.let { loadPlayerMountIfLevelallows(it, subLevelNo) }
                        }
                        playerMountControl?.let {
                            it.mountNPCAbstract
                                ?.attachNpcToMount(playerCharacterControl.npcData, playerMountControl!!)
                        }
                        //reset camera settings
                        camControl?.resetCameraOnMountOrUnMount(
                            playerCharacterControl.npcData.npcGameState.isMounted
                        )
                    }

                }
            }

            val tmpPlayerTranslation: Vector3f? =
                playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation
            tmpPlayerTranslation?.let {
                // Tree recycling follows the player's model position each frame, through the level
                // state.
                currentLevelState?.checkIfNeedToMoveTree(tpf, tmpPlayerTranslation, instanceNode)
            }

            //push player back when outside map bounds.
            currentLevelState?.pushPlayerIfNotInMapBounds(playerCharacterControl)

        } else {
            //stop footstep sound during the level transition
            if (playerFootStepSound.status !== AudioSource.Status.Stopped) {
                // `!==` compares references, which for enum constants behaves like `!=`.
                playerFootStepSound.stop()
            }
        }

        // transitionCurtainNode
        transitionCurtainNode.localTranslation = camera.location
            .add(camera.direction.normalize().mult(camera.frustumNear + 0.0001f))
            .add(camera.left.normalize().mult(5.0f))
            .add(
                camera.up.negate().normalize().mult((camera.height * 5.0f) / camera.width)
            )
        // The curtain was placed just past the near plane, shifted 5 units left and height*5/width
        // down from the view centre. That centres the quad, whose origin is its corner, since it
        // is 10 wide and 10*height/width tall. This rotation, the camera's plus a half turn about
        // y, turns its front face toward the camera.
        transitionCurtainNode.localRotation = camera.rotation.mult(
            Quaternion().fromAngles((0.0f), (-PI.toFloat()), (0.0f))
        )

        //adjusting scale of arrow ball emit material
        arrowBallMaterial.setFloat("Time1", arrowBallMaterialTimer)
        // Time2 trails Time1 slightly (divided by 1.02), giving the arrow ball material two close
        // phases.
        arrowBallMaterial.setFloat("Time2", arrowBallMaterialTimer / 1.02f)

        // Counts down from 0.65 and wraps, subtracting at most 0.04 per frame, so a long frame
        // does not skip much of the cycle; at 60 fps one cycle takes about 39 frames.
        if (arrowBallMaterialTimer <= 0.0f) {
            arrowBallMaterialTimer = 0.65f
        } else {
            arrowBallMaterialTimer -= if (tpf > 0.04f) 0.04f else tpf
        }

    }


    /**
     * Replaces the sky with a new equirectangular texture, detaching the old geometry first.
     */
    fun updateSky(textureName: String) {
        rootNode.detachChild(sky)
        sky = SkyFactory.createSky(assetManager, textureName, SkyFactory.EnvMapType.EquirectMap) as Geometry
        rootNode.attachChild(sky)
    }

    /**
     * Returns the listed vertices of a mesh in world space, in the order of vertIndexArr. It
     * returns null when the mesh has no position buffer, or when more indices are requested than
     * the mesh has vertices.
     */
    fun getRandomVertexPosition(vertIndexArr: Array<Int>,
                                mesh: Mesh,
                                worldTransform: Transform) : Array<Vector3f>? {

        val posBuffer = mesh.getBuffer(VertexBuffer.Type.Position) ?: return null

        var positionArray: Array<Vector3f>? = null

        // dataReadOnly gives a read-only view, so reading through it does not touch the mesh's own
        // buffer position.
        val buffer = posBuffer.dataReadOnly as FloatBuffer
        if (vertIndexArr.size <= posBuffer.numElements) {
            positionArray = Array(vertIndexArr.size) { _ -> Vector3f(0f, 0f, 0f) }

            vertIndexArr.forEachIndexed { index, vertexIndex ->

                val x: Float = buffer.get(vertexIndex * 3)
                // Vertex n sits at floats 3n to 3n+2; for example, index 4 reads floats 12, 13 and
                // 14.
                val y: Float = buffer.get(vertexIndex * 3 + 1)
                val z: Float = buffer.get(vertexIndex * 3 + 2)
                val vertex = Vector3f(x, y, z)

                // transformVector applies the transform's scale, rotation and translation, writing
                // into the preallocated slot for that index.
                worldTransform.transformVector(vertex, positionArray[index])
            }
        }

        return positionArray
    }

    /**
     * Chooses which vegetation markers each of three groups uses, then places the trees of the
     * starting group. The first call builds MAX_TREE_IN_LEVEL tree models with invisible kinematic
     * box bodies and instances them. Later calls reuse those trees, re-enable their physics and
     * move them through repositionVegetation.
     */
    fun createVegetation(initialGroupIndex: Int = 1, stateAbstract: LevelAppStateAbstract) {

        // Markers are numbered 1 to 75 in three groups of 25. With exactly 25 trees, each group
        // uses all of its markers in order. Otherwise each group draws MAX_TREE_IN_LEVEL distinct
        // markers at random from its own 25.
        if(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL == 25) {
            stateAbstract.strippedVegetationMarkerMapIndices[1] = (1..25).toList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[2] = (26..50).toList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[3] = (51..75).toList().toTypedArray()
        } else {
            stateAbstract.strippedVegetationMarkerMapIndices[1] = generateSequence {
                // distinct() skips repeated draws, so the sequence keeps drawing until enough
                // different values have appeared; nextInt(1, 26) yields 1 to 25.
                Random.nextInt(1, 26) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[2] = generateSequence {
                Random.nextInt(26, 51) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
            stateAbstract.strippedVegetationMarkerMapIndices[3] = generateSequence {
                Random.nextInt(51, 76) }.distinct().take(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL).toMutableList().toTypedArray()
        }

        (stateAbstract.vegetationMarkers[initialGroupIndex] as Map<Int, Vector3f>?)?.let { positions ->
            (stateAbstract.strippedVegetationMarkerMapIndices[initialGroupIndex] as Array<Int>?)?.let { markerMapIndices->

                if (vegetationPhysicsGeometries.isEmpty()) {
                    // Runs only when no trees exist yet; trees built here are reused by every
                    // later level.
                    repeat(LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL) { index ->
                        //check cache add spatial
                        val model: Node =
                            (assetManager.getFromCache(ModelKey("Models/Vegetation/TreeGray.j3o")) as Spatial?)
                                ?.clone() as Node?
                                ?: assetManager.loadModel("Models/Vegetation/TreeGray.j3o") as Node
                        //setup
                        model.localTranslation = positions[markerMapIndices[index]]
                        ((model.getChild(0) as Node).getChild(0) as Geometry).let {
                            it.material = treesBark2Material
                            TangentBinormalGenerator.generate(it.mesh)
                        }
                        ((model.getChild(0) as Node).getChild(1) as Geometry).let {
                            it.material = treesLeaf2Material
                            it.queueBucket = RenderQueue.Bucket.Transparent
                        }
                        // Trees get 0.00055 tris per pixel, a tenth of the helper's default.
                        LODgeneratorHelper(model, trisPerPixel = 0.00055f)
                        //placing physics geometry
                        val physicsControl =
                            RigidBodyControl(CompoundCollisionShape().apply {
                                // Box half-extents 4 by 11 by 4.15 around the trunk. A kinematic
                                // body follows its spatial and is not pushed by collisions, so the
                                // 1000 mass has no effect while kinematic.
                                addChildShape(BoxCollisionShape(4.0f, 11.0f, 4.15f), Vector3f(0f, 0f, 0f))
                            }, 1000f).apply {
                                isKinematic = true
                            }
                        val physicsBox: Geometry =
                            Geometry("tree2PhysicsBox$index", Box(4.0f, 11.0f, 4.15f)).apply {
                                material = treesPhysicsMaterial
                                cullHint = Spatial.CullHint.Always
                                addControl(physicsControl)
                                // Raised by 11, the box's half height, so its bottom rests at the
                                // tree's base.
                                localTranslation = model.localTranslation.add(0f, 11f, 0f)
                            }
                        // The body is kept in the list and added to the physics space in the same
                        // loop as the model, so index i in the list and child i of instanceNode
                        // describe the same tree.
                        vegetationPhysicsGeometries.add(physicsControl)
                        bulletAppState.physicsSpace.add(physicsControl)
                        // add to parent
                        instanceNode.attachChildAt(model, index)
                        vegetationPhysicsGeomRootNode.attachChild(physicsBox)
                    }

                    // Called once after all trees are attached; instance() groups geometries with
                    // the same mesh and material into instanced geometry.
                    instanceNode.instance()
                } else {
                    // Enable(bind) physics
                    vegetationPhysicsGeometries.forEach { it.isEnabled = true }
                    // Repositioning
                    repositionVegetation(initialGroupIndex, stateAbstract)
                }
            }
        }
    }

    /**
     * Puts every tree back into the starting group, resets the level's tree-moving counters and
     * timer, and then moves tree i and its box to the group's i-th chosen marker.
     */
    fun repositionVegetation(initialGroupIndex: Int = 1, stateAbstract: LevelAppStateAbstract) {

        repeat(stateAbstract.currentGroupOfTree.size) { index ->
            stateAbstract.currentGroupOfTree[index] = initialGroupIndex
        }
        // Slot 0 gets the full tree count, and slots 1 and 2 start at 0.
        stateAbstract.totalTreeInGroupCounter[0] = LevelAppStateAbstract.utility.MAX_TREE_IN_LEVEL
        stateAbstract.totalTreeInGroupCounter[1] = 0
        stateAbstract.totalTreeInGroupCounter[2] = 0

        stateAbstract.currentVegetationGroup = 1
        stateAbstract.currentTreeToMoveIndex = 1
        stateAbstract.treeMoveTimer = 0f

        vegetationPhysicsGeometries.forEachIndexed { index, physTree ->
            // Enabled physics
            if(!physTree.isEnabled) {
                // Trees may have been disabled while the previous level moved them; all of them
                // take part again.
                physTree.isEnabled = true
            }
            // Reposition instance tree
            (stateAbstract.vegetationMarkers[initialGroupIndex] as Map<Int, Vector3f>?)?.let { positions ->
                (stateAbstract.strippedVegetationMarkerMapIndices[initialGroupIndex] as Array<Int>?)?.let { markerMapIndices->
                    positions[markerMapIndices[index]]?.let {
                        // Any exception while moving, such as a missing child index, is ignored,
                        // and the next tree is processed.
                        if(instanceNode.children.isNotEmpty()) {
                            try {
                                instanceNode.getChild(index).localTranslation = it
                                // The box goes 11 units above the marker, the same offset used in
                                // createVegetation.
                                physTree.spatial.localTranslation = it.add(0f, 11f, 0f)
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }

    // Applies the analog pad input to the player on foot or on the mounted horse,
    // then publishes the resulting view direction and the player's location.
    fun analogMovementHelper(tpf: Float){
        val playerTouchHandler = currentTouchHandler
        if (playerTouchHandler != null) {
            // On foot there are three cases. First frame with the pad released: stop and stand
            // once. Pad still released: nothing more. Pad pushed: walk, run or strafe.
            // hasUpdatedViewDirectionOnce makes the stop run once, and it is cleared whenever the
            // pad moves.
            if(playerTouchHandler is PlayerNPCTouchHandler){
                val viewDirection = gameplayViewModel.analogPadDirection
                if(viewDirection.x == 0f &&
                    viewDirection.y == 0f &&
                    !hasUpdatedViewDirectionOnce
                    ){
                    val playerCharacterControl = playerCharacterControl
                    val npcData = playerCharacterControl.npcData
                    npcData.walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                    // The lower body stands at once. The upper body stands only if no shot is
                    // running, so a bow draw keeps its pose and spine tilt.
                    npcData.animControl.setCurrentAction("Stand", lowerBodyLayerName)
                    if(playerFootStepSound.status != AudioSource.Status.Stopped){
                        playerFootStepSound.stop()
                    }
                    playerCharacterControl.npcData
                        .rotateSpineBoneToAngle(0f)
                    if(!playerCharacterControl.npcData
                            .npcGameState
                            .isShootingInProgress){
                        npcData.animControl?.setCurrentAction("Stand", upperBodyLayerName)
                    }
                    else{
                        if(npcData.animControl?.getCurrentAction(
                                upperBodyLayerName) ==
                            npcData.animControl?.action("BowAttack")){
                            playerCharacterControl.npcData
                                .rotateSpineBoneToAngle(playerCharacterControl
                                    .npcData
                                    .bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD)
                        }
                    }
                    (npcData.holderNode.getChild(0) as Node).localRotation = Quaternion().fromAngleAxis(
                        0f, Vector3f.UNIT_Y)
                    // The model child was turned back to face straight along the holder.
                    hasUpdatedViewDirectionOnce = true
                }
                else if(viewDirection.x == 0f && viewDirection.y == 0f){
                    hasUpdatedViewDirectionOnce = true
                }
                else{
                    val playerCharacterControl = playerCharacterControl
                    val npcData = playerCharacterControl.npcData
                    // The pad direction is measured as a signed angle from straight up (0,1).
                    // Rotating the player's view direction by that angle gives the walk direction
                    // relative to where the player faces. Pushing straight up walks forward;
                    // pushing fully sideways turns the walk a quarter turn.
                    val direction = Vector2f(viewDirection.x, viewDirection.y).normalizeLocal()
                    val va = Vector2f(0f, 1f).normalizeLocal().angleBetween(direction)
                    // Input within 0.01 on both axes counts as no turn.
                    val va2 = if(viewDirection.x in -0.01f..0.01f &&
                        viewDirection.y in -0.01f..0.01f){
                        0f
                    }else{
                        va
                    }
                    val r = Vector2f(npcData.walkControl.viewDirection.x, npcData.walkControl.viewDirection.z)
                    r.rotateAroundOrigin(va2, true)
                    // The walk speed is pad length times 15, and running doubles the factor to 30.
                    // A pad length of 0.5 runs at 15; a length of 0.1 walks at 1.5.
                    npcData.walkControl.walkDirection = Vector3f(r.x, 0f, r.y).normalizeLocal()
                        .multLocal(viewDirection.length()*15f)
                    if(!playerCharacterControl.npcData
                            .npcGameState
                            .isShootingInProgress){
                        playerCharacterControl.npcData.rotateSpineBoneToAngle(0f)
                        val actionName:String
                        // A pad length of 0.15 is the walk/run threshold. Footsteps play only
                        // while running and not jumping.
                        if(viewDirection.length() <= 0.15f){
                            actionName = "Walk"
                            if(playerFootStepSound.status != AudioSource.Status.Stopped){
                                playerFootStepSound.stop()
                            }
                        }
                        else{
                            actionName = "Run"
                            npcData.walkControl.walkDirection = Vector3f(r.x, 0f, r.y).normalizeLocal().multLocal(viewDirection.length()*30f)
                            if(playerFootStepSound.status != AudioSource.Status.Playing){
                                if(!npcData.npcGameState.isJumpingInProgress){
                                    playerFootStepSound.play()
                                }
                            }
                        }
                        // Each action is set only when it differs from the current one, so a clip
                        // already playing is not set again every frame. Afterwards the model child
                        // turns by the pad angle, with angles inside ±0.08726646 rad snapped to 0
                        // so that slight pad drift does not twitch the body.
                        if(npcData.animControl?.getCurrentAction(upperBodyLayerName) != npcData.animControl?.action(actionName)){
                            npcData.animControl?.setCurrentAction(actionName, upperBodyLayerName)
                        }
                        if(npcData.animControl?.getCurrentAction(lowerBodyLayerName) != npcData.animControl?.action(actionName)){
                            npcData.animControl?.setCurrentAction(actionName, lowerBodyLayerName)
                        }
                        (npcData.holderNode.getChild(0) as Node).localRotation = Quaternion().fromAngleAxis(
                            if(va2 < 0.08726646f && va2 > -0.08726646f){ 0f }else{ va2 }, Vector3f.UNIT_Y)
                    }
                    else{
                        (npcData.holderNode.getChild(0) as Node).localRotation =
                            Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                        // Shooting with the bow: the player strafes. The walk keeps its direction
                        // at 15 times pad length, and the legs pick a clip from the pad angle
                        // tempA, in degrees from 0 to 360 measured from straight up: up to 20 or
                        // from 340 gives Walk, 160 to 200 gives backWalk, below 160 gives
                        // leftSideWalk, and anything else gives RightWalk45.
                        if(npcData.animControl?.getCurrentAction(
                                upperBodyLayerName) ==
                            npcData.animControl?.action("BowAttack")){
                            npcData.walkControl.walkDirection = npcData.walkControl.getWalkDirection(null).normalize().mult(viewDirection.length()*15f)
                            // Negative angles are moved up by 2π so that tempA lies in 0 to 2π;
                            // for example, -0.5 rad becomes about 5.78 rad, or 331 degrees.
                            val tempA = if(va2 < 0){
                                PI.toFloat()*2f+va2
                            }
                            else{
                                va2
                            }
                            if(tempA*(180f/ PI.toFloat()) <= 20f){
                                if(npcData.animControl?.getCurrentAction(lowerBodyLayerName) != npcData.animControl?.action("Walk")){
                                    npcData.animControl?.setCurrentAction("Walk", lowerBodyLayerName)
                                }
                                (npcData.holderNode.getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA*(180f/ PI.toFloat()) >= 340f){
                                if(npcData.animControl?.getCurrentAction(lowerBodyLayerName) != npcData.animControl?.action("Walk")){
                                    npcData.animControl?.setCurrentAction("Walk", lowerBodyLayerName)
                                }
                                (npcData.holderNode.getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA.times((180f/ PI.toFloat())) in (160.0f..200f)){
                                playerCharacterControl.npcData.invertFrontWalkAction
                                if(
                                    npcData.animControl?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.animControl?.action("backWalk")
                                ){
                                    npcData.animControl?.setCurrentAction("backWalk", lowerBodyLayerName)
                                }
                                (npcData.holderNode.getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(0f, Vector3f.UNIT_Y)
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * ((PI.toFloat() / 180f)))
                            }
                            else if(tempA*(180f/ PI.toFloat()) < 160f){
                                playerCharacterControl.npcData.invert45walkAction
                                if(
                                    npcData.animControl?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.animControl?.action("leftSideWalk")
                                    ){
                                    npcData.animControl?.setCurrentAction("leftSideWalk", lowerBodyLayerName)
                                }
                                // For the left strafe the body turns by the angle minus 90
                                // degrees, and the spine turns back by the same amount plus the
                                // bow bias, so the upper body keeps aiming forward. At 100 degrees
                                // the body turns 10 degrees and the spine -10 degrees plus the
                                // bias.
                                val ta = (tempA*(180f/ PI.toFloat())) - 90f
                                val assignAngle = ta * (PI.toFloat() / 180f)
                                (npcData.holderNode.getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(assignAngle, Vector3f.UNIT_Y)
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    (-assignAngle)+
                                            (
                                                    playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg *
                                                            ((PI.toFloat() / 180f))
                                            )
                                )
                            }
                            else{
                                if(
                                    npcData.animControl?.getCurrentAction(lowerBodyLayerName) !=
                                    npcData.animControl?.action("RightWalk45")
                                ){
                                    npcData.animControl?.setCurrentAction("RightWalk45", lowerBodyLayerName)
                                }
                                // The right strafe is measured from 270 degrees; at 250 the body
                                // turns -20 degrees and the spine +20 degrees plus the bias.
                                val ta = (tempA*(180f/ PI.toFloat())) - 270f
                                val assignAngle = ta * (PI.toFloat() / 180f)
                                (npcData.holderNode.getChild(0) as Node).localRotation =
                                    Quaternion().fromAngleAxis(assignAngle, Vector3f.UNIT_Y)
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    (-assignAngle)+
                                        (
                                            playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg *
                                                ((PI.toFloat() / 180f))
                                        )
                                )
                            }
                            if(playerFootStepSound.status != AudioSource.Status.Stopped){
                                playerFootStepSound.stop()
                            }
                        }
                        else{
                            // During any other attack the player stands still, and once the
                            // upper-body clip has played to its end, both layers return to Stand.
                            playerCharacterControl.npcData.rotateSpineBoneToAngle(0f)
                            npcData.walkControl.walkDirection = Vector3f(0f, 0f, 0f)
                            val currentAction = npcData.animControl?.getCurrentAction(upperBodyLayerName)
                            // `!!` throws if the upper layer has no current action.
                            val animEventLength = currentAction?.length!!
                            if(npcData.animControl?.getCurrentAction(upperBodyLayerName) != npcData.animControl?.action("Stand")){
                                if(npcData.animControl?.getTime(upperBodyLayerName)!! >= animEventLength ){
                                    npcData.animControl?.setCurrentAction("Stand", upperBodyLayerName)
                                    npcData.animControl?.setCurrentAction("Stand", lowerBodyLayerName)
                                    if(playerFootStepSound.status != AudioSource.Status.Stopped){
                                        playerFootStepSound.stop()
                                    }
                                }
                            }
                        }
                    }
                    // Cleared so that the next frame with a released pad runs the stop branch
                    // once.
                    hasUpdatedViewDirectionOnce = false
                }

                val npcData = playerCharacterControl.npcData
                val walkDirection = npcData.walkControl.getWalkDirection(null)
                // The view model gets the walk direction while the player moves, otherwise the
                // facing direction, as x and z.
                if(walkDirection.x == 0f && walkDirection.y == 0f){
                    gameplayViewModel.playerViewDirectionXY.x = npcData.walkControl.viewDirection.x
                    gameplayViewModel.playerViewDirectionXY.y = npcData.walkControl.viewDirection.z
                }
                else{
                    gameplayViewModel.playerViewDirectionXY.x = walkDirection.x
                    gameplayViewModel.playerViewDirectionXY.y = walkDirection.z
                }
                val characterNode = (playerCharacterControl.npcData.holderNode.getChild(0) as Node)
                // The position is posted only when none of x, y and z is exactly 0.
                if(characterNode.worldTranslation.x != 0.0f &&
                    characterNode.worldTranslation.y != 0.0f &&
                    characterNode.worldTranslation.z != 0.0f
                    ){
                    gameplayViewModel.playerLocationLiveDataXY.postValue(
                        Vector2f(
                        (characterNode).worldTranslation.x,
                        (characterNode).worldTranslation.z
                        )
                    )
                }
            }
            else if(playerTouchHandler is PlayerHorseMountTouchHandler){
                // Mounted: the pad steers the horse instead of the player. The same three cases
                // apply (released once, still released, pushed), tracked by
                // hasUpdatedViewDirectionWhenMounted.
                val touchDirection = gameplayViewModel.analogPadDirection
                if(touchDirection.x == 0f &&
                    touchDirection.y == 0f &&
                    !hasUpdatedViewDirectionWhenMounted
                ){
                    val mountControl = playerMountControl
                    if(mountControl != null) {
                        val mountNPCAbstract = mountControl.mountNPCAbstract
                        if(mountNPCAbstract != null) {
                            mountNPCAbstract.mountWalkControl?.walkDirection = Vector3f(0f, 0f, 0f)
                            // On release the horse stops and stands, and the rider shows Stand on
                            // top and mount on the legs; the upper clip is left alone while a shot
                            // is running.
                            mountNPCAbstract.mountAnimControl?.setCurrentAction("Stand")
                            playerCharacterControl
                                .npcData
                                .animControl
                                .setCurrentAction("Stand", upperBodyLayerName)
                            playerCharacterControl
                                .npcData
                                .animControl
                                .setCurrentAction("mount", lowerBodyLayerName)
                            if(!playerCharacterControl.npcData.npcGameState.isMounted){
                                playerCharacterControl.npcData.resetSpineBoneRotation()
                            }
                            if(!playerCharacterControl.npcData
                                    .npcGameState
                                    .isShootingInProgress){
                                playerCharacterControl.npcData.animControl
                                    .setCurrentAction("Stand", upperBodyLayerName)
                            }
                            else{
                                if(playerCharacterControl.npcData.animControl
                                        .getCurrentAction(upperBodyLayerName) ==
                                        playerCharacterControl.npcData.animControl
                                            .action("BowAttack")){
                                }
                            }
                            hasUpdatedViewDirectionWhenMounted = true
                        }
                    }
                }
                else if(touchDirection.x == 0f && touchDirection.y == 0f){
                    // The pad stays released, so nothing more is done until it moves.
                    hasUpdatedViewDirectionWhenMounted = true
                }
                else{
                    val mountControl = playerMountControl

                    if(mountControl != null) {
                        val mountNPCAbstract = mountControl.mountNPCAbstract

                        if(mountNPCAbstract != null) {
                            val direction = Vector2f(touchDirection.x, touchDirection.y).normalizeLocal()

                            val va = Vector2f(0f, 1f).normalizeLocal().angleBetween(direction)
                            val va2 = if(touchDirection.x in -0.01f..0.01f &&
                                touchDirection.y in -0.01f..0.01f){
                                0f
                            }else{
                                va
                            }
                            // Angles inside ±0.08726646 rad count as straight ahead; tempA then
                            // moves negative angles into 0 to 2π for the degree checks below.
                            val angleOfInclination = if(va2 < 0.08726646f && va2 > -0.08726646f){ 0f }else{ va2 }

                            val tempA = if(angleOfInclination < 0){
                                PI.toFloat()*2f+angleOfInclination
                            }
                            else{
                                angleOfInclination
                            }
                            val inclinationAnglePi = tempA*(180f/ PI.toFloat())
                            val vInclinationAnglePi = Vector2f.UNIT_Y
                            val touchPadDirectionLength = touchDirection.length()

                            val mountWalkControl = mountNPCAbstract.mountWalkControl
                            if(mountWalkControl != null){
                                val r = Vector2f(mountWalkControl.viewDirection.x, mountWalkControl.viewDirection.z)
                                // A pad pointing into the lower half, 90 to 270 degrees, backs the
                                // horse up. The turn is scaled by a further 0.15, the walk
                                // direction is the reverse of the facing r, and the horse keeps
                                // facing r, so it reverses without turning around. The two sides
                                // of 180 degrees turn in opposite directions.
                                if(90f <= inclinationAnglePi && inclinationAnglePi <=  270f){
                                    val horseReverseRadiusSensitivity = 0.15f
                                    if(inclinationAnglePi <= 180f){
                                        r.rotateAroundOrigin(
                                            angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity*horseReverseRadiusSensitivity,
                                            true
                                        )
                                    }
                                    else{
                                        r.rotateAroundOrigin(
                                            -angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity*horseReverseRadiusSensitivity,
                                            true
                                        )
                                    }
                                    mountWalkControl.walkDirection = Vector3f(
                                        -r.x,
                                        0f,
                                        - r.y
                                    )
                                        .normalizeLocal()
                                        .multLocal(touchPadDirectionLength * PlayerHorseMount.playerHorseReverseSpeedFactor * 1.5f)
                                    mountWalkControl.viewDirection = Vector3f(
                                        r.x,
                                        0f,
                                        r.y
                                    ).normalizeLocal()

                                    // The reverse walk clip is set only when it is not already
                                    // current, so it is not set again each frame.
                                    if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.invertFrontWalkAction){
                                        mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                            PlayerHorseMount.horseInvertedFrontWalk
                                        )
                                    }
                                }
                                else{
                                    // Forward steering clamps the pad angle to ±30 degrees and
                                    // turns the facing by angle × tpf × horseTurnRadiusSensitivity
                                    // each frame, so the turn rate does not depend on frame rate;
                                    // a pad pushed at 60 degrees turns as if at 30.
                                    var angleOfInclination = if((angleOfInclination*(180f/ PI.toFloat())) in (-30f..30f)){
                                        angleOfInclination
                                    }else{
                                        if(angleOfInclination > 0){ 30f*(PI.toFloat()/180f) }else{ -30f*(PI.toFloat()/180f) }
                                    }
                                    r.rotateAroundOrigin(
                                        angleOfInclination*tpf*PlayerHorseMount.horseTurnRadiusSensitivity,
                                        true
                                    )
                                    // Pad length 0.15 splits run from walk; walking reuses the
                                    // reverse speed factor times 1.5.
                                    val playerHorseSpeedRatio = if(touchDirection.length() >= 0.15f){
                                        PlayerHorseMount.playerHorseSpeedFactor
                                    }
                                    else{
                                        PlayerHorseMount.playerHorseReverseSpeedFactor * 1.5f
                                    }
                                    mountWalkControl.walkDirection = Vector3f(
                                        r.x,
                                        0f,
                                        r.y
                                    )
                                        .normalizeLocal()
                                        .multLocal(touchPadDirectionLength * playerHorseSpeedRatio)
                                    // The horse then faces the way it moves.
                                    mountWalkControl.viewDirection = mountWalkControl.getWalkDirection(null).normalize()

                                    if(touchDirection.length() >= 0.15f){
                                        if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.mountAnimControl?.action("Run")){
                                            mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                                "Run")
                                        }
                                    }
                                    else{
                                        if(mountNPCAbstract.mountAnimControl?.currentAction != mountNPCAbstract.mountAnimControl?.action("Walk")){
                                            mountNPCAbstract.mountAnimControl?.setCurrentAction(
                                                "Walk")
                                        }
                                    }
                                }

                            }
                            if(
                                !playerCharacterControl.npcData
                                    .npcGameState
                                    .isShootingInProgress
                            ){
                                // The rider shows Stand on top when the pad is short and the mount
                                // clip otherwise; the legs are kept in mount.
                                var actionName = if(touchDirection.length() <= 0.15f){ "Stand" }else{ "mount" }
                                if(
                                    playerCharacterControl.npcData.animControl
                                        .getCurrentAction(upperBodyLayerName) !=
                                    playerCharacterControl.npcData.animControl.action(actionName)
                                ){
                                    playerCharacterControl.npcData.animControl
                                        .setCurrentAction(actionName, upperBodyLayerName)
                                    if(playerCharacterControl.npcData.animControl
                                            .getCurrentAction(lowerBodyLayerName) !=
                                        playerCharacterControl.npcData.animControl.action("mount")){
                                        playerCharacterControl.npcData.animControl
                                            .setCurrentAction("mount", lowerBodyLayerName)
                                    }
                                }
                            }
                            else{
                                // While shooting, the rider's upper clip returns to mount or Stand
                                // only after a non-bow attack clip has finished; the bow draw
                                // itself is driven by playerBowArrowShootHelper.
                                if(playerCharacterControl.npcData.animControl
                                        .getCurrentAction(upperBodyLayerName) !=
                                    playerCharacterControl.npcData.animControl.action("BowAttack")
                                ){
                                    val currentAction = playerCharacterControl.npcData.animControl
                                        .getCurrentAction(upperBodyLayerName)
                                    val animEventLength = currentAction.length
                                    if(playerCharacterControl.npcData.animControl
                                            .getTime(upperBodyLayerName) >= animEventLength ){
                                        if(touchDirection.length() >= 0.15){
                                            if(currentAction !=
                                                playerCharacterControl.npcData.animControl.action("mount")){
                                                playerCharacterControl.npcData.animControl
                                                    .setCurrentAction("mount", upperBodyLayerName)
                                            }
                                        }
                                        else{
                                            if(currentAction !=
                                                playerCharacterControl.npcData.animControl.action("Stand")){
                                                playerCharacterControl.npcData.animControl
                                                    .setCurrentAction("Stand", upperBodyLayerName)
                                            }
                                        }
                                        if(playerCharacterControl.npcData.animControl
                                                .getCurrentAction(lowerBodyLayerName) !=
                                            playerCharacterControl.npcData.animControl.action("mount")){
                                            playerCharacterControl.npcData.animControl
                                                .setCurrentAction("mount", lowerBodyLayerName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    hasUpdatedViewDirectionWhenMounted = false
                }
                // While mounted, the direction reported to the view model comes from the horse:
                // its walk direction while moving, otherwise its facing.
                val mountControl = playerMountControl
                if(mountControl != null) {
                    val mountNPCAbstract = mountControl.mountNPCAbstract
                    if (mountNPCAbstract != null) {
                        mountNPCAbstract.mountWalkControl?.let { mountWalkControl ->
                            val walkDirection = mountWalkControl.getWalkDirection(null)
                            if(walkDirection.x == 0f && walkDirection.y == 0f){
                                gameplayViewModel.playerViewDirectionXY.x = mountWalkControl.viewDirection.x
                                gameplayViewModel.playerViewDirectionXY.y = mountWalkControl.viewDirection.z
                            }
                            else{
                                gameplayViewModel.playerViewDirectionXY.x = walkDirection.x
                                gameplayViewModel.playerViewDirectionXY.y = walkDirection.z
                            }
                        }
                    }
                }

                // Same rule as on foot: the position is posted only when no coordinate is exactly
                // 0.
                val characterNode = (playerCharacterControl.npcData.holderNode.getChild(0) as Node)
                if(characterNode.worldTranslation.x != 0.0f &&
                    characterNode.worldTranslation.y != 0.0f &&
                    characterNode.worldTranslation.z != 0.0f
                ){
                    gameplayViewModel.playerLocationLiveDataXY.postValue(
                        Vector2f(
                            (characterNode).worldTranslation.x,
                            (characterNode).worldTranslation.z
                        )
                    )
                }
            }
        }
    }

    /**
     * Runs the player's bow draw and release by setting animation times by hand, keeping the body
     * clip and the bow rig clip in step. While the button is held, the draw advances at 1.5 times
     * speed up to 70% of the BowAttack length and holds there. After release it plays on to the
     * end, fires once past 70%, then returns to Stand. Example: a 1.0 s clip held for 2 s waits
     * near 0.7 s; after release the arrow leaves on the next frame and the clip ends about 0.2 s
     * later.
     */
    fun playerBowArrowShootHelper(
        npcAbstract: NPCAbstract,
        animComposer: AnimComposer,
        tpf: Float
    ) {
        if (currentTouchHandler is PlayerNPCTouchHandler ||
            currentTouchHandler is PlayerHorseMountTouchHandler
        ) {
            // Composer of the bow rig inside the player model; on every step its time is copied
            // from the body's upper layer.
            val playerBowAnimComposer =
                playerCharacterControl.npcData.getPlayerBowRigNode(((npcAbstract.holderNode.getChild(0) as Node).getChild(0) as Node))
                    .getControl(AnimComposer::class.java)
            if (gameplayViewModel.currentWeapon != null && gameplayViewModel.currentWeapon!!.quantity > 0 && gameplayViewModel.shootButtonDownDetected) {

                // A hit animation is interrupted so the draw can start.
                playerCharacterControl.npcData.interruptHitAnimToShoot(this)
                if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress ) {
                    if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action(
                            "BowAttack"
                        )
                    ) {
                        if (playerFootStepSound.status != AudioSource.Status.Stopped) {
                            playerFootStepSound.stop()
                        }
                        // Speed 0 stops the engine from advancing either clip; bowAttackAnimTime
                        // and the helpers set their times each frame.
                        animComposer.setCurrentAction("BowAttack", upperBodyLayerName)
                        animComposer.getCurrentAction(upperBodyLayerName).speed = 0.0
                        if (playerBowAnimComposer.currentAction != playerBowAnimComposer.action(
                                "BowPullOnly"
                            )
                        ) {
                            playerBowAnimComposer.setCurrentAction("BowPullOnly")
                            playerBowAnimComposer.currentAction.speed = 0.0
                        }
                        playerCharacterControl.npcData.npcGameState.isShootingInProgress = true
                        // Tilt the spine to aim the bow; when mounted the bias is added to the current spine angle
                        if (playerCharacterControl.npcData.npcGameState.isMounted) {
                            // While mounted, the bias is added to the spine angle the rider
                            // already has from camera turning. It is skipped once an arrow of this
                            // draw has been fired.
                            if (!throwHasBeenCalled) {
                                playerCharacterControl.npcData.rotateSpineBoneToAngle(
                                    playerCharacterControl.npcData.spineBoneAngleInRadian[1] + playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD
                                )
                            }

                        } else {
                            playerCharacterControl.npcData.rotateSpineBoneToAngle(playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD)
                        }
                        // Returns right after the draw starts, so timing begins on the next frame.
                        return
                    }
                }

                // Button held: the draw advances until 70% of the clip, then holds at its current
                // time.
                if (playerCharacterControl.npcData.bowAttackAnimTime < animComposer.getCurrentAction(
                        upperBodyLayerName
                    ).length * 0.7f
                ) {
                    updateAnimTimeHelper(
                        tpf,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer,
                        1.5f
                    )
                } else {
                    // Passing the current time back in keeps the pose frozen without moving either
                    // composer.
                    val currentTime = animComposer.getTime(upperBodyLayerName).toFloat()
                    resetAnimTimeHelper(
                        currentTime,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer
                    )
                }

            } else if (animComposer.getCurrentAction(upperBodyLayerName) == animComposer.action("BowAttack")) {
                // Button released with the draw still playing: it advances until it is within one
                // step of the end.
                if (playerCharacterControl.npcData.bowAttackAnimTime <= animComposer.getCurrentAction(
                        upperBodyLayerName
                    ).length - tpf * 1.5
                ) {
                    updateAnimTimeHelper(
                        tpf,
                        animComposer,
                        upperBodyLayerName,
                        playerBowAnimComposer,
                        1.5f
                    )
                    // The arrow is released once the draw animation passes 70% of its length
                    if (!throwHasBeenCalled && playerCharacterControl.npcData.bowAttackAnimTime > animComposer.getCurrentAction(
                            upperBodyLayerName
                        ).length * 0.7f
                    ) {
                        // The hit test runs only with a weapon type set; either way the draw is
                        // marked as fired below.
                        if (gameplayViewModel.currentWeapon != null &&
                            gameplayViewModel.currentWeapon!!.weaponType != null
                        ) {
                            // Horizontal distance from the camera to the player. Moving that far
                            // from the camera along the view direction gives a point at about the
                            // player's depth, where the hit-test ray starts; with the camera about
                            // 7 units behind, the point lies about 7 units ahead of it.
                            val tempDistance =
                                Vector3f(camera.location.x, 0f, camera.location.z).distance(
                                    Vector3f(
                                        playerCharacterControl.npcData.holderNode.worldTranslation.x,
                                        0f,
                                        playerCharacterControl.npcData.holderNode.worldTranslation.z
                                    )
                                )
                            val tempLandingPoint =
                                camera.location.add(camera.direction.normalize().mult(tempDistance))

                            playerCharacterControl.npcData.getCollisionDataForPlayerOnShoot(
                                tempLandingPoint,
                                gameplayViewModel.currentWeapon!!.weaponType!!,
                                this,
                                gameplayViewModel.shootType,
                                cursorPickingRay(tempLandingPoint),
                                tempDistance
                            )
                        }

                        // Marks the draw as fired even without a weapon type, so one draw never
                        // fires twice.
                        throwHasBeenCalled = true
                        // The arrow sound is not restarted while it is still playing.
                        if (arrowSound.status != AudioSource.Status.Playing) {
                            arrowSound.play()
                        }
                        gameplayViewModel.currentWeapon?.let { currentWeapon ->
                            val dontReduceInventoryArray =
                                WeaponType.listOfSimpleArrowOfPlayer.contains(currentWeapon.weaponType)

                            // Ammunition rules. The last special arrow in a VFX shot is spent, and
                            // the weapon switches to SIMPLEBOW 750 ms later. A simple shot spends
                            // one SIMPLEBOW arrow from the inventory, never going below 0. Any
                            // other shot with stock left spends one of the current weapon.
                            when {
                                currentWeapon.quantity == 1 && !dontReduceInventoryArray && gameplayViewModel.shootType == ShootType.VFXShoot -> {
                                    currentWeapon.quantity -= 1
                                    gameplayViewModel.updateCurrentWeaponQuantity(currentWeapon.quantity)
                                    // Last special arrow used: switch back to the simple bow shortly after
                                    mainScope.launch {
                                        delay(750)
                                        gameplayViewModel.manuallyChangeWeaponType.postValue(
                                            WeaponType.SIMPLEBOW
                                        )
                                    }
                                }

                                gameplayViewModel.shootType == ShootType.SimpleShoot -> {
                                    gameplayViewModel.currentWeaponInventory.value?.let {
                                        it[WeaponType.SIMPLEBOW]?.let { weaponListItem ->
                                            if (weaponListItem.quantity > 0) {
                                                weaponListItem.quantity -= 1
                                            }
                                            gameplayViewModel.updateAnyWeaponQuantity(
                                                weaponListItem.quantity,
                                                WeaponType.SIMPLEBOW
                                            )
                                        }
                                    }
                                }

                                currentWeapon.quantity > 0 -> {
                                    currentWeapon.quantity -= 1
                                    gameplayViewModel.updateCurrentWeaponQuantity(currentWeapon.quantity)
                                }
                            }
                            // Simple player arrows are not written to the saved inventory.
                            if (!dontReduceInventoryArray) {
                                GameHelper.levelsJsonConfig?.apply {
                                    this.currentInventory?.set(
                                        currentWeapon.weaponType,
                                        currentWeapon.quantity
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // At the end the time returns to 0 and the upper body to Stand.
                    resetAnimTimeHelper(0f, animComposer, upperBodyLayerName, playerBowAnimComposer)
                    animComposer.setCurrentAction("Stand", upperBodyLayerName)
                    if (!playerCharacterControl.npcData.npcGameState.isMounted) {
                        playerCharacterControl.npcData.rotateSpineBoneToAngle(0f)
                    } else if (throwHasBeenCalled) {
                        // While mounted, only the bow bias is taken back off the spine, and only
                        // if an arrow was fired, which mirrors the addition made at the start.
                        playerCharacterControl.npcData.rotateSpineBoneToAngle(playerCharacterControl.npcData.spineBoneAngleInRadian[1] - playerCharacterControl.npcData.bowShootInitialAngleBiasInDeg * FastMath.DEG_TO_RAD)
                    }
                    throwHasBeenCalled = false
                }

            } else {
                // No draw running and no button pressed: the shooting state is cleared.
                playerCharacterControl.npcData.npcGameState.isShootingInProgress = false
                gameplayViewModel.shootType = ShootType.NONE
                throwHasBeenCalled = false
            }

        }
    }

    /*
     * Mace shooting logic: starts and runs the upper and lower body shoot animations,
     * triggers hits on nearby NPCs, drives the shockwave effect and resets the shoot state.
     */
    //#################################
    //        MACE SHOOT
    //#################################

    fun maceShootHelper(
        weaponType:WeaponType,
        npcAbstract: NPCAbstract,
        animComposer: AnimComposer,
        tpf: Float
    ) {

        if(currentTouchHandler!=null && (currentTouchHandler is PlayerNPCTouchHandler || currentTouchHandler is PlayerHorseMountTouchHandler)){

            // An attack starts when input has set shootType and nothing is running yet. Global
            // speed 0 freezes every clip, so the branch below can drive the time by hand.
            if (gameplayViewModel.shootType != ShootType.NONE && !playerCharacterControl.npcData.npcGameState.isShootingInProgress) {

                if(playerFootStepSound.status!=AudioSource.Status.Stopped){
                    playerFootStepSound.stop()
                }

                playerCharacterControl.npcData.interruptHitAnimToShoot(this)

                playerCharacterControl.npcData.npcGameState.isShootingInProgress =
                    true // Start shoot animation

                        animComposer.setGlobalSpeed(0f)


                // Each type sets its clip only if it is not already current, then plays its sound
                // if that sound is not already playing.
                when (gameplayViewModel.shootType) {

                    ShootType.SimpleShoot -> {



                        // The left-right slash hits at most one target. That is the first common
                        // enemy inside the slash zone, else the first boss or guard inside it that
                        // is not the Yaksha guardian or the Kailasha Nandi holder. The zone test
                        // happens once, when the slash starts.
                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("LeftRightAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("LeftRightAttack", upperBodyLayerName)
                            // While mounted, the legs stay in the mount clip and only the upper
                            // body attacks.
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("LeftRightAttack", lowerBodyLayerName)
                            }

                            var enemyHit = false
                            val allEnemyNPC = currentLevelState?.npcControlsList
                            allEnemyNPC?.let {
                                for (nca in it) {
                                    if (playerCharacterControl.npcData.checkIfNPCWithinLRHitZone(nca.npcData, camera)
                                    ) {

                                        npcHelperForHealthAndAnimUpdateIfwithinZone(
                                            nca.npcData,
                                            "HitLeftRightStab"
                                        )
                                        enemyHit = true
                                        break
                                    }
                                }
                            }
                            // A hit on a common enemy skips the bosses and guards
                            if (!enemyHit) {
                                currentLevelState?.let {


                                    val allBossNPC = it.bossAndGuardsControlMap
                                    allBossNPC?.let {
                                        for ((_, nca) in it.entries) {
                                            if (playerCharacterControl.npcData.checkIfNPCWithinLRHitZone(
                                                    nca.npcData,
                                                    camera
                                                )
                                                && nca.npcData.holderNode.name != YakshaGuardianNPC.yakshaGuardianHolderNodeName && nca.npcData.holderNode.name != "KailashaNandiHolderNode"
                                            ) {

                                                npcHelperForHealthAndAnimUpdateIfwithinZone(
                                                    nca.npcData,
                                                    "HitLeftRightStab"
                                                )
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            if(raavanaLeftRightSwooshSound.status !=AudioSource.Status.Playing){
                                raavanaLeftRightSwooshSound.play()
                            }


                        }


                    }

                    ShootType.VFXShoot -> {

                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("ThrowAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("ThrowAttack", upperBodyLayerName)
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("ThrowAttack", lowerBodyLayerName)
                            }

                            if(throwSound.status!=AudioSource.Status.Playing){
                                throwSound.play()
                            }
                        }
                    }
                    ShootType.ShockwaveSpecialShoot -> {

                        if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("ShockwaveAttack")) {
                            // Set to shoot animation
                            animComposer.setCurrentAction("ShockwaveAttack", upperBodyLayerName)
                            if(npcAbstract.npcGameState.isMounted){
                                animComposer.setCurrentAction("mount", lowerBodyLayerName)
                            }
                            else{
                                animComposer.setCurrentAction("ShockwaveAttack", lowerBodyLayerName)
                            }
                            if(raavanaShockwaveSound.status!=AudioSource.Status.Playing){
                                raavanaShockwaveSound.play()
                            }

                        }
                    }
                    ShootType.NONE, ShootType.NPCTHROW -> {

                    }


                }

            } else if (playerCharacterControl.npcData.npcGameState.isShootingInProgress) { // The shoot animation was just called, so continue its impact factors


                // Continuing an attack: the upper layer's time is advanced by tpf by hand, because
                // global speed is 0.
                val currentTime = animComposer.getTime(upperBodyLayerName) + tpf
                val animationLength = animComposer.getCurrentAction(upperBodyLayerName).length


                when (gameplayViewModel.shootType) {
                    ShootType.SimpleShoot -> {


                    }

                    ShootType.VFXShoot -> {
                        // The VFX throw fires once, when the clip passes 22% of its length; with a
                        // 2.0 s clip that is at 0.44 s.
                        if(!playerCharacterControl.npcData.npcThrowHasBeenCalled && currentTime > 0.22f * animationLength){
                            playerCharacterControl.npcData.npcThrowHasBeenCalled = true
                            if(playerCharacterControl.npcData.weaponAttachmentNode?.worldTranslation!=null){


                                //need to check if raycast hits any item
                                val finalCameraDistance = Vector3f(camera.location.x,0f,camera.location.z).distance(Vector3f(playerCharacterControl.npcData.holderNode.worldTranslation.x,0f,playerCharacterControl.npcData.holderNode.worldTranslation.z))

                                // As for the bow, the ray starts at the point along the view that
                                // is as far from the camera as the player is.
                                val origin = camera.location.add(camera.direction.normalize().mult(finalCameraDistance))
                                val ray = cursorPickingRay(origin)
                                playerCharacterControl.npcData.getCollisionDataForPlayerOnShoot(
                                    origin,
                                    weaponType,
                                    this,
                                    gameplayViewModel.shootType,
                                    ray,finalCameraDistance)

                            }
                        }
                    }
                    ShootType.ShockwaveSpecialShoot -> {
                        // The shockwave fires once at half the clip length. The emitter goes 5
                        // units ahead of the player along the flattened camera direction and 0.5
                        // units up. Every common NPC, boss and guard inside the blast radius is
                        // then damaged according to its distance from that point, and all
                        // particles are emitted at once.
                        if(!playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled && currentTime > 0.5f * animationLength){
                            playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled = true
                            playerCharacterControl.npcData.shockwaveEmitter?.let {
                                it.setEnabled(true)
                                // While mounted, the rider model's position is used, falling back
                                // to the holder if it has no child.
                                var emitorOriginations = if(playerCharacterControl.npcData.npcGameState.isMounted){
                                    try {playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation}catch (e:Exception){playerCharacterControl.npcData.holderNode.worldTranslation}
                                }
                                else{
                                    playerCharacterControl.npcData.holderNode.worldTranslation
                                }
                                it.setLocalTranslation(emitorOriginations
                                    .add(Vector3f(camera.direction.x,0f,camera.direction.z).normalize().mult(5f)).add(Vector3f(0f,0.5f,0f)))
                                // World-space particles stay where they were emitted instead of
                                // following the emitter.
                                it.setInWorldSpace(true)
                            }
                            val allEnemyNPC = currentLevelState?.npcControlsList
                            allEnemyNPC?.let {
                                for (nca in it) {
                                    // The returned pair holds the distance from the blast centre
                                    // and whether the NPC is inside the radius.
                                    var blastResult = playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(nca.npcData,playerCharacterControl.npcData.shockwaveEmitter?.localTranslation)
                                    if(blastResult.second){

                                        npcHelperForHealthAndAnimUpdateIfInBlastRadius(
                                            nca.npcData,
                                            "HitThrowVFX",blastResult.first
                                        )
                                    }
                                }
                            }

                            currentLevelState?.let {


                                val allBossNPC = it.bossAndGuardsControlMap
                                allBossNPC?.let {
                                    for ((_, nca) in it.entries) {
                                        var blastResult = playerCharacterControl.npcData.checkIfNPCWithinBlastRadius(nca.npcData,playerCharacterControl.npcData.shockwaveEmitter?.localTranslation)
                                        if(blastResult.second){
                                            npcHelperForHealthAndAnimUpdateIfInBlastRadius(
                                                nca.npcData,
                                                "HitThrowVFX",blastResult.first
                                            )
                                        }
                                    }
                                }
                            }
                            playerCharacterControl.npcData.shockwaveEmitter?.let {
                                it.emitAllParticles()
                            }
                        }
                    }
                    ShootType.NONE, ShootType.NPCTHROW ->{

                    }
                }




                // The attack ends at 96% of the clip. Both layers go to Stand (the legs to mount
                // when mounted), their times reset, the shoot state clears and global speed
                // returns to 1. The shockwave emitter is hidden 1400 ms later, back on the update
                // thread through enqueue.
                if (currentTime >= 0.96f * animationLength) {
                    if (animComposer.getCurrentAction(upperBodyLayerName) != animComposer.action("Stand")) {
                        // Return to standing animation

                        playerCharacterControl.npcData.npcShockwaveEmitterHasBeenCalled = false // reset particle trigger

                        animComposer.setCurrentAction("Stand", upperBodyLayerName)


                        if(npcAbstract.npcGameState.isMounted){
                            animComposer.setCurrentAction("mount", lowerBodyLayerName)
                        }
                        else{
                            animComposer.setCurrentAction("Stand", lowerBodyLayerName)
                        }

                        animComposer.setTime(upperBodyLayerName, 0.0) // Reset 'shoot' animation time
                        animComposer.setTime(lowerBodyLayerName, 0.0) // Reset 'shoot' animation time

                        // Mark shooting as completed
                        gameplayViewModel.shootType = ShootType.NONE
                        playerCharacterControl.npcData.npcGameState.isShootingInProgress = false

                        // The hide also runs if the delay is cancelled, because it sits in
                        // finally.
                        collisionDetectionScope.launch {
                            try {
                                delay(1400)
                            }
                            catch (e: CancellationException) {
                                // Cancelled before the delay ended; the emitter is still hidden below
                            }
                            finally {
                                val ref = this@LegendsOfRaavana

                                enqueue(Runnable {
                                    ref.playerCharacterControl.npcData.shockwaveEmitter?.let {
                                        it.setEnabled(false)
                                        it.killAllParticles()
                                    }
                                })
                            }
                        }


                        animComposer.setGlobalSpeed(1f)
                        return
                    }
                }

                // Until the end both layers follow the hand-driven time; while mounted the legs
                // stay at time 0 of their clip.
                animComposer.setTime(upperBodyLayerName, currentTime) // Play 'shoot' animation on the upper body
                if(npcAbstract.npcGameState.isMounted){
                    animComposer.setTime(lowerBodyLayerName, 0.0) // Keep the lower body still while mounted
                }
                else{
                    animComposer.setTime(lowerBodyLayerName, currentTime) // Play 'shoot' animation on the lower body
                }

            }
        }
    }


    /**
     * Applies a slash hit. Guards take 0.35 of the player's hit damage and all other targets 0.65;
     * with damageInflictedOnHit of 20, that is 7 and 13. A target named playerHolder is charged
     * through armour or health instead. Damage applies only to a living target not already being
     * hit. The Yaksha guardian is ignored completely; every other target gets the hit flag and
     * animation in all cases.
     */
    fun npcHelperForHealthAndAnimUpdateIfwithinZone(npcData: NPCAbstract, hitAnimToBePlayed: String) {
        if (npcData.holderNode.name == YakshaGuardianNPC.yakshaGuardianHolderNodeName) {
            return
        }
        if (npcData.npcGameState.currentHealth > 0f && !npcData.npcGameState.isHitByPlayerOrNPC) {
            val factorPlayerDamageNPCBossKubera: Float = 0.65f
            val factorPlayerDamageNPCGuards: Float = 0.35f
            val factorPlayerDamage = if (npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.GUARD1 || npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.GUARD2){
                factorPlayerDamageNPCGuards
            } else {
                factorPlayerDamageNPCBossKubera
            }
            val damage: Float =
                (playerCharacterControl.npcData.npcGameState.damageInflictedOnHit * factorPlayerDamage)
            if (npcData.holderNode.name != "playerHolder") {
                npcData.npcGameState.currentHealth -= damage
            } else {
                // Player's health update
                updateArmourHealthAndUIIfNeeded(damage)
            }
            // Update player and boss healths
            if (npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS
                || npcData is KuberaNPC
                || npcData.holderNode.name == "playerHolder"){
                // After a hit on a boss, on Kubera or on the player, the UI gets two percentages:
                // the player's, and either the hit Kubera's or otherwise the level boss's. Each is
                // current × 100 / max, truncated. Nothing is sent when the level map has no BOSS
                // entry.
                currentLevelState?.bossAndGuardsControlMap?.run {
                    get(LevelAppStateAbstract.BossAndGuardEnum.BOSS)?.npcData?.run {
                        val playerGameState = playerCharacterControl.npcData.npcGameState
                        if (npcData is KuberaNPC){
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                (playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt(),
                                npcData.let { kubera -> (kubera.npcGameState.currentHealth * 100f / kubera.npcGameState.MAX_HEALTH).toInt() }
                            )
                        } else {
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                ((playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt()),
                                npcGameState.let { gameState -> (gameState.currentHealth * 100f / gameState.MAX_HEALTH).toInt() }
                            )
                        }
                    }
                }
            }
        }
        // Set even when no damage was applied, so the hit animation still plays.
        npcData.npcGameState.isHitByPlayerOrNPC = true
        npcData.npcGameState.hitAnimToBePlayed = hitAnimToBePlayed
    }

    /**
     * Blast damage falls with distance from the centre. The factor is 0.2 × (1 − distance/30),
     * clamped to 0.05..0.5; exactly 0 distance gives 1, which the clamp cuts to 0.5. At 10 units
     * the factor is 0.133, and at 30 or beyond it is 0.05. It is then multiplied by the player's
     * hit damage and by 2 for guards or 4 for others, so a boss 10 units away with hit damage 20
     * loses about 10.7.
     */
    fun npcHelperForHealthAndAnimUpdateIfInBlastRadius(npcData: NPCAbstract,
                                                       hitAnimToBePlayed: String,
                                                       distanceFromEpicentre: Float) {
        val maxBlastRadiusDistance = 30f
        val factorForDamageByDistance = if (distanceFromEpicentre == 0f)
                1f
            else
                .2f * (1 - (distanceFromEpicentre / maxBlastRadiusDistance))
        val upperLimitOfNPCGuardDamageFactor = 0.5f
        val lowerLimitOfNPCGuardDamageFactor = 0.05f

        val factorForDamageNPCGuardWithinLimits = if (factorForDamageByDistance < lowerLimitOfNPCGuardDamageFactor)
                lowerLimitOfNPCGuardDamageFactor
            else if (factorForDamageByDistance > upperLimitOfNPCGuardDamageFactor)
                upperLimitOfNPCGuardDamageFactor
            else factorForDamageByDistance

        // Same gate as the slash: only a living target not already being hit takes damage, but the
        // flag and animation are set below regardless.
        if (npcData.npcGameState.currentHealth > 0f && !npcData.npcGameState.isHitByPlayerOrNPC) {
            val npcBossDamageMultiplicationFactor: Float = 4f
            val npcGuardDamageMultiplicationFactor: Float = 2f

            val factorPlayerDamage = if (npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.GUARD1 || npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.GUARD2){
                npcGuardDamageMultiplicationFactor
            } else {
                npcBossDamageMultiplicationFactor
            }
            val damage: Float =
                (factorForDamageNPCGuardWithinLimits * playerCharacterControl.npcData.npcGameState.damageInflictedOnHit * factorPlayerDamage)
            // The blast can also reach the player, whose damage goes through armour or health.
            if (npcData.holderNode.name != "playerHolder") {
                npcData.npcGameState.currentHealth -= damage
            } else {
                //player is to be affected by the blast
                //reduce health
                updateArmourHealthAndUIIfNeeded(damage)
            }
            if (npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS
                || npcData is KuberaNPC
                || npcData.holderNode.name == "playerHolder"){
                currentLevelState?.bossAndGuardsControlMap?.run {
                    get(LevelAppStateAbstract.BossAndGuardEnum.BOSS)?.npcData?.run {
                        val playerGameState = playerCharacterControl.npcData.npcGameState
                        if (npcData is KuberaNPC){
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                (playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt(),
                                npcData.let { kubera -> (kubera.npcGameState.currentHealth * 100f / kubera.npcGameState.MAX_HEALTH).toInt() }
                            )
                        } else {
                            gameplayViewModel.setCurrentPlayerHealthScore(
                                ((playerGameState.currentHealth * 100 / playerGameState.MAX_HEALTH).toInt()),
                                npcGameState.let { gameState -> (gameState.currentHealth * 100f / gameState.MAX_HEALTH).toInt() }
                            )
                        }
                    }
                }
            }
        }
        npcData.npcGameState.isHitByPlayerOrNPC = true
        npcData.npcGameState.hitAnimToBePlayed = hitAnimToBePlayed
    }

    /**
     * Routes damage to the player. With armour on and a known armour health, the armour takes
     * damageDelta × multFactor. Without armour the full damageDelta comes off the player's health,
     * and multFactor is not used.
     */
    fun updateArmourHealthAndUIIfNeeded(damageDelta: Float, multFactor: Float = 1f) {
        if (gameplayViewModel.isArmourDonned && gameplayViewModel.currentDonnedArmourHealth.value != null) {
            updateArmourHealthHelper(damageDelta * multFactor)
        } else {
            playerCharacterControl.npcData.npcGameState.currentHealth -= damageDelta
        }
    }

    /**
     * Each armour piece holds 500 health, and damage beyond the current piece passes to the next
     * pieces. Example: armour health 100, 3 pieces, damage 150. The new value is -50, and
     * (-50/500).toInt() is 0, so one piece is used up, leaving 2 pieces with 500 − 50 = 450.
     */
    fun updateArmourHealthHelper(damageDelta: Float) {
        val playerArmourQuantity = gameplayViewModel.currentArmourQuantity.value ?: 0
        // `!!` relies on the caller having checked that the armour health is not null.
        val playerArmourHealth = gameplayViewModel.currentDonnedArmourHealth.value!!
        val newHealthValue = (playerArmourHealth - damageDelta)
        if (newHealthValue > 0) {
            gameplayViewModel.currentDonnedArmourHealth.postValue(newHealthValue)
        } else {
            // each armour holds 500 health; the overflow gives the (non-positive) change in armour count
            val armourUsedUp = (newHealthValue / 500).toInt()
            if (armourUsedUp == 0) {
                // current armour used up, the remainder is taken from the next one
                gameplayViewModel.setArmourQuantity(playerArmourQuantity - 1)
                // With only one piece left, armour health drops to 0 instead of carrying over the
                // remainder.
                if (playerArmourQuantity > 1)
                    // still armour left
                    gameplayViewModel.currentDonnedArmourHealth.postValue(500 + newHealthValue)
                else
                    gameplayViewModel.currentDonnedArmourHealth.postValue(0f)
            } else {    // first armour and multiple armours will be used up
                // armourUsedUp is negative here. With 4 armours and an overflow of -600, the current
                // armour and one more are used up, and the third keeps the remaining 400.
                val newArmourQuantity = playerArmourQuantity + armourUsedUp - 1
                // When no piece remains, the count and the armour health are set to 0, but only if
                // the count is not already 0.
                if (newArmourQuantity > 0) {
                    gameplayViewModel.setArmourQuantity(newArmourQuantity)
                    // some armour left
                    gameplayViewModel.currentDonnedArmourHealth.postValue(newHealthValue - armourUsedUp * 500f + 500f)
                } else if ((gameplayViewModel.currentArmourQuantity.value ?: 0) != 0) {
                    // first armour is used up with no health left
                    gameplayViewModel.setArmourQuantity(0)
                    gameplayViewModel.currentDonnedArmourHealth.postValue(0f)   // 0 health
                }
            }
        }
    }

    /**
     * Shows the newly selected weapon in the player's hand and applies its material and effects.
     * Bow types show the bow that is already in slot 1 and empty melee slot 2. Other weapons hide
     * the bow and put the cached model from getWeaponNodeFromMap into slot 2 with its stored
     * transform. weaponHasChanged is cleared only when the player model is present, so otherwise
     * the change is tried again next frame.
     */
    fun weaponChangeUpdateHelper() {
        var weaponNodeFound: Node? = null
        if (!playerCharacterControl.npcData.npcGameState.isShootingInProgress) {
            // Change only if weapon is not being used
            if (playerCharacterControl.npcData.holderNode.children.isNotEmpty()) {
                //retrieve player's holder node
                val playerAttachedToHolderNode =
                    playerCharacterControl.npcData.holderNode.getChild(0) as Node
                // player's origin node, TODO: change this to spine node if needed
                var rightHandNode = playerAttachedToHolderNode.getChild(0) as Node //TODO: change this to spine node
                var playerAttachedSlotNode =
                    rightHandNode.getChild(1) as Node //for bow
                var meleeWeaponSlotNode =
                    rightHandNode.getChild(2) as Node //for melee weapons
                val isBowTypeWeaponCurrently =  WeaponType.listOfBowTypeWeapons
                    .contains(gameplayViewModel.currentWeapon?.weaponType)
                if (isBowTypeWeaponCurrently) { // bow was selected currently
                    // show the bow node and detach other nodes if any
                    val bowNode = playerAttachedSlotNode.getChild(0) as Node
                    weaponNodeFound = bowNode
                    bowNode.cullHint = Spatial.CullHint.Never
                    // The melee slot is emptied before a bow is shown, so no melee model stays in
                    // the hand.
                    meleeWeaponSlotNode.detachAllChildren()
                } else {
                    //melee weapon selected currently, update the weapon
                    (playerAttachedSlotNode.getChild(0) as Node).cullHint = Spatial.CullHint.Always
                    gameplayViewModel.currentWeapon?.weaponType?.run {
                        val playerWeaponNodeFound1 = getWeaponNodeFromMap(this)
                        // Emptying the slot first keeps exactly one melee model in it.
                        meleeWeaponSlotNode.detachAllChildren()
                        //put the weapon in the weapon slot
                        meleeWeaponSlotNode.attachChild(playerWeaponNodeFound1.first)
                        playerWeaponNodeFound1.first.localRotation = playerWeaponNodeFound1.second.rotation
                        playerWeaponNodeFound1.first.localTranslation = playerWeaponNodeFound1.second.translation
                        weaponNodeFound = playerWeaponNodeFound1.first
                    }
                }
                //player's current material and weapon update
                playerCharacterControl.npcData.currentWeaponDataAndEffect?.run {
            /***
             * here contains performed 3 operations.
             *   1. updating the player's current weapon string in currentWeaponData
             *   2. updating the player's particle attached node.
             *   3. loading the weapon material and setting it on weapon node.
             * **/
                    gameplayViewModel.currentWeapon?.weaponType?.run {
                        // The bow asset depends on the player's age, and other weapons use the
                        // asset name of their type. The material is the king's material for a
                        // king's bow; all other cases look it up by asset name. Nothing is updated
                        // when either lookup gives null.
                        val weaponAssetName =
                            if (isBowTypeWeaponCurrently){
                                if (playerCharacterControl.currentAge == "KingRaavana")
                                    "Models/Raavana/RaavanaKing/FancyBowRigged.j3o"
                                else
                                    "Models/Raavana/RaavanaYoung/SimpleRiggedBow.j3o"
                            } else
                                WeaponType.mapOfWeaponTypeToAssetName[this]   // loaded asset address for weapon fpr weapondataandeffects
                        val materialLoadedName =
                            if (playerCharacterControl.currentAge == "KingRaavana") {
                                if (isBowTypeWeaponCurrently)
                                    "Materials/Generated/Raavana/RaavanaKing.j3m"
                                else
                                    mapOfWeaponAssetToMaterialName[weaponAssetName]
                            } else
                                mapOfWeaponAssetToMaterialName[weaponAssetName]

                        if (weaponAssetName != null && materialLoadedName != null) {
                            val playerWeaponMaterial = assetManager.loadMaterial(
                                materialLoadedName
                            )
                            updateWeaponMaterialAndNameForPlayerORNPC(
                                this, weaponAssetName, playerWeaponMaterial
                            ) // 1. operation
                            // nodes iteration and add textures
                            weaponNodeFound?.depthFirstTraversal { gNode ->
                                if (gNode is Geometry) {
                                    // Tangents are generated for normal mapping. weaponMaterial
                                    // here is read from currentWeaponDataAndEffect, the receiver
                                    // of the enclosing run, not the playerWeaponMaterial loaded
                                    // above.
                                    TangentBinormalGenerator.generate(gNode.mesh)
                                    gNode.material = weaponMaterial
                                }
                            }
                        }
                        // weaponEffects also comes from currentWeaponDataAndEffect; the player's
                        // emitter is reconfigured with the per-type particle materials.
                        weaponEffects?.run {
                            //2. operation
                            playerCharacterControl.npcData.reconfigureEmitter(
                                null,
                                this,
                                materialForEachVFXType
                            )
                        }
                    }
                }
                gameplayViewModel.weaponHasChanged = false
            }
        }
    }

    /**
     * Loads a terrain model whose child 0 is its geometry, tiles its texture coordinates by the
     * given scales, generates tangents for the normal map and applies the material. The lazy
     * material is read on the next line, so it loads at once.
     */
    fun loadTerrain(
        terrainAssetAddress: String,
        textureScaleX: Float = 1f,
        textureScaleY: Float = 1f,
        terrainMaterialAddress: String
    ): Node {
        val terrainNode = assetManager.loadModel(terrainAssetAddress) as Node
        (terrainNode.getChild(0) as Geometry).mesh.scaleTextureCoordinates(
            Vector2f(
                textureScaleX,
                textureScaleY
            )
        )
        TangentBinormalGenerator.generate((terrainNode.getChild(0) as Geometry).mesh)
        val terrainMaterial by lazy {
            assetManager.loadMaterial(terrainMaterialAddress)
        }
        terrainNode.setMaterial(terrainMaterial)
        return terrainNode
    }

    // Direct geometry children take their material and texture scale from GeometryMaterialsIndex/textureScales,
    // geometries inside child nodes from NodeMaterialsIndex/nodeTextureScales, both in traversal order.
    fun loadLevelScene(
        levelSceneAssetAddress: String,
        listOfAllMaterials: Array<String>,
        textureScales: Array<Vector2f>,
        GeometryMaterialsIndex: Array<Int>,
        nodeTextureScales: Array<Vector2f>,
        NodeMaterialsIndex: Array<Int>
    ): Node {
        val sceneModel= this.assetManager.loadModel(levelSceneAssetAddress)
        sceneModel as com.jme3.scene.Node

        // The two counters step through their arrays separately. The arrays must have at least as
        // many entries as there are direct geometries and nested geometries respectively, or
        // indexing throws. Example: direct geometries A and B plus a node holding C and D use the
        // geometry arrays at 0 and 1 for A and B, and the node arrays at 0 and 1 for C and D.
        // Child nodes are read only one level deep, and their children are cast to Geometry.
        var geometryIndex = 0
        var nodeGeometryIndex = 0

        sceneModel.children.forEach {
            if (it !is com.jme3.scene.Node) {
                val material = assetManager.loadMaterial(listOfAllMaterials[GeometryMaterialsIndex[geometryIndex]])
                val geo=(it as com.jme3.scene.Geometry)
                geo.mesh.scaleTextureCoordinates(textureScales[geometryIndex])
                TangentBinormalGenerator.generate(geo.mesh)
                geo.material = material
                geometryIndex++
            }else{
                it.children.forEach { child ->
                    val material = assetManager.loadMaterial(listOfAllMaterials[NodeMaterialsIndex[nodeGeometryIndex]])
                    val geo=(child as com.jme3.scene.Geometry)
                    geo.mesh.scaleTextureCoordinates(nodeTextureScales[nodeGeometryIndex])
                    TangentBinormalGenerator.generate(geo.mesh)
                    geo.material = material
                    nodeGeometryIndex++
                }
            }
        }

        return sceneModel
    }

    /**
     * Sets an emitter up from a VFX type's particle data, using the per-type material and its
     * sprite sheet, taken from the cache when present. It leaves the emitter disabled, with no
     * live particles, under EmitterRootNode. The emitter root must already be attached under
     * rootNode, or the cast throws.
     */
    fun configureShockwaveParticle(
            vfxType: VFXType = VFXType.DirtShockwave,
            shockwaveEmitter: ParticleEmitter? = null
        ) {

            val spellsEmitterRootNode =
                rootNode.getChild("EmitterRootNode") as Node
            val particleData =
                VFXType.mapOfVFXTypeToParticleData[vfxType]!!




            shockwaveEmitter?.apply {
                this.setNumParticles(particleData.numParticles)
                // Setting Texture on the per-type material affects every emitter that uses that
                // material, and all VFX types with vfx == 0 share the base particle material.
                this.material = materialForEachVFXType.get(particleData.vfxType)
                this.material.setTexture(
                    "Texture",
                    assetManager.getFromCache(TextureKey(particleData.particlesSpriteSheetAddress)) as Texture?
                        ?: assetManager.loadTexture(particleData.particlesSpriteSheetAddress)
                )
                this.imagesX = particleData.spriteSizeX
                this.imagesY = particleData.spriteSizeY
                this.startColor = particleData.startColor
                this.endColor = particleData.endColor
                this.gravity = Vector3f.ZERO
                this.lowLife = particleData.lowLifetime
                this.highLife = particleData.highLifetime
                this.startSize = particleData.startSize
                this.endSize = particleData.endSize
                this.particleInfluencer.initialVelocity = particleData.initialVelocity
                // Zero variation gives every particle the same starting velocity.
                this.particleInfluencer.velocityVariation = 0.00f
                this.particlesPerSec = particleData.particlesPerSec
            }

                ?.apply {
                    this.isSelectRandomImage = false;
                    this.isInWorldSpace = true;
                    // Ground shockwaves face straight up so they lie flat; null leaves particles
                    // facing the camera.
                    this.faceNormal =
                        if (listOf(
                                VFXType.DirtShockwave,
                                VFXType.FlatWarpShockwave
                            ).contains(particleData.vfxType)
                        ) {
                            Vector3f.UNIT_Y.clone()
                        } else {
                            null
                        }
                    this.isEnabled = false
                }?.apply { this.killAllParticles() }

            shockwaveEmitter.apply { this?.isEnabled = false }
            // preloadScene uploads the emitter's mesh and textures before first use.
            if (particleData.isOneTimeEffect) {

//                preloadScene(this) eliminates initial lag for each one time particle
                renderManager?.preloadScene(shockwaveEmitter)

            } else {
                shockwaveEmitter.apply { this?.killAllParticles() }
            }

            // Attached only once, so setting up again does not add a second copy.
            if (!spellsEmitterRootNode.hasChild(shockwaveEmitter)) {
                spellsEmitterRootNode.attachChild(shockwaveEmitter)
            }

        }


    /**
     * Detaches and disables the shared companion emitter and clears the reference. If
     * EmitterRootNode is missing, nothing changes.
     */
    fun cleanShockwaveEmitter() {
        val spellsEmitterRootNode =
            rootNode.getChild("EmitterRootNode") as Node?
        spellsEmitterRootNode?.apply {
            shockwaveEmitter?.let { this.detachChild(it) }
            shockwaveEmitter?.isEnabled = false
            shockwaveEmitter = null
        }
    }

    /**
     * Rebuilds a GUI node as two centred pictures of the same size, outer at child 0 and inner at
     * child 1, and attaches the node to guiNode only once. Centre placement is x = screen width/2
     * − width/2; a 192-pixel picture on a 1920-wide screen starts at 864.
     */
    fun initGuiNodes(
        guiParentNode: Node,
        nameOuter: String = "CrossHair",
        addressOuter: String,
        nameInner: String = "CrossHairInner",
        addressInner: String,
        width: Float,
        height: Float,
    ){

        guiParentNode.apply { this.detachAllChildren() }

        var crossHair = com.jme3.ui.Picture(nameOuter)

        crossHair.apply {
            crossHair.setImage(assetManager, addressOuter, true)
            width.also { crossHair.setWidth(it) }
            height.also { crossHair.setHeight(it) }
        }.let{guiParentNode.attachChildAt(it, 0)}.apply { crossHair.setPosition(((settings.width / 2f) - (width / 2)), (settings.height / 2f) - (height / 2))  }



        com.jme3.ui.Picture(nameInner).apply {

            this.setImage(
                assetManager,
                addressInner,
                true
            )
        }.apply {
            setWidth(width)
            setHeight(height)
            setPosition(
                settings.width / 2f - width / 2,
                settings.height / 2f - height / 2
            )
        }.let{guiParentNode.attachChildAt(it, 1)}

        (guiNode.hasChild(guiParentNode)).takeIf { it==false }?.let{guiNode.attachChild(guiParentNode)}

    }


    /**
     * Replaces the crosshair with a single centred picture at child 0 and attaches crossHairNode
     * to guiNode only once.
     */
    fun initImageCrossHair(name:String  = "CrossHair", address:String, width:Float, height:Float, xShift:Float, yShift:Float){

        crossHairNode.apply { detachAllChildren() }

        var crossHair = com.jme3.ui.Picture(name)

        crossHair.apply {
            setImage(assetManager, address, true)
            width.also { setWidth(it) }
            height.also { setHeight(it) }
        }.let{crossHairNode.attachChildAt(it, 0)}.let{
            crossHair.setPosition(
                (settings.width / 2f - width / 2),
                (settings.height / 2f - height / 2)
            )
        }

        if (!guiNode.hasChild(crossHairNode)) {
            guiNode.attachChild(crossHairNode)
        }
    }


    /**
     * Same two-picture layout as initGuiNodes, always built on crossHairNode: outer at child 0,
     * inner at child 1.
     */
    fun initDynamicCursor(nameOuter: String = "CrossHair", addressOuter:String, nameInner: String = "CrossHairInner", addressInner:String, width:Float, height:Float) {
        crossHairNode.apply { this.detachAllChildren() }
        var outerCursorNode = com.jme3.ui.Picture(nameOuter)
        outerCursorNode.apply {
            outerCursorNode.setImage(assetManager, addressOuter, true)
            width.also { outerCursorNode.setWidth(it) }
            height.also { outerCursorNode.setHeight(it) }
        }.let{crossHairNode.attachChildAt(it, 0)}.apply { outerCursorNode.setPosition(((settings.width / 2f) - (width / 2)), (settings.height / 2f) - (height / 2))  }

        var innerCursorNode = com.jme3.ui.Picture(nameInner).apply {

            this.setImage(
                assetManager,
                addressInner,
                true
            )
        }.apply {
            setWidth(width)
            setHeight(height)
            setPosition(
                settings.width / 2f - width / 2,
                settings.height / 2f - height / 2
            )
        }


        crossHairNode.attachChildAt(innerCursorNode,1)




        (guiNode.hasChild(crossHairNode)).takeIf { it==false }?.let{guiNode.attachChild(crossHairNode)}

    }

    /**
     * Pulses the inner crosshair for π/4 seconds with width = base × (1 − 0.3 sin 8t), where base
     * is screen width/10. One full sine period fits the pulse: the width shrinks to 0.7 of base at
     * t = π/16 and grows to 1.3 at 3π/16, staying centred every frame. After that it restores the
     * base size, resets the timer and clears the view model's flag.
     */
    fun innerCrossHairScaling(innerCursorNode:Picture, tpf:Float, elapsedTime:Float){

                if(elapsedTime < (Math.PI / 4.0f).toFloat()){
                    // Use sin wave. Outer circle behind will looks like flashes.
                    val newWidth = settings.width/10f * (1f - 0.3f * sin(8*elapsedTime).toFloat() ).toFloat()
                    innerCursorNode.setWidth(newWidth)
                    innerCursorNode.setHeight(newWidth)
                    innerCursorNode.setPosition(settings.width/2f - newWidth/2, settings.height/2f - newWidth/2 )
                }else{
                    innerCursorNode.setWidth((settings.width/10f).toFloat())
                    innerCursorNode.setHeight((settings.width/10f).toFloat())
                    // width × 9/20 equals width/2 − width/20, the centred x of a picture width/10
                    // wide.
                    innerCursorNode.setPosition((settings.width*9f/20f), (settings.height/2f - settings.width/20f))

                    elaspedCrossHairScaleTime=0f
                    gameplayViewModel.shouldCrossHairScale=false
                }

    }

    /**
     * Same layout as the health bar built in simpleInitApp: outer at 0 and inner at 1, both
     * width/10 by height/10 and centred, then hidden.
     */
    fun initHealthBars(
        nameOuter: String = "HealthBarOuter",
        addressOuter: String,
        nameInner: String = "HealthBarInner",
        addressInner: String
    ){
        val _width:Float = settings.width/10f
        val _height:Float = settings.height/10f


        healthBarNode.apply { this.detachAllChildren() }

        var healthBarOuter = com.jme3.ui.Picture(nameOuter).apply {
            setImage(assetManager, addressOuter, true)
                _width.also { setWidth(it) }
                _height.also { setHeight(it) }
            }.apply { this.setPosition((settings.width/2f - _width/2), (settings.height/2f - _height/2)) }

        healthBarNode.attachChildAt(healthBarOuter,0)

        var healthBarInner = com.jme3.ui.Picture(nameInner).apply {
            setImage(assetManager, addressInner, true)
                _width.also { setWidth(it) }
                _height.also { setHeight(it) }
            }.apply { this.setPosition((settings.width/2f - _width/2), (settings.height/2f - _height/2)) }

        //attachAt 1 !
        healthBarNode.attachChildAt(healthBarInner,1)

        if (!this.guiNode.hasChild(healthBarNode)) {
            this.guiNode.attachChild(healthBarNode)
        }

        hideHealthBar()
    }

    fun hideHealthBar(){
        //cull hint always.
        healthBarNode.apply { this.cullHint = Spatial.CullHint.Always }
    }

    /**
     * Places the bar at the screen point 4 units above the NPC and shrinks it with distance: full
     * size up to 30 units, then 30/distance, never below 0.2. At 60 units it is half size, and at
     * 200 it stays at 0.2. normalizedHealth runs from 0 to 100. The inner width is screen width ×
     * health × scale / 1000, so 100 fills the outer frame and 50 fills half.
     */
    fun showHealthBar(normalizedHealth:Int, npcWorldPos: Vector3f,cam:Camera){
        //cull hint never.
        val screenPos = cam.getScreenCoordinates(
            npcWorldPos.add(0f, 4f , 0f)
        )

        // The distance uses the app's camera, while the screen position uses the cam argument.
        val distance =camera.location.distance(npcWorldPos)
        val k=30f // inverse sensitivity scaling.

        val scaleFactor =
            if(distance<=k){
                1f
            }else{
                Math.max(k/(distance.toFloat()), 0.2f)
            }

        val newInnerHealthBar = healthBarNode.getChild(1) as Picture
        val newOuterHealthBar = healthBarNode.getChild(0) as Picture

        // The inner fill is moved forward and the outer frame back in z, so the fill draws on top.
        newInnerHealthBar.setPosition(screenPos.x,screenPos.y)
        newInnerHealthBar.move(0f,0f,1f)
        newOuterHealthBar.setPosition(screenPos.x,screenPos.y)
        newOuterHealthBar.move(0f,0f,-1f)

        newOuterHealthBar.setWidth(settings.width*scaleFactor/10f)

        newOuterHealthBar.setHeight((settings.height*scaleFactor/10f).toFloat())

        newInnerHealthBar.setWidth((settings.width*normalizedHealth*scaleFactor/1_000f).toFloat())
        newInnerHealthBar.setHeight(settings.height*scaleFactor/10f)


        healthBarNode.apply{ this.cullHint = Spatial.CullHint.Never }
    }

    /**
     * A drag on foot. Horizontal drag turns the player's view direction, which the camera follows;
     * dx of 36 turns it by -0.28 rad. Vertical drag tilts the camera node by -2.5·dy/360 rad.
     */
    private fun myCameraRotateAroundPlayer(dx: Float,dy: Float){
        val experimentalPlayerCharacterNode  =  playerCharacterControl.npcData

        val newV = Vector2f(experimentalPlayerCharacterNode.walkControl.viewDirection.x,experimentalPlayerCharacterNode.walkControl.viewDirection.z)
        newV.rotateAroundOrigin(-dx*2.8f /360,true)
        experimentalPlayerCharacterNode.apply{walkControl.viewDirection = com.jme3.math.Vector3f( newV.x,walkControl.viewDirection.y,newV.y)}
        // The camera is moved straight away so the tilt below reads the turned orientation.
        CameraControl.getInstance(camera,cameraNode,gameplayViewModel).forceUpdateCameraTransforms()


        val rollAngle= -dy*2.5f /360

        val eulerAngles= arrayOf(Vector3f(0f,0f,0f),Vector3f(0f,0f,0f),Vector3f(0f,0f,0f))
        cameraNode.localRotation.toAxes(eulerAngles)

        // Null check for third element if it exists (indices are 0, 1, ..., size-1)
        val third = try {
            eulerAngles[2] // Safely access third element
        } catch (e: IndexOutOfBoundsException) { null}

        //in degrees :)
        val currentRollAngle= if(third==null){0f}else{Math.atan(third.y/Vector2f(third.x,third.z).length().toDouble()).toFloat()* -(180f / Math.PI.toFloat()) }

        // The pitch in degrees is the atan of the camera node z axis' y over its horizontal
        // length, with the sign flipped. Tilt is allowed inside ±30 degrees, and beyond that only
        // back toward the range, so the camera cannot tip past it.
        if((-30f <= currentRollAngle && currentRollAngle <= 30f)||(currentRollAngle>=30f && rollAngle<0f)||(currentRollAngle <= -30f && rollAngle > 0f)){
            CameraControl.getInstance(camera,cameraNode,gameplayViewModel).rotateCameraNodeAroundHolderNode(rollAngle)
        }

                //Update ViewModels too.
        gameplayViewModel.playerViewDirectionXY.x=playerCharacterControl.npcData.walkControl.viewDirection.x
        gameplayViewModel.playerViewDirectionXY.y=playerCharacterControl.npcData.walkControl.viewDirection.z


        gameplayViewModel.playerLocationLiveDataXY.postValue(com.jme3.math.Vector2f(
            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.x,
            playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.z)
        )
    }


    /**
     * Throttle flag for detectHitObjectNPCCollision, used together with lastPickingCollisionTime.
     */
    private var pickingCollisionInProgress = false


    /**
     * A drag while mounted turns the rider's spine instead of the player. Left-right moves by
     * -2.8·dx/360 rad within ±45 degrees, and up-down by -2.5·dy/360 rad within ±20 degrees; each
     * may pass its limit only when moving back. The camera control keeps the running totals and
     * turns the camera node with the spine while the horse has a walk control.
     */
    private fun myCameraRotateWhenPlayerMounted(dx: Float, dy: Float) {

        // Update player camera directions and calculations
        val playerNPCData = playerCharacterControl.npcData
        val camera = camera
        val cameraController = CameraControl.getInstance(camera, cameraNode, gameplayViewModel)

        // Left-right spine bone rotation, limited to +-45 degrees
        val verticalSpeed = -2.8f * dx / 360f
        val verticalAngles = playerNPCData.spineBoneAngleInRadian

        // Multiplying by RAD_TO_DEG (degrees per radian) converts the stored radian angle to
        // degrees so it can be checked against the 45 degree limit.
        val currentLeftRightRotation = cameraController.spineBoneLeftRightRotationWhenMounted * FastMath.RAD_TO_DEG

        var isLeftRightAllowed = false
        if (-45f <= currentLeftRightRotation && currentLeftRightRotation <= 45f) {
            isLeftRightAllowed = true
        } else if (currentLeftRightRotation >= 45f && verticalSpeed < 0f) {
            isLeftRightAllowed = true
        } else if (currentLeftRightRotation <= -45f && verticalSpeed > 0f) {
            isLeftRightAllowed = true
        }

        if (isLeftRightAllowed) {
            // The spine angle at index 1 is the one changed by left-right turning, the same index
            // the bow code adds its bias to.
            playerNPCData.rotateSpineBoneToAngle(verticalAngles[1] + verticalSpeed)
            cameraController.spineBoneLeftRightRotationWhenMounted += verticalSpeed
        }

        run {
            val vSpeed = -2.5f * dy / 360f
            val axes = arrayOf(Vector3f(0f, 0f, 0f), Vector3f(0f, 0f, 0f), Vector3f(0f, 0f, 0f))
            cameraNode.localRotation.toAxes(axes)

            var axis2: Vector3f? = null
            try {
                axis2 = axes[2]
            } catch (_: IndexOutOfBoundsException) {
            }

            if (axis2 != null) {
                atan(axis2.y.toDouble() / Vector2f(axis2.x, axis2.z).length())
            }

            val currentRotation = cameraController.spineBoneUpDownRotationWhenMounted * FastMath.RAD_TO_DEG

            var isAllowed = false
            //modify the range of rotation of US in spineBone
            if (-20f <= currentRotation && currentRotation <= 20f) {
                isAllowed = true
            } else if (currentRotation >= 20f && vSpeed < 0f) {
                isAllowed = true
            } else if (currentRotation <= -20f && vSpeed > 0f) {
                isAllowed = true
            }

            if (isAllowed) {

                cameraController.spineBoneUpDownRotationWhenMounted += vSpeed
            }

            // Rotate the camera node together with the spine bone while the mount has a view direction
            playerMountControl?.let {
                it.mountNPCAbstract?.mountWalkControl?.let { bChar ->
                    bChar.viewDirection?.let { viewDir ->
                        Quaternion().lookAt(viewDir, Vector3f.UNIT_Y)
                        cameraController.rotateCameraNodeCombinedWithSpineBone(verticalSpeed, vSpeed)
                    }
                }
            }
        }

        // While mounted, the camera's direction, not the horse's, is reported as the player's view
        // direction.
        with(gameplayViewModel) {
            playerViewDirectionXY.x = camera.direction.x
            playerViewDirectionXY.y = camera.direction.z
            playerLocationLiveDataXY.postValue(
                Vector2f(
                    playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.x,
                    playerCharacterControl.npcData.holderNode.getChild(0).worldTranslation.z
                )
            )
        }
    }

    /**
     * Generate a ray through the center of the screen, starting at the
     * camera's near plane or at a given origin location
     */
    fun cursorPickingRay(useOriginLocation: Vector3f? = null): Ray {

        // center of the screen
        val click2d = Vector2f(
            settings.width / 2.0f,
            settings.height / 2.0f
        )

        // origin on the near plane unless one is given
        val origin: Vector3f = useOriginLocation ?: camera.getWorldCoordinates(click2d, 0.0f).clone()

        // the direction from the origin to the far plane through the screen center
        val direction = camera.getWorldCoordinates(click2d, 1.0f).clone()
        // With a given origin, the ray points from that origin toward the far-plane point under
        // the screen centre, so it need not be parallel to the camera's view direction.
        direction.subtractLocal(origin).normalizeLocal()

        return Ray(origin, direction)
    }

    /**
     * Compares world bounding volumes only; this is true when the boxes overlap even if the meshes
     * do not touch.
     */
    fun detectWeaponNPCCollision(npcGeometry: Geometry, weaponGeometry: Geometry): Boolean {

        return npcGeometry.worldBound.intersects(weaponGeometry.worldBound)
    }

    /**
     * Picks against NPC hit objects with a 750 ms throttle. A test runs if the last one was at
     * least 750 ms ago or found nothing. A hit returns at once and leaves the flag set, so calls
     * during the next 750 ms report a miss. Results build up across the list, and the first node
     * after which any hit exists decides. A miss returns false, Float.MAX_VALUE and null.
     */
    fun detectHitObjectNPCCollision(npcHitObjectList: List<Node>): Pair<Pair<Boolean, Float>, Vector3f?> {

        val results = CollisionResults()
        val ray = if (flyByCamera.isEnabled) {
            Ray(camera.location, camera.direction)
        } else {/* Cursor location in 3D space */
            cursorPickingRay()
        }

        //to Avoid rapid consecutive collision
        if (Date().time - lastPickingCollisionTime >= 750L) {
            pickingCollisionInProgress = false
        }
        if (!pickingCollisionInProgress) {
            pickingCollisionInProgress = true
            lastPickingCollisionTime = Date().time

            npcHitObjectList.forEach { npcSceneNode ->
                // Collect intersections between Ray and Shootables in results list.
                npcSceneNode.worldBound.collideWith(ray, results)

                // Use the results. If a hit occurred.
                if (results.size() > 0) {
                    return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
                }
            }
            pickingCollisionInProgress = false
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    /**
     * Wraps detectCollision in a Callable for the caller to run later or on another thread; the
     * arguments are captured when the Callable is built. The four wrappers below do the same for
     * the NPC, hit-geometry, mount and Agni gun tests.
     */
    fun detectCollisionByCallable(
            meshDetection: Boolean = false,
            targetNode: Node? = null,
            checkOnlyNPCBody: Boolean = false,
            optionalHitObjectToCheck: List<Geometry>? = null,
            optionalRay: Ray? = null
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectCollision(meshDetection, targetNode, checkOnlyNPCBody, optionalHitObjectToCheck, optionalRayToUse = optionalRay)
        }
    }

    fun detectCollisionForNPCByCallable(
            npcAbstract: NPCAbstract,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectNPCAttackCollisionWithScene(npcAbstract, dir, targetSceneNode)
        }
    }

    fun detectCollisionForNPCHitGeomByCallable(
            npcAbstract: NPCAbstract,
            dir: Vector3f,
            listOfHitGeom: List<Geometry>,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectNPCAttackCollisionWithHitGeometries(npcAbstract, dir, listOfHitGeom)
        }
    }

    fun detectCollisionForMountNPCByCallable(
        mountNpcAbstract: MountNPCAbstract,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectMountNPCAttackCollisionWithScene(mountNpcAbstract, dir, targetSceneNode)
        }
    }

    fun detectCollisionForAgniGunByCallable(
        agniGunCanonBarrelNode: Node,
            dir: Vector3f,
            targetSceneNode: Node,
    ): Callable<Pair<Pair<Boolean, Float>, Vector3f?>> {
        return Callable {
            detectAgniGunAttackCollisionWithScene(agniGunCanonBarrelNode, dir, targetSceneNode)
        }
    }

    /**
     * Casts a ray from the mount holder's world position, optionally offset by launchPosBias,
     * along dir against every mesh under the target node. It returns the closest hit's distance
     * and point, or false, Float.MAX_VALUE and null.
     */
    fun detectMountNPCAttackCollisionWithScene(mountNpcAbstract: MountNPCAbstract, dir: Vector3f, targetSceneNode: Node, launchPosBias: Vector3f? = null): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()

        val launchPos = if(launchPosBias == null) {
            mountNpcAbstract.mountHolderNode.worldTranslation
        } else mountNpcAbstract.mountHolderNode.worldTranslation.add(launchPosBias)

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectAgniGunAttackCollisionWithScene(gunCanonBarrel: Node, dir: Vector3f, targetSceneNode: Node): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()

        // The ray starts 4.55 × dir past the barrel, so that offset scales with dir's length; the
        // ray itself uses the normalised direction.
        val launchPos = gunCanonBarrel.worldTranslation.add(dir.mult(4.55f))

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    fun detectNPCAttackCollisionWithScene(npcAbstract: NPCAbstract, dir: Vector3f, targetSceneNode: Node): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()
        // The ray starts 2.5 units above the NPC. Mounted, that is above its model's world
        // position, or the holder's local position if it has no child; on foot, above the holder's
        // local translation, which matches its world position only while the holder's parent has
        // no transform of its own.
        val launchPos = if(npcAbstract.npcGameState.isMounted) {
            try { npcAbstract.holderNode.getChild(0).worldTranslation.add(0f, 2.5f, 0f) }
            catch (e: Exception) { npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f) }
        } else npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f)

        targetSceneNode.collideWith(Ray(launchPos, dir.normalize()), results)
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    /**
     * Tests each geometry separately, clearing the results between them, and keeps the nearest hit
     * across all of them.
     */
    fun detectNPCAttackCollisionWithHitGeometries(npcAbstract: NPCAbstract, dir: Vector3f, listOfHitGeom: List<Geometry>): Pair<Pair<Boolean, Float>, Vector3f?> {
        val results = CollisionResults()
        val launchPos = if(npcAbstract.npcGameState.isMounted) {
            try { npcAbstract.holderNode.getChild(0).worldTranslation.add(0f, 2.5f, 0f) }
            catch (e: Exception) { npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f) }
        } else npcAbstract.holderNode.localTranslation.add(0f, 2.5f, 0f)

        var pair: Pair<Pair<Boolean, Float>, Vector3f?>? = null
        val targetGeom = Ray(launchPos, dir.normalize())
        for(geometry in listOfHitGeom) {

            geometry.collideWith(targetGeom, results)
            if(results.size() > 0 && (pair == null || results.closestCollision.distance < pair.first.second)) {
                //to POINT TOWARD THE NEAREST COLLISION
                pair = Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
            }
            results.clear()
        }

        if(null != pair) {
            return pair
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    /**
     * Uses the camera ray when the fly-by camera is on, otherwise the given ray or the
     * screen-centre ray. checkOnlyNPCBody tests the bounding volumes of the listed geometries and
     * stops at the first hit; without a list it tests the first geometry of the target's first
     * child node. meshDetection tests the target's meshes, and otherwise the target's whole
     * bounding volume is tested. The closest hit's distance and point are returned.
     */
    fun detectCollision(
            meshDetection: Boolean = false,
            targetNode: Node? = null,
            checkOnlyNPCBody: Boolean = false,
            optionalHitObjectToCheck: List<Geometry>? = null,
            optionalRayToUse: Ray? = null
    ): Pair<Pair<Boolean, Float>, Vector3f?> {

        val results = CollisionResults()

        val rayToUse = if (flyByCamera.isEnabled) {
            Ray(camera.location.clone(), camera.direction.clone())
        } else {
            optionalRayToUse ?: cursorPickingRay()
        }


        //apply boundingbox detection or mesh
        when {
            checkOnlyNPCBody -> {

                if (null != optionalHitObjectToCheck) {
                    Volatile@ for (geom in optionalHitObjectToCheck) {
                        geom.worldBound.collideWith(rayToUse, results)
                        if (results.size() > 0) break@Volatile
                        results.clear()
                    }
                } else {
                    ((targetNode?.getChild(0) as Node).getChild(0) as Geometry).worldBound.collideWith(rayToUse, results)
                }
            }
            meshDetection -> {
                targetNode?.collideWith(rayToUse, results) }
            else -> { targetNode?.worldBound?.collideWith(rayToUse, results) }
        }

        // Use the results. If a hit occurred.
        if (results.size() > 0) {
            return Pair(Pair(true, results.closestCollision.distance), results.closestCollision.contactPoint)
        }
        return Pair(Pair(false, Float.MAX_VALUE), null)
    }

    /**
     * True when the ray hits any mesh under the node; without a cursor ray the camera ray is used.
     */
    fun isChosenNode(targetNode: Node, cursorRay: Ray? = null): Boolean {
        val results = CollisionResults()
        // Use the camera ray when no cursor ray is given
        val ray = cursorRay ?: Ray(camera.location, camera.direction)
        // Collect intersections between Ray and Shootables in results list.
        targetNode.collideWith(ray, results)

        // Use the results. If a hit occurred.
        return results.size() > 0
    }

    /**
     * World position of the arrow head, found by a fixed child path: arrow node at child 0, its
     * VFX node at child 1, the holder at child 0, and the head at child 1. Any change to the arrow
     * model's hierarchy breaks these casts.
     */
    fun getArrowVFXPosition(weaponLAttachmentNode: Node): Vector3f {
        val arrow0Node = (weaponLAttachmentNode.getChild(0) as Node)
        val vfxNodeOfArrow0 = (arrow0Node.getChild(1) as Node)
        val arrowVFXHolderNode = (vfxNodeOfArrow0.getChild(0) as Node)
        val arrowHead = arrowVFXHolderNode.getChild(1)

        return arrowHead.worldTranslation
    }

    /**
     * Turns a local offset into world space using the weapon's world rotation and translation,
     * ignoring scale. With offset (0,0,1), a weapon turned +90 degrees about y and placed at
     * (2,0,0), the result is (3,0,0).
     */
    fun getWeaponVFXPosition(weaponNode: Node, translation: Vector3f): Vector3f {

        // Local offset to transform into world space
        val spatialWorldTranslation = translation.clone()

        val spatialWorldTransform: Transform = weaponNode.worldTransform

        // Rotation
        val rotatedTranslation = spatialWorldTransform.rotation.mult(spatialWorldTranslation)

        // Translation
        rotatedTranslation.addLocal(spatialWorldTransform.translation)

        return rotatedTranslation
    }


    /**
     * Loads each weapon model once and caches it with its hand-slot transform. Arrow types load
     * their bow's model: SIMPLEARROW uses the simple bow and other arrows the fancy bow. A type
     * with no asset name throws. A type with no stored transform gets a fixed default rotation and
     * translation.
     */
    fun getWeaponNodeFromMap(weaponType: WeaponType): Pair<Node, Transform> {
        if(mapOfWeaponNodes[weaponType] == null){
            // arrows are loaded with the asset of their bow
            val fileNameToLoadFromAssets =
                (if(WeaponType.isWeaponAnArrowType(weaponType)){
                    if(weaponType == WeaponType.SIMPLEARROW)
                        WeaponType.mapOfWeaponTypeToAssetName[WeaponType.SIMPLEBOW]
                    else
                        WeaponType.mapOfWeaponTypeToAssetName[WeaponType.FANCYBOW]
                }else{
                    WeaponType.mapOfWeaponTypeToAssetName[weaponType]
                }) ?: throw Exception("Weapon type not available")

            var weaponNodeTransform = WeaponType.mapOfWeaponTypeToTransforms[weaponType]
            if(weaponNodeTransform == null){
                weaponNodeTransform = Transform().apply {
                    setRotation(Quaternion().fromAngles(-1.5707964f, -2.9662306f, 0f))
                    setTranslation(Vector3f(5.48e-5f, 0.11005111f, -1.447E-4f))
                }
            }
            mapOfWeaponNodes[weaponType] = Pair(assetManager.loadModel(fileNameToLoadFromAssets) as Node, weaponNodeTransform)
        }
        val pair = mapOfWeaponNodes[weaponType]!!
        return pair
    }

    /**
     * Advances the draw by tpf × speed and gives the body layer and the bow rig the same time; at
     * tpf 0.02 and speed 1.5 the draw moves on 0.03 s.
     */
    fun updateAnimTimeHelper(tpf: Float, npcAnimComposer: AnimComposer, npcLayerName: String, bowAnimComposer: AnimComposer, speed: Float = 1f){
        playerCharacterControl.npcData.bowAttackAnimTime += tpf  * speed
        npcAnimComposer.setTime(npcLayerName, playerCharacterControl.npcData.bowAttackAnimTime.toDouble())
        bowAnimComposer.setTime(npcAnimComposer.getTime(npcLayerName))
    }

    /**
     * Sets the draw time and syncs both composers; passing the current time holds the pose.
     */
    fun resetAnimTimeHelper(time: Float = 0f, npcAnimComposer: AnimComposer, npcLayerName: String, bowAnimComposer: AnimComposer){
        playerCharacterControl.npcData.bowAttackAnimTime = time
        npcAnimComposer.setTime(npcLayerName, playerCharacterControl.npcData.bowAttackAnimTime.toDouble())
        bowAnimComposer.setTime(npcAnimComposer.getTime(npcLayerName))
    }

    /**
     * Adds the level's collectible, a weapon type with a count, to the saved inventory. An
     * existing entry grows by the count, capped at 10, so 8 + 3 gives 10. A new entry is stored
     * with its count uncapped and added to the UI inventory with its drawable. Nothing happens
     * without a saved config or a collectible.
     */
    fun onLevelCollectibleCollected(){
        gameplayViewModel.collectibleWeaponType = currentLevelState?.collectibleArrowObjectForLevel
        GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
            gameplayViewModel.collectibleWeaponType?.let { collectibleWeaponType ->
                if (currentInventory.containsKey(collectibleWeaponType.first)) {
                    GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
                        currentInventory[collectibleWeaponType.first] = currentInventory[collectibleWeaponType.first]!! + collectibleWeaponType.second
                        if(currentInventory[collectibleWeaponType.first]!! > 10) currentInventory[collectibleWeaponType.first] = 10
                        gameplayViewModel.updateAnyWeaponQuantity(
                            currentInventory[collectibleWeaponType.first]!!,
                            collectibleWeaponType.first
                        )
                    }
                } else {
                    GameHelper.levelsJsonConfig?.currentInventory?.put(
                        collectibleWeaponType.first,
                        collectibleWeaponType.second
                    )

                    val drawable =
                        GameHelper.getDrawableFromWeaponType(collectibleWeaponType.first)

                    gameplayViewModel.addItemToInventory(
                        WeaponListItem(
                            collectibleWeaponType.first,
                            drawable,
                            collectibleWeaponType.second
                        )
                    )
                }
            }
        }
    }

    /**
     * Records the finished level and moves to the next one. Levels 1 to 8 go on to the next level
     * at sub level 0. Level 9 steps through sub levels 0 to 4, and finishing sub level 4 completes
     * the game. Outside 1 to 9 it returns after only raising the ambient volume. For a new level
     * it swaps the level AppState, brings the horse along if one is kept, changes the young player
     * to the king model from level 5 on, then applies purchased items and saves the config.
     */
    fun transitionToNextLevelOnComplete(currentLevel: Int, currentSubLevel: Int = 0){

        ambientNatureSound.volume = 1.5f

        var completedLevel = currentLevel
        var completedSubLevel = currentSubLevel

        val gameCompleted: Boolean

        if(currentLevel < 1 || currentLevel >= 10) return

        GameHelper.levelsJsonConfig?.listOfLevelPassed?.let { completedLevels ->
            val level = if(completedLevel < 9) completedLevel else completedLevel + completedSubLevel
            if(!completedLevels.contains(level)) completedLevels.add(level)
        }

        if(completedLevel == 9){
            if(completedSubLevel < 4){
                // sub levels 0 to 3 move on to the next sub level
                GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                    levelsJsonConfig.lastPassedLevel.set(9)
                    // lastPassedSubLevel only moves forward.
                    if(levelsJsonConfig.lastPassedSubLevel.get() < completedSubLevel){
                        levelsJsonConfig.lastPassedSubLevel.set(completedSubLevel)
                    }
                }
                completedSubLevel++
                gameCompleted = false
            }else{
                GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                    levelsJsonConfig.lastPassedLevel.set(9)
                    levelsJsonConfig.lastPassedSubLevel.set(4)
                }
                gameCompleted = true
            }
        }else{
            GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
                if(levelsJsonConfig.lastPassedLevel.get() < completedLevel)
                    // lastPassedLevel only moves forward, so replaying an earlier level keeps
                    // later progress; finishing level 4 leads to level 5, sub level 0.
                    levelsJsonConfig.lastPassedLevel.set(completedLevel)
            }
            completedLevel++
            completedSubLevel = 0
            gameCompleted = false
        }

        GameHelper.levelsJsonConfig?.let { levelsJsonConfig ->
            levelsJsonConfig.currentLevel.set(completedLevel)
            levelsJsonConfig.currentSubLevel.set(completedSubLevel)
        }

        // The game-complete path keeps the current level state attached, restores the player's
        // health and sets the view model to level 9, sub level 4.
        if(gameCompleted){
            portalNode.cullHint = Spatial.CullHint.Always
            currentLevelState?.portalTimer = 0f
            gameplayViewModel.setCurrentLevel(9, 4)
            levelTransitionInProgress = false
            gameplayViewModel.levelCompletedTransitionInProgress.postValue(false)
            val npcGameState = playerCharacterControl.npcData.npcGameState
            npcGameState.currentHealth = npcGameState.MAX_HEALTH
            gameplayViewModel.resetScoreForNextLevel()
            gameplayViewModel.setTextNotification("Game completed CONGRATS..")
            currentLevelState?.isMissionAccomplished = false
            currentLevelState?.isMissionFailed = false
            isGameOver = true
        }else{
            portalNode.cullHint = Spatial.CullHint.Always
            currentLevelState?.portalTimer = 0f
            // The horse control reports whether the mount comes along; if so, it is warped to the
            // new level's start further below.
            val updateMountOnLevelTransition = playerMountControl?.updateMountOnLevelTransition(completedLevel, completedSubLevel)

            // Entering level 5 or later as the young player swaps in the king model. The player
            // control is disabled while the holder's children are replaced, the material and age
            // settings are updated, the weapon is equipped again and the camera control moves onto
            // the new model; then the control is enabled again.
            if(completedLevel > 4){
                if(playerCharacterControl.npcData.currentAge == "YoungRaavana"){
                    playerCharacterControl.isEnabled = false
                    val holderNode = playerCharacterControl.npcData.holderNode //get holder node
                    holderNode.detachAllChildren()
                    var newPlayerNode = assetManager.getFromCache(ModelKey("Models/Raavana/RaavanaKing/RaavanaKing.j3o")) as Node?
                    if(newPlayerNode == null){
                        newPlayerNode = assetManager.loadModel("Models/Raavana/RaavanaKing/RaavanaKing.j3o") as Node
                    }

                    holderNode.attachChild(newPlayerNode)
                    playerCharacterControl.playerAge = "KingRaavana"
                    playerCharacterControl.npcData.commonNPCAndWeaponMaterial = playerCharacterControl.npcData.raavanaKingMaterial
                    playerCharacterControl.npcData.setNPCMaterial(
                        playerCharacterControl.npcData.commonNPCAndWeaponMaterial,
                        newPlayerNode,
                        false,
                        Vector2f.UNIT_XY,
                        null
                    )
                    playerCharacterControl.npcData.updateConfigOnAgeChange("KingRaavana")
                    weaponChangeUpdateHelper()
                    camControl?.let {
                        it.removeCameraControl()
                        playerCharacterControl.npcData.holderNode.addControl(it)//add camera control to the new character
                        it.resetCameraPositionHelper()
                    }
                    if(WeaponType.listOfBowTypeWeapons.contains(gameplayViewModel.currentWeapon?.weaponType)){
                        playerCharacterControl.npcData.currentWeaponDataAndEffect?.updateWeaponMaterialAndNameForPlayerORNPC(
                            gameplayViewModel.currentWeapon?.weaponType!!,
                            "Models/Raavana/RaavanaKing/FancyBowRigged.j3o",
                            playerCharacterControl.npcData.raavanaKingMaterial
                        )
                    }
                    playerCharacterControl.isEnabled = true
                }
            }

            // The old state is detached before the new one is fetched; getState returns a cached
            // instance of the target class or a new one.
            stateManager.detach(currentLevelState)
            currentLevelState = getState(completedLevel, completedSubLevel)
            currentLevelState?.initialPlayerPosition?.let { initialPlayerPosition ->
                gameplayViewModel.playerLocationLiveDataXY.postValue(Vector2f(initialPlayerPosition.x, initialPlayerPosition.z))
            }
            gameplayViewModel.setCurrentLevel(completedLevel, completedSubLevel)

            if(updateMountOnLevelTransition == true){
                currentLevelState?.let { levelAppStateAbstract ->
                    playerMountControl?.mountNPCAbstract?.let { playerHorseMount ->
                        playerHorseMount.mountWalkControl?.warp(levelAppStateAbstract.initialPlayerMountPosition)
                        playerHorseMount.mountWalkControl?.viewDirection =
                            levelAppStateAbstract.initialPlayerViewDirection
                    }
                }
            }

            // The new state is attached only after the view model has the new level, so its set-up
            // reads the right level.
            currentLevelState?.let { levelState ->
                stateManager.attach(levelState)
            }

            (throwableWeaponAppState as ThrowableWeaponsAppState).levelChangeCleanup()
        }

        // Purchases are applied again on every transition: 999 armour pieces, or 500000 fire
        // arrows.
        if(GameHelper.checkIfArmourPurchased()){
            GameHelper.levelsJsonConfig?.currentBrahmaArmourInventory = 999
            gameplayViewModel.setArmourQuantity(999)
        }

        if(GameHelper.checkIfFireArrowPurchased()){
            GameHelper.levelsJsonConfig?.currentInventory?.let { currentInventory ->
                currentInventory[WeaponType.BowFireArrow] = 500000
            }

            gameplayViewModel.updateAnyWeaponQuantity(500000, WeaponType.BowFireArrow)
        }

        androidContext?.let { context ->
            GameHelper.saveGameStateOnPause(context = context, "LevelConfiguration.txt")
        }
    }


    /**
     * Fades the curtain in while viewPortDarkeningTimer counts down from 2. Diffuse is white
     * scaled by 1 − timer/2, and that scaling includes alpha, so alpha is 0 at timer 2, 0.5 at 1
     * and 1 at 0. Each step is capped at 0.04: at 60 fps the two seconds take 120 frames, while at
     * 10 fps they take 50 frames, that is five seconds. Below 0 it stops, leaving the curtain
     * opaque.
     */
    fun viewportDarkenOnLevelTransition(tpf : Float){
        // skip if not set

        if(gameplayViewModel.viewPortDarkeningTimer >= 0) {
            var opacityLevel = 0f
            if(gameplayViewModel.viewPortDarkeningTimer != 0f) {
                opacityLevel = gameplayViewModel.viewPortDarkeningTimer / 2f
            }
            val inverse = (1 - opacityLevel)
            transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.White.mult(inverse))
            var incTimer = tpf
            if (incTimer > .04f) incTimer = .04f
            gameplayViewModel.viewPortDarkeningTimer = gameplayViewModel.viewPortDarkeningTimer - incTimer
        }
    }

    /**
     * Fades the curtain out. Alpha equals timer/2 and falls with the same capped step, so starting
     * from timer 2 it goes from opaque to clear. Once the timer is negative the curtain is cleared
     * a single time and the timer is parked at -100, which both fade functions then skip.
     */
    fun viewPortLightenOnTransitionComplete(tpf : Float){
        // skip if not set

        if(gameplayViewModel.viewPortDarkeningTimer >= 0) {
            var opacityLevel = 0f
            if(gameplayViewModel.viewPortDarkeningTimer > 0f) {
                opacityLevel = gameplayViewModel.viewPortDarkeningTimer / 2f
            }
            transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.White.mult(opacityLevel))
            var incTimer = tpf
            if (incTimer > .04f) incTimer = .04f
            gameplayViewModel.viewPortDarkeningTimer = gameplayViewModel.viewPortDarkeningTimer - incTimer
        }
        else {
            if(gameplayViewModel.viewPortDarkeningTimer != -100f) {
                transitionCurtainmaterial.setColor("Diffuse", ColorRGBA.Black.mult(0f))
            }
            gameplayViewModel.viewPortDarkeningTimer = -100f
        }
    }

    /**
     * Creates the horse control from the current level state's path-finding and polygon-check
     * data, and returns whether the level allows a mount. Nothing is built without a current level
     * state.
     */
    fun loadPlayerMountIfLevelallows(currentLevel:Int, currentSubLevel:Int) : Boolean {
        val levelhasMount = levelHasPlayerMount(currentLevel,currentSubLevel)
        if(levelhasMount) {
            this.currentLevelState?.let {levelState ->
                playerMountControl = PlayerHorseControl(
                    this,
                    playerCharacterControl as NpcControlAbstract,
                    bulletAppState,
                    levelState.pathFindingMapsContainer,
                    levelState.polygonCheckContainer
                )
                playerMountControl?.addPlayerMountControl()
            }
        }
        return levelhasMount
    }


    fun levelHasPlayerMount(level:Int, subLevel:Int) : Boolean {
        listOf(1).contains(level)
        return false
    }

    /**
     * Shifts a mesh's texture coordinates, dx in u (even indices) and dy in v (odd indices), wraps
     * them with % 1.0, and replaces the buffer with a new two-component one. Kotlin's % keeps the
     * sign, so u 0.9 + 0.2 gives 0.1 but 0.1 − 0.3 gives -0.2.
     */
    fun translateUV(dx: Float, dy: Float, geom: Geometry) {
        val tb = geom.mesh.getFloatBuffer(VertexBuffer.Type.TexCoord)
        val len = tb.capacity()
        val fa = FloatArray(len)
        for (idx in 0 until len) {
            if (idx % 2 == 1) {
                fa[idx] = (tb[idx] + dy) % 1.0f
            } else {
                fa[idx] = (tb[idx] + dx) % 1.0f
            }
        }
        geom.mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, fa)
    }

    private fun getHandler(handlerType: Int) : LevelTouchHandlerAbstract {
        return if(handlerType == 1) {
            PlayerNPCTouchHandler.getInstance(this) as LevelTouchHandlerAbstract
        }
        else {
            PlayerNPCTouchHandler.getInstance(this) as LevelTouchHandlerAbstract
        }
    }

    /**
     * Levels 1 to 9 map to an AppState class. An instance of that class already in
     * listOfLevelStates is reused; otherwise one is made by reflection, which needs a constructor
     * that can be called with no arguments. Other numbers return the first cached state, or the
     * current one if none is cached.
     */
    private fun getState(stateType: Int, subState: Int = 0): LevelAppStateAbstract? {
        return if(stateType in 1..9){
            val classTypeFrState = getClassTypeForState(stateType, subState)
            isStateInList(classTypeFrState) ?: classTypeFrState.createInstance()
        } else {
            if(listOfLevelStates.isNotEmpty()) {
                listOfLevelStates[0]
            }else {
                currentLevelState
            }
        }
    }

    private fun isStateInList(claaz: KClass<out LevelAppStateAbstract>) : LevelAppStateAbstract? {
        listOfLevelStates.forEach {
            if(it::class == claaz) return it
        }
        return null
    }


    /**
     * Level 1 maps to NivatKavacha, 2 ThePenance, 3 KuberaLanka, 4 Kailasha, 5 Kishkindha, 6
     * Haihayas, 7 YakshaKingdom and 8 YamaLok. Level 9 picks by sub level: 0 SwargaEntry, 1
     * AgniLok, 2 VayuLok, 3 VarunaLok, 4 IndraLok, and any other SwargaEntry. Unknown levels fall
     * back to level 1's class.
     */
    private fun getClassTypeForState(stateType: Int, subState: Int): KClass<out LevelAppStateAbstract> {
        return when(stateType) {
            1 -> {
                NivatKavachaAppState::class
            }

            2 -> {
                ThePenanceAppState::class
            }

            3 -> {
                KuberaLankaAppState::class
            }

            6 -> {
                HaihayasAppState::class
            }

            7 -> {
                YakshaKingdomAppState::class
            }

            8 -> {
                YamaLokAppState::class
            }

            4 -> {
                KailashaAppState::class
            }

            5 -> {
                KishkindhaAppState::class
            }

            9 -> {
                when(subState) {
                    1 -> {
                        AgniLokAppState::class
                    }
                    3 -> {
                        VarunaLokAppState::class
                    }
                    2 -> {
                        VayuLokAppState::class
                    }
                    4 -> {
                        IndraLokAppState::class
                    }
                    0 -> {
                        SwargaEntryAppState::class
                    }
                    else -> {
                        SwargaEntryAppState::class
                    }
                }
            }
            else -> {
                NivatKavachaAppState::class
            }
        }
    }

    /**
     * Finds a member function named clearInstance on the handler class's companion by reflection
     * and calls it with the companion instance as receiver. Handlers without a companion or
     * without that function are left alone, and reflection errors reach the caller.
     */
    private fun <T : TouchHandlerLevelWiseInterface> clearHandlerInstance(classType: T) {
        classType::class.companionObject?.let {
            val nameToLook = "clearInstance"
            val clearInstance =
                it.memberFunctions.firstOrNull { it.name == nameToLook }
            clearInstance?.call(classType::class.companionObjectInstance)
        }
    }

    /**
     * Clears the camera and touch-handler singletons and saves the level config. If clearing by
     * reflection throws, the three handlers are cleared directly; in that case the map is not
     * emptied and the save is skipped. The context reference is dropped last.
     */
    fun clearSingleTonOnClose(){
        CameraControl.clearInstance()
        //Clear touch handler instances
        try {
            mapOfTouchHandlers.values.forEach {
                clearHandlerInstance(it)
            }
            mapOfTouchHandlers.clear()
            androidContext?.let {
                GameHelper.saveGameStateOnPause(it,"LevelConfiguration.txt")
            }
        } catch (e: Exception) {// fall back to clearing the known handler singletons directly
            PlayerNPCTouchHandler.clearInstance()
            PlayerHorseMountTouchHandler.clearInstance()
            PlayerChariotMountTouchHandler.clearInstance()
        }
        androidContext = null
    }

    /**
     * Shuts down in order: singletons, then the shared shockwave emitter, then both coroutine
     * scopes, cancelling their children first so no delayed transition or emitter hide is enqueued
     * later. After stop(), the player is removed through the level state or directly. Level,
     * weapon and physics states are detached, all physics under rootNode is removed and the space
     * destroyed, and finally the scene, asset cache and input mappings are cleared.
     */
    fun quitGame(){
        clearSingleTonOnClose()
        //execute clean up commands here
        cleanShockwaveEmitter()
        mainScope.coroutineContext.cancelChildren()
        collisionDetectionScope.coroutineContext.cancelChildren()
        mainScope.cancel()
        collisionDetectionScope.cancel()
        stop()
        if(currentLevelState != null){
            //remove player control
            currentLevelState?.removePlayerNode()
        }else {
            //cleanup player Control in case level isnt loaded
            playerCharacterControl.cleanPlayerControl()
            // Without a level state, the player's control, weapon data and control attachment are
            // cleaned here.
            playerCharacterControl.npcData.cleanWeaponData()
            playerCharacterControl.npcData.holderNode.removeControl(playerCharacterControl)
        }
        //remove states
        listOfLevelStates.forEach {
            if(stateManager.hasState(it))
                stateManager.detach(it)
        }
        stateManager.detach(throwableWeaponAppState)
        stateManager.detach(bulletAppState)

        // removeAll takes every physics control found under rootNode out of the space before it is
        // destroyed; the thread-local space is then cleared.
        bulletAppState.physicsSpace.removeAll(rootNode)
        bulletAppState.physicsSpace.destroy()
        PhysicsSpace.setLocalThreadPhysicsSpace(null)

        stateManager.cleanup()
        rootNode.detachAllChildren()
        //clear cached assets
        assetManager.clearCache()
        assetManager.clearAssetEventListeners()
        currentTouchHandler = null
        inputManager.clearMappings()
    }

    /**
     * Pauses the common NPCs, bosses and guards by disabling each one's own control, walk control
     * and animation control; only controls that are enabled are switched.
     */
    fun disableControlOnLoseFocus(){
        //disble the npc walk control here and enable it on gain focus
        currentLevelState?.let {levelState ->
            levelState.npcControlsList?.forEach {nca ->
                if(nca.isEnabled) nca.isEnabled = false
                if(nca.npcData.walkControl.isEnabled) {
                    nca.npcData.walkControl.isEnabled = false
                }
                if(nca.npcData.animControl.isEnabled) {
                    nca.npcData.animControl.isEnabled = false
                }
            }
        }
        //same for boss and guards controls
        currentLevelState?.let {levelState ->
            levelState.bossAndGuardsControlMap?.forEach {entry->
                if(entry.value.isEnabled) entry.value.isEnabled = false
                if(entry.value.npcData.walkControl.isEnabled) {
                    entry.value.npcData.walkControl.isEnabled = false
                }
                if(entry.value.npcData.animControl.isEnabled) {
                    entry.value.npcData.animControl.isEnabled = false
                }
            }
        }
    }

    /**
     * Reverses disableControlOnLoseFocus, then calls resetNPCPosOnResume on each NPC after its
     * controls are enabled again.
     */
    fun reEnableControlOnGainFocus(){
        // re-enable the npc controls disabled on lose focus
        currentLevelState?.let {levelState ->
            levelState.npcControlsList?.forEach { nca ->
                if (!nca.isEnabled) nca.isEnabled = true
                if (!nca.npcData.walkControl.isEnabled) {
                    nca.npcData.walkControl.isEnabled = true
                }
                if (!nca.npcData.animControl.isEnabled) {
                    nca.npcData.animControl.isEnabled = true
                }
                nca.resetNPCPosOnResume()
            }
        }
        //same for boss and guards controls
        currentLevelState?.let {levelState ->
            levelState.bossAndGuardsControlMap?.forEach {entry->
                if (!entry.value.isEnabled) entry.value.isEnabled = true
                if (!entry.value.npcData.walkControl.isEnabled) {
                    entry.value.npcData.walkControl.isEnabled = true
                }
                if (!entry.value.npcData.animControl.isEnabled) {
                    entry.value.npcData.animControl.isEnabled = true
                }
                entry.value.resetNPCPosOnResume()
            }
        }
    }

    override fun stop() {
        super.stop()
    }

    override fun destroy() {
        super.destroy()
    }

    fun playerDandaShootHelper(npcAbstract: NPCAbstract, animComposer: AnimComposer, tpf: Float){
    }

    /**
     * Smooths touch move deltas over a short window of recent frames,
     * padding frames without a new delta with zero deltas.
     */
    data class TouchMoveSmoother(
        val averageDeltaList: ArrayDeque<Float> = ArrayDeque(),
        var sumOfDeque: Float = 0f,
        var isSignOfDeltaChanged: Boolean = false,
        var totalFramesSinceDeltaAdded: Int = 0
    ) {
        companion object {
            /**
             * A window of 6 entries, which reading trims back once it holds 3 or more. Input
             * counts as skipped from the third frame without a delta, and the skipped-frame
             * counter stops at 60.
             */
            const val averageDXDYSmoothingLength = 6
            const val averageDXDYHALFLength = averageDXDYSmoothingLength / 2
            const val maxSkippedFramesTillReset = 60
            const val maxSkippedFrames = 3
            const val zeroEpsilon = 0.001f
        }

        /**
         * Adds a drag delta, spread over the frames since the last one, so a delta of 12 after 3
         * frames counts as 4. Below 6 entries it is appended. At 6 it is merged into the last
         * entry, so the count stays 6 while the sum still grows by the delta.
         */
        fun addNewDelta(delta: Float) {
            val dividedDelta = if (totalFramesSinceDeltaAdded > 1) {
                delta / totalFramesSinceDeltaAdded
            } else delta
            if (averageDeltaList.size < averageDXDYSmoothingLength) {
                averageDeltaList.addLast(dividedDelta)
                sumOfDeque += dividedDelta
            } else {
                val sumWihtLast = averageDeltaList.last() + dividedDelta
                averageDeltaList.removeLast()
                averageDeltaList.addLast(sumWihtLast)
                sumOfDeque += dividedDelta
            }
            totalFramesSinceDeltaAdded = 0
        }

        /**
         * Drops the oldest entry and takes it out of the running sum; nothing happens when the
         * window is empty.
         */
        private fun removeFirstDelta() {
            if (averageDeltaList.isNotEmpty()) {
                sumOfDeque -= averageDeltaList.removeFirst()
            }
        }

        /**
         * Returns sum / count, or 0 when empty. Each read also drops the oldest entry once there
         * are at least 3, so without new input the window shrinks to 2 entries. Example: entries
         * 4, 2 and 0 average 2 and leave 2 and 0.
         */
        fun getAverageOfDeltaList(): Float {
            val averageDelta =
                if (averageDeltaList.size > 0) ((sumOfDeque) / (averageDeltaList.size)) else 0f

            if (averageDeltaList.size >= averageDXDYHALFLength) {
                removeFirstDelta()
            }
            return averageDelta
        }

        /**
         * Empties the window and the sum and seeds zeros, so the next average starts at rest: one
         * zero after a direction change, or two zeros and a cleared skip counter otherwise.
         */
        fun clearOnUpPressed(directionChanged: Boolean = false) {
            averageDeltaList.clear()
            sumOfDeque = 0f
            if (directionChanged) {
                averageDeltaList.add(0f)
            } else {
                totalFramesSinceDeltaAdded = 0
                averageDeltaList.add(0f)
                averageDeltaList.add(0f)
            }
        }

        /**
         * Counts the frames since the last delta. From the third such frame on, it appends a 0
         * each frame and drops the oldest entry beyond 6, so the average falls toward 0 after a
         * drag stops.
         */
        fun checkAndUpdateIfAnyFramesSkipped() {
            if (totalFramesSinceDeltaAdded < maxSkippedFramesTillReset) totalFramesSinceDeltaAdded++
            if (totalFramesSinceDeltaAdded >= maxSkippedFrames) {
                averageDeltaList.addLast(0f)
                if (averageDeltaList.size > averageDXDYSmoothingLength) removeFirstDelta()
            }
        }

        /**
         * A zero delta or a zero sum never counts as a change of sign.
         */
        fun resetIfDeltaAndListOfDifferentSign(delta: Float) {
            // a delta against the direction of the current sum resets the list
            val isDeltaOfDifferentSign = (delta > 0 && sumOfDeque < 0)
                    || (sumOfDeque > 0 && delta < 0)
            if (isDeltaOfDifferentSign
            ) {
                clearOnUpPressed(true)
            }

            if ((isDeltaOfDifferentSign && (sumOfDeque in -0.001f..0.001f)) && averageDeltaList.size > averageDXDYHALFLength) {
                // keep only the latest averageDXDYHALFLength entries
                for (i in 0 until (averageDeltaList.size - averageDXDYHALFLength)) {
                    sumOfDeque -= averageDeltaList.removeFirst()
                }
            }
        }
    }

    // Forwards touch events to the current level's touch handler
    private inner class myTouchListener(val app: Application) : TouchListener {
        /**
         * The cast requires app to be this LegendsOfRaavana. With no handler yet, the on-foot
         * handler is assigned. DOWN, TAP, MOVE and UP then go to the current handler, and other
         * event types are ignored; a null event throws at the `!!`.
         */
        override fun onTouch(name: String?, event: TouchEvent?, tpf: Float) {
            val sceneMain = (app as LegendsOfRaavana)
            // fall back to the player/NPC touch handler, then forward the touch to the current handler
            if (sceneMain.currentTouchHandler == null) {
                sceneMain.currentTouchHandler = PlayerNPCTouchHandler.getInstance(sceneMain)
            }
            if (sceneMain.currentTouchHandler != null) {

                when (event!!.type) {
                    DOWN, TAP, MOVE, UP -> currentTouchHandler!!.onTouchEventDetected(
                        event)
                    else -> {}
                }
            }
        }
    }
}
