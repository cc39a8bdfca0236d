/*
 * Drives the Nivata Kavachas creeper each frame and owns a NivataKavachasCreeperNPC built from the
 * asset manager and root node. Nothing runs until the start-up delay reaches 4 seconds, and
 * nothing runs after death. Otherwise a pending hit is handled first, and only without one does
 * the ordinary NPC helper choose movement and attacks. The frame step passed to either path is
 * capped at 0.1 s, so a 0.25 s frame is treated as 0.1 s. The initialize and clean overrides add
 * nothing to the base behaviour.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NivataKavachasCreeperNPC

class NivataKavachCreeperControl(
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
    override val npcData = NivataKavachasCreeperNPC(assetManager, rootNode)

    override fun initializeNpcControl() {
        super.initializeNpcControl()
    }

    override fun cleanNpcControl() {
        super.cleanNpcControl()
    }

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

            // A hit replaces the regular behaviour for this frame and plays the hit clip stored in
            // the game state.
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                (npcData).updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    currTPF
                )
            } else {
                // Uses a fixed distance of 2.0 rather than the VFX_MIN_DIST_FROM_TARGET constant
                // that the boss and Sadhus controls pass. It also calls the non-boss helper, which
                // takes one fewer clip name.
                npcRunControlUpdateHelper(
                    currTPF,
                    2.0f,
                    "Walk",
                    "Stand2",
                    "VFXPose",
                    "CloseAttack",
                    "Attack1",
                    "ShockwaveAttack",
                )
            }
        } // initialNPCActionDelay

        // The delay is pinned at 10 once exceeded. A frame longer than 1 s counts as 0.016666668,
        // and any other frame adds its real tpf. At tpf 0.016 the creeper starts acting after 250
        // frames.
        if (initialNPCActionDelay > 10.0f)
            initialNPCActionDelay = 10.0f
        else if (tpf > 1.0f)
            initialNPCActionDelay += 0.016666668f
        else initialNPCActionDelay += tpf

    } // controlUpdate

    override fun controlRender(rm: RenderManager, vp: ViewPort) {
    }
}
