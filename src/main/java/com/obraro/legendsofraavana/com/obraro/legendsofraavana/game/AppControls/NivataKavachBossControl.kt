/*
 * Drives the Nivata Kavachas boss each frame. It builds its own NivataKavachasBoss data and passes
 * movement and attack choice to the shared boss helper with this boss's clip names. The boss stays
 * inactive until the start-up delay reaches 4 seconds, and it does nothing once dead. While
 * active, a pending hit takes precedence: the hit update plays the queued hit animation in place
 * of the helper. The frame step is capped before either path runs, and the delay counter is
 * advanced on every call, even when the boss is dead.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.NivataKavachasBoss
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class NivataKavachBossControl(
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
     * Created from the asset manager and root node, so each control owns its own boss data
     * instance.
     */
    override val npcData: NivataKavachasBoss = NivataKavachasBoss(assetManager, rootNode)

    /**
     * A quarter turn (HALF_PI radians) about the X axis, supplied to the base class as the
     * starting orientation for throws.
     */
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(
        FastMath.HALF_PI,
        Vector3f.UNIT_X
    )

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

            // The hit path receives the app reference, null and the queued hit clip, and the
            // regular helper is skipped for this frame.
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                (npcData).updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    currTPF
                )
            } else {
                // Uses VFX_MIN_DIST_FROM_TARGET as the distance, with "VFXPose" and
                // "LeftRightAttack" as the only non-default clip names.
                bossNPCRunControlUpdateHelper(
                    currTPF,
                    VFX_MIN_DIST_FROM_TARGET,
                    "Walk",
                    "Run",
                    "Stand",
                    "VFXPose",
                    "LeftRightAttack",
                    "ThrowAttack",
                    "LeftRightAttack",
                )
            }
        } // initialNPCActionDelay

        // Advances the start-up delay. Once past 10 it is pinned back to 10, so it can overshoot
        // by at most one frame's step. A frame longer than 1 s adds only 0.016666668, and any
        // other frame adds tpf. At tpf 0.02, the delay crosses 4.0 after 200 frames.
        if (initialNPCActionDelay > 10.0f)
            initialNPCActionDelay = 10.0f
        else if (tpf > 1.0f)
            initialNPCActionDelay += 0.016666668f
        else initialNPCActionDelay += tpf

    } // controlUpdate

    override fun controlRender(rm: RenderManager, vp: ViewPort) {
    }
}
