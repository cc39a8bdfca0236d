package com.obraro.legendsofraavana.game

import com.jme3.app.SimpleApplication
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import kotlin.collections.ArrayDeque

// Shared constants and mutable state of the game class live in its companion object,
// set up once when the class loads: NPC holder names, camera offsets, animation masks, lighting colours
// and directions, and the weapon-to-effect lookup tables.
class LegendsOfRaavana : SimpleApplication() {

    private companion object {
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
         * The Z of -7 matches cameraNodeUnmountedZTranslation, so this is the unmounted placement.
         */
        val cameraNodeTranslation = Vector3f(0.0f, 4.0f, -7.0f)
        const val cameraNodeUnmountedZTranslation = -7.0f
        /**
         * Mounted, the camera sits 4 units further back than the unmounted -7.
         */
        const val cameraNodeMountedZTranslation = -11.0f
        /**
         * The angle is in radians, about 3.5 degrees, tilting the camera node slightly about the X
         * axis.
         */
        val cameraNodeInitialRotation = Quaternion().fromAngleAxis(0.061086524f, Vector3f.UNIT_X)
        val cameraNodeNearPointTranslation = Vector3f(0.0f, 3.2f, 0.0f)
        const val appendedVFXName = "ONLYVFX"

        const val lowerBodyLayerName = "LowerBody"
        const val upperBodyLayerName = "UpperBody"
        /**
         * Bones named here form the lower-body mask; the rest of the armature is left to other
         * layers.
         */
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
         * normalizeLocal scales each vector in place to unit length and returns it, so the stored
         * directions are unit vectors. Like lightsArray, this holds three entries.
         */
        val sunLightDirection = arrayOf(
            Vector3f(-0.5f, -1.5f, -0.5f).normalizeLocal(),
            Vector3f(-0.5f, -0.5f, -1.5f).normalizeLocal(),
            Vector3f(-1.5f, -0.5f, -0.5f).normalizeLocal()
        )

        /**
         * The trailing slash lets a file name be appended directly.
         */
        val spriteSheetBaseAddress = "Textures/Effects/"

        /**
         * Every lookup uses !!, so a VFXType missing from mapOfVFXTypeToParticleData throws when
         * the companion initialises, before the game runs. Several weapons map to the same VFXType
         * and so get back the same stored entry.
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

        /**
         * These timers are var fields shared through the companion, so a change made anywhere
         * affects every reader.
         */
        var collectibleMaterialTimer = 0.4f

        var arrowBallMaterialTimer = 0.65f

        val hasStrayedRatioRandom = arrayOf(0.7f, 0.8f, 0.90f)


        /**
         * Starts as 15 null slots, so the deque is full from the start and readers must handle
         * null positions until real points replace them.
         */
        val playerPathTrace = ArrayDeque(List<Vector3f?>(15) { null })
        /**
         * Only level 1 has a pair of values so far; a lookup for any other key returns null.
         */
        val mapOfLODTrisPerPixel  = mapOf<Int,Pair<Float,Float>>(
            1 to Pair(0.0018f, 0.0055f),


        )
    }

}
