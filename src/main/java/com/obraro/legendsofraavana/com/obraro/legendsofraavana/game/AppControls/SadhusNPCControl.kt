/*
 * Drives the Sadhus NPC each frame, using the same start-up gate as the other NPC controls. It
 * waits for 4 seconds of accumulated delay and stops acting once dead. While active, it either
 * plays the queued hit reaction or runs the shared NPC helper with a throw-only attack set. Before
 * that choice the frame step is capped at 0.1 s, so a slow frame cannot push animation forward by
 * more than 0.1 s.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.SadhusNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class SadhusNPCControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState,
    renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode,
    currWeaponBone,
    materialMap
) {
    /**
     * Each control builds its own SadhusNPC from the asset manager and root node.
     */
    override val npcData = SadhusNPC(assetManager, rootNode)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4.0f && !npcData.npcGameState.isDead) {

            val currTPF: Float

            // this is to make animations appear smooth if the FPS drops
            if (tpf > 0.1f)
                currTPF = 0.1f
            else currTPF = tpf

            // While the hit flag is set, the hit update runs in place of movement and attacks.
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                (npcData).updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    currTPF
                )
            } else {
                // Every attack clip name is "ThrowAttack", and the distance is
                // VFX_MIN_DIST_FROM_TARGET.
                npcRunControlUpdateHelper(
                    currTPF,
                    VFX_MIN_DIST_FROM_TARGET,
                    "Run",
                    "Stand",
                    "ThrowAttack",
                    "ThrowAttack",
                    "ThrowAttack",
                    "ThrowAttack"
                )
            }
        } // initialNPCActionDelay

        // The start-up delay stops growing once past 10, where it is set back to 10. A frame
        // longer than 1 s counts as 0.016666668 and any other frame adds its real tpf. At tpf 0.05
        // the NPC starts acting after 80 frames.
        if (initialNPCActionDelay > 10.0f)
            initialNPCActionDelay = 10.0f
        else if (tpf > 1.0f)
            initialNPCActionDelay += 0.016666668f
        else initialNPCActionDelay += tpf

    } // controlUpdate

    override fun controlRender(rm: RenderManager, vp: ViewPort) {
    }
}
