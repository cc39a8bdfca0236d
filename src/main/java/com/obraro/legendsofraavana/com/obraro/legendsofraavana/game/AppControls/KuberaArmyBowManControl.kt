/*
 * Per-frame control for a Kubera army bowman, driven by a KuberaArmyBowManNPC. After the 4-second
 * start delay, and while the bowman is alive, each frame either plays the hit reaction or runs
 * npcRunControlUpdateHelper. All attack slots use the "BowAttack" clip. Unlike the Kishkindha bow
 * control, there is no boss or guard branch. initialNPCActionDelay grows every frame, capped at
 * 10, with long frames counted as 1/60 s.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaArmyBowManNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KuberaArmyBowManControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                              _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                              assetManager: AssetManager,
                              rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?,
                              currWeaponType: WeaponType?,
                              currWeaponNode: Node?, currWeaponBone: String?, // This is a reference to currently selected weaponNode to be passed to NPC
                              materialMap: Map<VFXType, Material>) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager, bulletAppState, currWeaponType,
    currWeaponNode, currWeaponBone, materialMap) {

    /**
     * Overrides the base npcData so the shared helpers act on this bowman's model.
     */
    override val npcData = KuberaArmyBowManNPC(assetManager, rootNode)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {

        // Because the delay is capped at 10 further down, this gate stays open once the delay
        // reaches 4.
        if(initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead){
            // Caps the step at 0.1 s: a 0.3 s frame advances the AI by only 0.1 s.
            val tempTpf = if(tpf > .1f) .1f else tpf

            // A pending hit takes priority, and the attack AI waits until the hit reaction clears
            // the flag.
            if(npcData.npcGameState.isHitByPlayerOrNPC){
                npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRef = appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    tempTpf)
            }
            else {
                // throwTimeFactor is passed as the throw call time factor.
                val tempTimeFactorForAltAnimations = npcData.throwTimeFactor
                // Every attack type plays "BowAttack", with throw timing scaled by the NPC's
                // throwTimeFactor.
                npcRunControlUpdateHelper(tempTpf,
                    shootVFXAnimName = "BowAttack",
                    LRShootAnimName = "BowAttack",
                    throwAttackAnimName = "BowAttack",
                    shockWaveSpecialAttackAnimName = "BowAttack",
                    throwCallTimeFactor = tempTimeFactorForAltAnimations)
            }
        }

        if(initialNPCActionDelay > 10f){
            initialNPCActionDelay = 10f
        }
        else if(tpf > 1f){
            // A frame over 1 s counts as 1/60 s, so a single stall cannot skip the start delay.
            initialNPCActionDelay += (1f/60f)
        }
        else {
            initialNPCActionDelay += tpf
        }
    }
    override fun controlRender(rm: RenderManager, vp: ViewPort) {}
}
