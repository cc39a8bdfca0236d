/*
 * Defines the Kailasha Nandi enemy as a concrete NPCAbstract. It supplies the model and weapon
 * asset paths, material, physics body, throw sound and combat numbers for the base class to use.
 * Its one method creates the particle emitter, hands the rest of the setup to the base
 * initialization, then tunes the throw sound.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC

import com.jme3.asset.AssetManager
import com.jme3.asset.MaterialKey
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.bullet.BulletAppState
import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.effect.ParticleEmitter
import com.jme3.effect.ParticleMesh
import com.jme3.material.Material
import com.jme3.math.FastMath.HALF_PI
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f.UNIT_X
import com.jme3.renderer.RenderManager
import com.jme3.scene.Node
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class KailashaNandiNPC(assetManager: AssetManager, rootNode: Node) :
	NPCAbstract(assetManager, rootNode)
{
	override val holderNode: Node = Node(kailashaNandiNPCHolderNodeName)
	
	override val npcAssetAddress: String = "Models/Kailasha/LevelNpc/KailashaNandi.j3o"
	
	//jme
	override var attachmentBoneName: String = "weapon.R"
		protected set
	
	/**
	 * A 90-degree (HALF_PI radian) turn about the X axis.
	 */
	override val initialNPCAbstractThrowAlignment =
		Quaternion().fromAngleAxis(HALF_PI, UNIT_X)
 
	override val throwTimeFactor: Float=0.58f
	
	//game data
	override val npcGameState: NPCGameState =
		NPCGameState(
			MAX_HEALTH = 150000F,
			healthImpactOnHit = 50F,
			damageInflictedOnHit = 25000F
		)
	
	override val defaultNPCWeaponType = WeaponType.KAILASHANANDIDANDA
	
	override val defaultNPCWeaponAssetName = "Models/Kailasha/LevelNpc/KailashaNandiWeapon.j3o"
	
	//extra function initialization
	override val walkControl by lazy {
		// Built on first access rather than during construction; BetterCharacterControl takes
		// radius 0.72, height 3.1 and mass 240 here.
		BetterCharacterControl(0.72f, 3.1f, 240f)
	}
	
	override val npcThrowSound: AudioNode by lazy {
		AudioNode(
			assetManager,
			"Sounds/TrishulShoot.ogg",
			AudioData.DataType.Buffer
		)
	}
	
	override fun initializeNPCData(
		renderManager: RenderManager?,
		bulletAppState: BulletAppState,
		currWeaponNode: Node?,
		currWeaponType: WeaponType?,
		currWeaponBone: String?,
		materialMap: Map<VFXType, Material>
	) {
		
		// Set before the super call so the base initialization already finds this emitter; the
		// last argument caps it at one particle.
		emitter = ParticleEmitter(
			kailashaNandiNPCEmitterName,
			ParticleMesh.Type.Triangle,
			1
		)
		
		super.initializeNPCData(renderManager, bulletAppState, currWeaponNode, currWeaponType, currWeaponBone, materialMap)
		
		//jme3 specific sound
		npcThrowSound.apply {
			// Runs after super, so these values replace any the base setup gave this node; the
			// access also builds the lazy sound if nothing has yet.
			maxDistance = 700f
			volume = 10f
		}
	}
	
	
	override var commonNPCAndWeaponMaterial: Material =
		(assetManager.run {
			// Reuses a material already cached under this key and loads the file only on a cache
			// miss; this runs while the object is being constructed.
			getFromCache(MaterialKey("Materials/Generated/Kailasha/KailashaNandi.j3m")) as Material?
				?: loadMaterial("Materials/Generated/Kailasha/KailashaNandi.j3m")
		})
	
	companion object {
		val kailashaNandiNPCHolderNodeName = "KailashaNandiHolderNode"
		val kailashaNandiNPCEmitterName = "kailashaNandiNPCEmitter"
	}
}
