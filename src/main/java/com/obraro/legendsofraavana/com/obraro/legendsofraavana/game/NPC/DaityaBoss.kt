/*
 * Defines one boss enemy by filling in the settings that BossAndGuardNPCAbstract asks for: model
 * and weapon asset paths, a character physics body, two materials, health and damage figures, and
 * animation names. Its overrides change only the boss-specific details and then hand back to the
 * superclass. Every visual-effect lookup uses the DAITYABOSSWEAPON entry of the shared
 * weaponVFXEmitterMap, not the mace type the boss holds. The emitter is created in
 * initializeNPCData before the shared set-up runs, and configureEmitter later fills it from that
 * map entry.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.anim.AnimComposer
import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.MultiThrowControl
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class DaityaBoss(assetManager: AssetManager, rootNode: Node): BossAndGuardNPCAbstract(assetManager, rootNode) {
    companion object {
        val daityaBossNPCEmitterName = "daityaBossNPCEmitter"
        val DaityaBossHolderNodeName = "DaityaBossHolderNode"
    }

    override val holderNode = Node(DaityaBossHolderNodeName)

    override val npcAssetAddress = "Models/The Penance/LevelNpc/DaityasBoss.j3o"

    /**
     * Built lazily on first access; BetterCharacterControl takes radius, height and mass, so this
     * body is 1 unit wide, 4 tall and has a mass of 250.
     */
    override val walkControl: BetterCharacterControl by lazy {
        BetterCharacterControl(
            1f,
            4f,
            250f
        )
    }

    override var attachmentBoneName = "weapon.R"

    /**
     * Checks the asset cache under this key first and loads from the same path only when the cache
     * has no entry.
     */
    override var commonNPCAndWeaponMaterial = (assetManager.getFromCache(MaterialKey("Materials/Generated/The Penance/DaityaBoss.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/The Penance/DaityaBoss.j3m")) as Material

    /**
     * Second material, given to the weapon in initializeHelper and passed to setNPCMaterial as an
     * extra material for the model.
     */
    val additionalMaterial = (assetManager.getFromCache(MaterialKey("Materials/Generated/The Penance/DaityaBossDanda.j3m"))
        ?: assetManager.loadMaterial("Materials/Generated/The Penance/DaityaBossDanda.j3m")) as Material

    /**
     * If each hit takes healthImpactOnHit from MAX_HEALTH, the boss lasts 5500 / 50 = 110 hits.
     */
    override val npcGameState = NPCGameState(
        MAX_HEALTH = 5500f,
        healthImpactOnHit = 50f,
        damageInflictedOnHit = 350f
    )

    override val defaultNPCWeaponType = WeaponType.DAITYABOSSMACEWEAPON
    override val defaultNPCWeaponAssetName = "Models/The Penance/LevelNpc/DaityasBossSpikedMace.j3o"

    /**
     * The thrown weapon type is the same mace as the held weapon.
     */
    override val defaultNPCThrowableWeaponType = WeaponType.DAITYABOSSMACEWEAPON

    override val mountAnimationName = "mount"

    /**
     * Empty map: this boss has no multi-throw controls.
     */
    override val multiThrowControlMap = mapOf<WeaponType, MultiThrowControl>()

    override val vfxAnimTimeFactor = 0.16f

    override val leftRightShockwaveAnimLengthFactor = 0.78f

    override fun initializeNPCData(renderManager: RenderManager?,
                                   bulletAppState: BulletAppState,
                                   currWeaponNode: Node?,
                                   currWeaponType: WeaponType?,
                                   currWeaponBone: String?,
                                   materialMap: Map<VFXType, Material>)
    {
        // Assigned before the super call, so the shared initialisation sees this named
        // single-particle emitter.
        emitter = ParticleEmitter(daityaBossNPCEmitterName, ParticleMesh.Type.Triangle, 1)
        super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
    }

    override fun configureEmitter(_emitter: ParticleEmitter,
                                  renderManager: RenderManager?,
                                  rootNode: Node,
                                  materialMap: Map<VFXType, Material>) {
        // The cast fails if the root node has no Node child named "EmitterRootNode".
        val emitterRootNode = rootNode.getChild("EmitterRootNode") as Node
        // When the map has no entry for this key, the block is skipped and the emitter stays
        // unconfigured and unattached.
        val particleEffectsData = LegendsOfRaavana.weaponVFXEmitterMap[WeaponType.DAITYABOSSWEAPON]

        particleEffectsData?.also {
            reconfigureEmitter(_emitter, it, materialMap)

            // Stays disabled after set-up; one-time effects are preloaded, which is skipped when
            // there is no render manager, and continuous effects have any live particles cleared.
            _emitter.isEnabled = false
            if (it.isOneTimeEffect) {
                renderManager?.preloadScene(_emitter)
            } else
                _emitter.killAllParticles()

            //attach it to the emitter root node
            if(!emitterRootNode.hasChild(_emitter))
                // The hasChild check stops a repeat configuration from attaching the emitter
                // twice.
                emitterRootNode.attachChild(_emitter)
        }
    }

    override fun shockWaveOrSpecialShoot(appMain: LegendsOfRaavana?,
                                         weaponType: WeaponType,
                                         animComposer: AnimComposer,
                                         direction: Vector3f,
                                         tpf: Float,
                                         shockwaveShootAnimName: String,
                                         standAnimName: String,
                                         shockwaveEmitter: ParticleEmitter?) {
        // Swaps the caller's shockwave animation for "LeftRightAttack" and passes every other
        // argument through unchanged.
        super.shockWaveOrSpecialShoot(
            appMain,
            weaponType,
            animComposer,
            direction,
            tpf,
            "LeftRightAttack",
            standAnimName,
            shockwaveEmitter
        )
    }

    override fun initializeHelper(standAnimName: String) {
        // The safe call does nothing when there is no current weapon data.
        currentWeaponDataAndEffect?.weaponMaterial = additionalMaterial
        // Assumes the holder's first child is the loaded model and that it is a Node.
        val npcModelNode = holderNode.getChild(0) as Node
        setNPCMaterial(commonNPCAndWeaponMaterial, npcModelNode, false, additionalMaterials = arrayOf(additionalMaterial))

        npcModelNode.move(0f, 0f, 0f)

        // Plays the mount clip only when the boss is mounted and the model has that clip;
        // otherwise, even when mounted, it plays "Stand".
        when {
            npcGameState.isMounted && animControl.hasAction(mountAnimationName) -> {
                animControl.setCurrentAction(mountAnimationName)
            }
            else -> {
                animControl.setCurrentAction("Stand")
            }
        }
    }

    override fun shootWithVFX(appMain: LegendsOfRaavana?,
                              weaponType: WeaponType,
                              animComposer: AnimComposer,
                              direction: Vector3f,
                              tpf: Float,
                              shootVFXAnimName: String,
                              throwAttackAnimName: String,
                              standAnimName: String,
                              throwCallTimeFactor: Float)
    {
        // `also` returns its non-null receiver, so the elvis branch runs only when the map has no
        // entry, and then the boss falls back to a plain throw with the caller's weaponType.
        LegendsOfRaavana.weaponVFXEmitterMap[WeaponType.DAITYABOSSWEAPON]?.also {
            vfxShootHelper(appMain, WeaponType.DAITYABOSSWEAPON, animComposer, direction, tpf, shootVFXAnimName, throwAttackAnimName, standAnimName, manualWeaponDataAndEffects = it)
        } ?: throwableShoot(appMain, weaponType, animComposer, direction, tpf, throwAttackAnimName, throwCallTimeFactor = throwCallTimeFactor)
    }
}
