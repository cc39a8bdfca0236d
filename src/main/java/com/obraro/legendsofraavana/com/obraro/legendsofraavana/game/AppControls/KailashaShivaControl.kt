/*
 * Runs the Kailasha Shiva boss as a target that cannot be worn down. Any hit is cancelled and
 * health is refilled to MAX_HEALTH, and otherwise the shared boss helper drives it at a fixed walk
 * speed with Shiva's animation names. Its bossShootTypeDeciderHelper starts a throw or a shockwave
 * at random, only while no NPC throw has already been called. The same 4-second startup gate and
 * frame-time limits as the Indra control apply here.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KailashaShivaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KailashaShivaControl(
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
     * Shiva's NPC state, created at construction from the given asset manager and root node.
     */
    override val npcData = KailashaShivaNPC(assetManager,rootNode)
    override fun clone(): Any {
        return super.clone()

    }

    /**
     * Quarter-turn about the X axis used as the initial throw alignment.
     */
    override val initialThrowAlignment = Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)

    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4 && !npcData.npcGameState.isDead) {
            // Caps the frame time at 0.1 s before it reaches the run helper.
            val adjustedTpf = if (tpf > .1f) .1f else tpf
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                // A hit is ignored and health is restored to full.
                npcData.npcGameState.isHitAnimInProgress = false
                // Clearing the hit flag means the next frame goes back to the run helper instead
                // of repeating this reset.
                npcData.npcGameState.isHitByPlayerOrNPC = false
                npcData.npcGameState.isDeadAnimInProgress = false
                npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
            } else {
                // Walk speed factor 2.5; the "LeftRightAttack" animation is used for the shockwave
                // attack, while VFX shots and throws share "ThrowAttack".
                bossNPCRunControlUpdateHelper(
                    tpf = adjustedTpf,
                    speedFactor = shivaWalkSpeedFactor,
                    walkAnimName ="Walk",
                    shootVFXAnimName = "ThrowAttack",
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "LeftRightAttack"
                )
            }

        }
        // The counter is capped at 10, and a frame longer than 1 s adds only 1/60, so a stall
        // cannot skip the 4-second startup gate; it keeps running after death.
        if (initialNPCActionDelay > 10) {
            initialNPCActionDelay = 10f
        } else if (tpf > 1f) {
            initialNPCActionDelay += 1 / 60f
        } else {
            initialNPCActionDelay += tpf
        }
    }

    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {
        // 15 values (0..14), so an attack starts with a 1/15 chance per call, and only while
        // npcThrowHasBeenCalled is false.
        val npcMoveRandomizer = (0..14).random()
        if (npcMoveRandomizer == 0 && !bossNpcData.npcThrowHasBeenCalled) {
            // Within 30 units, the shockwave chance is 1/6 + 5/6 × 1/6 = 11/36, about 31%, because
            // a second independent 1/6 draw follows; farther away it is 1/6.
            bossNpcData.npcGameState.shootType = if (playerToBossDistance <= 30f
                && (0..5).random() == 1
            ) {
                ShootType.ShockwaveSpecialShoot
            } else if ((0..5).random() == 3) {
                ShootType.ShockwaveSpecialShoot
            } else {
                ShootType.NPCTHROW
            }
            // Unlike the Indra decider, this one leaves timeSinceLastShoot untouched.
            bossNpcData.npcGameState.isShootingInProgress = true
        }
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }



    companion object {
        /**
         * Speed factor passed to the run helper on every frame that is not spent on a hit.
         */
        const val shivaWalkSpeedFactor = 2.5f
    }
}
