/*
 * Defines a bow-wielding NPC that fires arrows, with the same asset, capsule, material and stat
 * setup pattern as the mace NPC. It adds an AnimComposer found on the bow model under the
 * left-hand attach node, so the bow's pull animation can run alongside the body's attack. shoot
 * sends the four throw-like shoot types to bowManThrowableShoot and every other type to
 * simpleLRShoot. throwableShoot is meant to be called every frame while a shot is in progress. On
 * its first frame it selects the paused attack action and halts walking. On later frames it
 * advances the animation time by tpf itself, fires one arrow at 75% of the action length and ends
 * the shot at 96%. The npcThrowHasBeenCalled and npcGameState.isShootingInProgress flags carry
 * that progress between calls.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioSource
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class KuberaArmyBowManNPC(
    assetManager : AssetManager,
    rootNode : Node
) : NPCAbstract (assetManager, rootNode) {

    companion object{
        /**
         * Name of the node searched for in holderNode when bowAnimComposer is first read.
         */
        val bowAttachmentNodeName : String = "hand.L_attachnode"
        val kuberaArmyBowManNPCEmitterName : String = "kuberaArmyBowManNPCEmitter"
    }

    override val holderNode: Node = Node("KuberaArmyBowManNPCHolder")

    override val throwTimeFactor: Float
        get() = .75f

    override val npcAssetAddress: String
        get() = "Models/Kubera Lanka/LevelNpc/KuberaArmyBowMan.j3o"

    /**
     * The jME arguments are radius 0.72, height 2.9 and mass 100.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            .72f, 2.9f, 100f)
    }

    override var attachmentBoneName: String = "weapon.R"
        protected set
    override val defaultNPCWeaponType: WeaponType
        get() = WeaponType.KUBERABOW
    override val defaultNPCWeaponAssetName: String
        get() = "Models/Kubera Lanka/LevelNpc/KuberaArmyBow.j3o"

    /**
     * The arrow type that shoot passes as the thrown weapon, while KUBERABOW stays the held
     * weapon.
     */
    override val defaultNPCThrowableWeaponType: WeaponType
        get() = WeaponType.KUBERAARROW


    override var commonNPCAndWeaponMaterial: Material

    init {
        commonNPCAndWeaponMaterial = (assetManager.getFromCache(
            MaterialKey("Materials/Generated/Kubera Lanka/KuberaArmyBowMan.j3m")) as Material?) ?:
                    assetManager.loadMaterial("Materials/Generated/Kubera Lanka/KuberaArmyBowMan.j3m")
    }

    // animation control of the bow model attached to the left hand
    val bowAnimComposer : AnimComposer by lazy {
        // The lazy value is resolved on its first read in shoot, so the bow node must already sit
        // under holderNode by then; the cast to Node throws if no node with that name is found.
        val bowModel : Node = holderNode?.getChild(bowAttachmentNodeName) as Node
        // The composer is taken from the bow node's first child, not from the attach node itself.
        bowModel.getChild(0).getControl(AnimComposer::class.java);
    }

    val additionalMaterial : Material = (assetManager.getFromCache(
        MaterialKey("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m")) as Material?) ?:
            assetManager.loadMaterial("Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m")

    /**
     * Health 580 to 400 and hit damage 250 to 180 favour the mace NPC; healthImpactOnHit is 60 for
     * both.
     */
    override val npcGameState : NPCGameState = NPCGameState(
            MAX_HEALTH = 400f,
            healthImpactOnHit = 60f, damageInflictedOnHit = 180f
        )

    override fun initializeNPCData(
        renderManager: RenderManager?,
        bulletAppState: BulletAppState,
        currWeaponNode : Node?,
        currWeaponType : WeaponType?,
        currWeaponBone : String?,
        materialMap : Map<VFXType, Material>
    ) {
        emitter = ParticleEmitter(kuberaArmyBowManNPCEmitterName,
            ParticleMesh.Type.Triangle, 1)

        super.initializeNPCData(
            renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap
        )

    }

    override fun initializeHelper(standAnimName: String) {

        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial

        //override Material
        (holderNode.getChild(0) as Node)?.let {
            setNPCMaterial(
                commonNPCAndWeaponMaterial = commonNPCAndWeaponMaterial,
                npcNode = it,
                needScaling = false,
                additionalMaterials = arrayOf(additionalMaterial)
            )
        }
        holderNode.getChild(0).move(0f, 0f, 0f)

        animControl.setCurrentAction("Stand")
    }

    override fun shoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf : Float,
        npcShootType: ShootType,
        shootVFXAnimName: String,
        LRShootAnimName: String,
        throwAttackAnimName: String,
        shockWaveSpecialAttackAnimName: String,
        shockwaveEmitter: ParticleEmitter?,
        standAnimName: String,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float
    ) {
        // Marks the shot as started; throwableShoot clears it once the attack animation is nearly
        // over.
        if(!npcGameState.isShootingInProgress)npcGameState.isShootingInProgress = true
        // NPCTHROW, VFXShoot, ShockwaveSpecialShoot and SimpleShoot all become a bow shot with
        // fixed BowAttack and BowPullOnly animations; only the other types reach simpleLRShoot.
        when(npcShootType){
            ShootType.NPCTHROW,
            ShootType.VFXShoot,
            ShootType.ShockwaveSpecialShoot,
            ShootType.SimpleShoot -> {
                bowManThrowableShoot(
                    appMain = appMain,
                    throwWeaponType = defaultNPCThrowableWeaponType,
                    animComposer = animComposer,
                    direction = direction,
                    tpf = tpf,
                    throwAttackAnimName = "BowAttack",
                    standAnimName = standAnimName,
                    initialThrowAlignment,
                    bowAnimComposer = bowAnimComposer,
                    bowAnimName = "BowPullOnly"
                )
            }

            else -> {
                simpleLRShoot(
                    appMain = appMain,
                    weaponType = weaponType,
                    animComposer = animComposer,
                    direction = direction,
                    tpf = tpf
                )
            }
        }

    }

    override fun throwableShoot(
        appMain: LegendsOfRaavana?,
        weaponType: WeaponType,
        animComposer: AnimComposer,
        direction: Vector3f,
        tpf: Float,
        throwAttackAnimName: String,
        standAnimName: String,
        isVFXNeeded: Boolean,
        initialThrowAlignment: Quaternion?,
        throwCallTimeFactor: Float
    ) {
        // Nothing happens when appMain is null, and the shot-in-progress flag then stays set.
        if(appMain!=null){
            //set the throw attack animation, paused
            if( !npcThrowHasBeenCalled &&  animComposer.currentAction != animComposer.action(throwAttackAnimName)){
                animComposer.setCurrentAction(throwAttackAnimName)
                // Speed 0 stops the composer from advancing the action on its own; the tpf step at
                // the end of the else branch moves it instead.
                animComposer.currentAction.speed = 0.0
                if(npcFootStepSound.status != AudioSource.Status.Stopped) { npcFootStepSound.stop() }
                // Walking stops and the NPC turns to the shot direction while it aims.
                walkControl.setWalkDirection(Vector3f(0f, 0f, 0f))
                walkControl.viewDirection = direction
            }else{

                //shoot once the animation reaches the throw time
                if(!npcThrowHasBeenCalled && animComposer.time >= (throwTimeFactor * animComposer.currentAction.length) ){
                    // KUBERAARROW is always used here, whatever weaponType was passed in.
                    getCollisionDataForNpcOnShoot(
                        weaponType = WeaponType.KUBERAARROW,
                        direction = direction,
                        detectTerrainToo = false,
                        appMain = appMain,
                        isVFXNeeded = true, initialThrowAlignment = initialThrowAlignment
                    )

                    // Set right after firing, so later frames of the same shot do not fire again.
                    npcThrowHasBeenCalled = true
                    //Arrow Throw Sound
                    npcBowThrowSound.localTranslation = holderNode.localTranslation
                    npcBowThrowSound.localRotation = holderNode.localRotation
                    if(npcBowThrowSound.status != AudioSource.Status.Playing)npcBowThrowSound.play()
                }


                //ending a shoot
                if ( animComposer.time >= ( 0.96f * (animComposer.currentAction.length) ) )
                {
                    // Normal speed is restored before switching, so the stand action does not stay
                    // frozen.
                    animComposer.currentAction.speed = 1.0
                    animComposer.setCurrentAction(standAnimName)
                    npcGameState.isShootingInProgress = false
                    // Resetting time makes the next shot start its attack from the beginning.
                    animComposer.time = 0.0
                }
                // This manual step is what moves the paused attack forward each frame; after the
                // shot ends the flag is false and the step is skipped.
                if(npcGameState.isShootingInProgress)animComposer.time = animComposer.time  + tpf
            }
        }
    }

}
