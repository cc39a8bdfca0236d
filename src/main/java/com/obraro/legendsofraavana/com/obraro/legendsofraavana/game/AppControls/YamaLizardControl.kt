/*
 * Runs a lizard NPC each frame. Nothing is updated while its action delay is below 4 or it is
 * dead. Otherwise it plays its hit reaction or runs the shared NPC run helper with a fixed speed
 * factor and one animation for every attack kind. The frame step is clamped to 0.1 s for that
 * logic, and the action delay advances every frame regardless.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YamaLizardNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class YamaLizardControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState,
    renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?, currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode, currWeaponBone, materialMap
) {

    /**
     * NPC data is built at construction from the passed asset manager and root node.
     */
    override val npcData: YamaLizardNPC = YamaLizardNPC(assetManager, rootNode)

    companion object {
        // The one animation name is passed for shoot, throw, VFX and shockwave attacks alike, so
        // every attack plays the same clip.
        const val lizardAttackAnimName = "Attack"
        // Passed as the run helper's speed factor.
        const val lizardRunSpeedFactor = 6f
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        // The empty branch skips all logic during the warm-up and after death, but the delay
        // update below still runs.
        when {
            (initialNPCActionDelay < 4f || npcData.npcGameState.isDead) -> {

            }
            else -> {
                // A 0.3 s frame is treated as 0.1 s for hit and run logic.
                val tpf2 = if (tpf > 0.1f) {
                    0.1f
                } else {
                    tpf
                }
                if (npcData.npcGameState.isHitByPlayerOrNPC) {
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(
                        appMainRef = appMainRefIfNeeded,
                        hitByNPCData = null,
                        onHitAnimString = npcData.npcGameState.hitAnimToBePlayed,
                        tpf = tpf2
                    )
                } else {
                    // The throw timing factor comes from the lizard's own data rather than a
                    // constant here.
                    npcRunControlUpdateHelper(
                        tpf = tpf2,
                        speedFactor = lizardRunSpeedFactor,
                        LRShootAnimName = lizardAttackAnimName,
                        throwAttackAnimName = lizardAttackAnimName,
                        shootVFXAnimName = lizardAttackAnimName,
                        shockWaveSpecialAttackAnimName = lizardAttackAnimName,
                        throwCallTimeFactor = npcData.throwTimeFactor
                    )
                }
            }
        }
        // The delay is capped at 10. A stall longer than 1 s, such as 2 s, adds only 1/60, so the
        // 4 s warm-up cannot pass in one frame.
        initialNPCActionDelay = if (initialNPCActionDelay > 10f) {
            10f
        } else if (tpf > 1f) {
            initialNPCActionDelay + (1f / 60f)
        } else {
            initialNPCActionDelay + tpf
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {

    }
}
