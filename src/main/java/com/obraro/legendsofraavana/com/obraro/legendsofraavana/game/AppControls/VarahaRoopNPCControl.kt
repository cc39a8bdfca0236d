/*
 * Drives a VarahaRoopNPC each frame. Once the 4 s start delay has built up, and while the NPC is
 * alive, it plays the hit reaction or runs the shared run/attack helper, with every attack kind,
 * the special included, mapped to "ThrowAttack". There is no health regeneration. The delay
 * counter advances after the behaviour block and is capped at 10.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.VarahaRoopNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class VarahaRoopNPCControl (_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                             _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer, assetManager: AssetManager, rootNode: Node,
                             bulletAppState: BulletAppState, renderManager: RenderManager?,
                             currWeaponType: WeaponType?,
                             currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>
): NpcControlAbstract(_pathFindingMapsContainer,_polygonCheckContainer,
    renderManager, bulletAppState, currWeaponType,currWeaponNode,currWeaponBone,materialMap){

    companion object{
        /**
         * A run speed of 7 stored in the companion and shared by all instances.
         */
        val runSpeed : Float = 7f
    }
    /**
     * Declared as NPCAbstract, so members specific to VarahaRoopNPC cannot be reached through
     * npcData without a cast.
     */
    override val npcData: NPCAbstract = VarahaRoopNPC(assetManager,rootNode)

    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {
            // Caps frame time at 0.1 s for the helper call below.
            val timeUpdate = if(tpf > 0.10f){
                0.10f
            } else {
                tpf
            }
            when {
                npcData.npcGameState.isHitByPlayerOrNPC -> {
                    // The hit reaction receives the raw tpf rather than the clamped timeUpdate, so
                    // a 0.5 s frame advances it by the full 0.5.
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRef = appMainRefIfNeeded,
                        hitByNPCData = null,onHitAnimString = npcData.npcGameState.hitAnimToBePlayed, tpf = tpf)
                }
                else -> {
                    // The throw time factor is passed as the throw call time factor.
                    val shockBaseTimeInSec : Float =npcData.throwTimeFactor
                    // The special attack is also mapped to "ThrowAttack", so no separate shockwave
                    // animation is needed.
                    npcRunControlUpdateHelper(timeUpdate,
                        shootVFXAnimName = "ThrowAttack", LRShootAnimName = "ThrowAttack",
                        throwAttackAnimName = "ThrowAttack", shockWaveSpecialAttackAnimName = "ThrowAttack",
                        throwCallTimeFactor = shockBaseTimeInSec)
                }
            }
        }
        // Pinned at 10 once exceeded, so the NPC stays active past the 4 s threshold.
        if(initialNPCActionDelay > 10f){
            initialNPCActionDelay = 10f
        } else {
            // A frame longer than 1 s adds only 1/60 s (≈0.0167) to the delay.
            if(tpf > 1){
                initialNPCActionDelay += 0.016666668f
            }else {
                initialNPCActionDelay += tpf
            }
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
}
