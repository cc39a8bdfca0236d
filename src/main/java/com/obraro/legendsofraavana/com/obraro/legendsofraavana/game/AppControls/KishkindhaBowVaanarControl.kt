/*
 * Per-frame control for a bow-wielding Kishkindha vaanar, driven by a KishkindhaBowVaanarNPC.
 * After the 4-second start delay, and while the NPC is alive, each frame takes exactly one of
 * three paths. A hit goes to the hit reaction. A boss or guard role goes to
 * npcGuardRunControlUpdateHelper with the boss data. Any other NPC goes to
 * npcRunControlUpdateHelper. initialNPCActionDelay is advanced every frame and capped at 10, so
 * the gate stays open once passed.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KishkindhaBowVaanarNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KishkindhaBowVaanarControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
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
     * Overrides the base npcData so the shared helpers operate on this NPC's model.
     */
    override val npcData = KishkindhaBowVaanarNPC(assetManager, rootNode)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {

        if(initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead){
            // Caps the step at 0.1 s so a slow frame does not advance the AI by a large jump.
            val tempTpf = if(tpf > .1f) .1f else tpf

            if(npcData.npcGameState.isHitByPlayerOrNPC){
                npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRef = appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    tempTpf)
            }
            else if(npcData.npcGameState.isBossOrGuardType != LevelAppStateAbstract.BossAndGuardEnum.NONE){
                // If the NPC has a guard role but bossNpcDataIfNeeded is null, it does nothing
                // this frame except the delay update below.
                bossNpcDataIfNeeded?.let {
                    // Uses the NPC's throwTimeFactor for throw timing, as the non-guard path does.
                    npcGuardRunControlUpdateHelper(
                        tempTpf,
                        it,
                        throwCallTimeFactor = npcData.throwTimeFactor
                    )
                }
            }
            // NPC types without bosses
            else{
                // throwTimeFactor is passed as the throw call time factor.
                val tempTimeFactorForAltAnimations = npcData.throwTimeFactor
                // All four attack slots use the same "BowAttack" clip, so every attack type looks
                // the same on screen.
                npcRunControlUpdateHelper(tempTpf,
                    shootVFXAnimName = "BowAttack",
                    LRShootAnimName = "BowAttack",
                    throwAttackAnimName = "BowAttack",
                    shockWaveSpecialAttackAnimName = "BowAttack",
                    throwCallTimeFactor = tempTimeFactorForAltAnimations)
            }
        }

        // A frame longer than 1 s adds only 1/60 s, so one stall cannot skip the 4-second start
        // delay; the cap at 10 keeps the gate open.
        if(initialNPCActionDelay > 10f){
            initialNPCActionDelay = 10f
        }
        else if(tpf > 1f){
            initialNPCActionDelay += (1f/60f)
        }
        else {
            initialNPCActionDelay += tpf
        }
    }
    override fun controlRender(rm: RenderManager, vp: ViewPort) {}
}
