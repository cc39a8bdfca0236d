/*
 * Runs one frame of the VayuDeva NPC. Nothing happens until initialNPCActionDelay reaches 4, and
 * nothing happens once the NPC is dead. A hit reaction takes priority. Otherwise
 * canBeUsedAsBothBossAndNormal decides whether the normal-NPC or the boss update helper runs, and
 * both get the shockwave and left-right attack animation names. In boss mode the NPC also
 * regenerates health and periodically pushes both health percentages to the gameplay view model.
 * The two shoot-type decider overrides set shootType and isShootingInProgress on the NPC's game
 * state, choosing between a shockwave, a throw and a VFX shot by distance and random rolls.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.VayuDeva
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class VayuDevaControl(val mainApp: LegendsOfRaavana,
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
) :
    NpcControlAbstract(
        _pathFindingMapsContainer,
        _polygonCheckContainer,
        renderManager,bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap) {
    /**
     * The NPC model and game state are built from the asset manager and root node passed to this
     * control.
     */
    override val npcData = VayuDeva(assetManager, rootNode)
    /**
     * q1.mult(q2) rotates by q2 first, so the small X-axis tilt is applied before the Z-axis
     * rotation.
     */
    override val initialThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(-1.2217305f, Vector3f.UNIT_Z).mult(
            Quaternion().fromAngleAxis(.08726646f, Vector3f.UNIT_X))

    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        // Because the delay is advanced at the end of this method, the gate opens on the frame
        // after the delay first reaches 4.
        if(initialNPCActionDelay >= 4f &&
            !npcData.npcGameState.isDead)
        {
            // A 0.5 s hitch is processed as 0.1 s, so movement, regeneration and timers jump by at
            // most 0.1 per frame.
            val tpf2 = if(tpf > .1f) .1f else tpf
            if(npcData.npcGameState.isHitByPlayerOrNPC)
            {
                // While the hit flag is set, all movement and attack logic is skipped for this
                // frame.
                npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRefIfNeeded, null,
                    npcData.npcGameState.hitAnimToBePlayed, tpf2)
            }
            else {
                if (this.canBeUsedAsBothBossAndNormal) {
                    npcRunControlUpdateHelper(tpf2, shockWaveSpecialAttackAnimName = "ShockwaveAttack",
                        LRShootAnimName = "LeftRightAttack")
                 } else {
                    bossNPCRunControlUpdateHelper(tpf2, shockWaveSpecialAttackAnimName = "ShockwaveAttack",
                        LRShootAnimName = "LeftRightAttack")
                }
            }

             if(!canBeUsedAsBothBossAndNormal) {
                 //Slowly regenerate boss health and periodically refresh the health display
                 if (npcData.npcGameState.currentHealth >= 6000f) {
                     npcData.npcGameState.currentHealth += (2f * tpf2)
                     healingHealthUpdateTimer -= tpf2
                     if (healingHealthUpdateTimer <= 0f) {
                         val playerNPCData = mainApp.playerCharacterControl.npcData
                         // toInt truncates, so with made-up values of 6543 current health and a
                         // MAX_HEALTH of 10000 the view model receives 65.
                         mainApp.gameplayViewModel.setCurrentPlayerHealthScore((playerNPCData.npcGameState.currentHealth * 100f / playerNPCData.npcGameState.MAX_HEALTH).toInt(),
                             (npcData.npcGameState.currentHealth * 100f / npcData.npcGameState.MAX_HEALTH).toInt())
                         // The timer is reset rather than reduced by the overshoot, so any time
                         // past zero is dropped.
                         healingHealthUpdateTimer = healingHealthUpdateInterval
                     }
                 }
                 // This clamp runs even below 6000 health, which keeps any excess from
                 // regeneration from surviving past this frame.
                 if (npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH) {
                     npcData.npcGameState.currentHealth =
                         npcData.npcGameState.MAX_HEALTH
                 }
             }
        }
        // Once past 10 the delay snaps back to 10 and stays near it, so it cannot grow without
        // bound.
        if(initialNPCActionDelay > 10f)
        {
            initialNPCActionDelay = 10f
        }
        else
        {
            // A frame longer than one second, such as one after a pause, counts as only 1/60 s.
            if(tpf > 1f)
            {
                initialNPCActionDelay += 1f / 60f
            }
            else
            {
                initialNPCActionDelay += tpf
            }
        }
    }

    override fun bossShootTypeDeciderHelper(bossNpcData: BossAndGuardNPCAbstract, playerToBossDistance: Float, tpf: Float) {
        // (0..30) has 31 values, so a shot starts on roughly 1 in 31 calls, and only when no throw
        // is already pending.
        if((0..30).random() == 8 && !bossNpcData.npcThrowHasBeenCalled) {
            // Within 35 units it is an even choice between shockwave and throw. Beyond that, boss
            // mode picks evenly between throw and VFX, while dual mode always picks VFX.
            var shootType = if(playerToBossDistance <= 35f) { if(Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NPCTHROW} else { if(java.util.Random().nextBoolean() && !canBeUsedAsBothBossAndNormal)
                ShootType.NPCTHROW
            else
                ShootType.VFXShoot}

            bossNpcData.npcGameState.shootType = shootType
            bossNpcData.npcGameState.isShootingInProgress = true
        }
    }

    override fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract, tpf: Float) {
        if(this.canBeUsedAsBothBossAndNormal) {
            // Without a player node the distance is infinity, which always falls into the far
            // branch above.
            var playerToNPCDistance = appMainRefIfNeeded?.playerCharacterControl?.npcData?.holderNode?.worldTranslation?.distance(npcData.holderNode.worldTranslation) ?: Float.POSITIVE_INFINITY
            // The cast throws ClassCastException if the NPC data is not a BossAndGuardNPCAbstract.
            bossShootTypeDeciderHelper(npcData as BossAndGuardNPCAbstract, playerToNPCDistance, tpf)
        } else {
            if((0..30).random() == 8 && !npcData.npcThrowHasBeenCalled) {
                // The pending-throw check reads the parameter, but the shot is written to this
                // control's own npcData.
                this.npcData.npcGameState.shootType = ShootType.NPCTHROW
                this.npcData.npcGameState.isShootingInProgress = true
            }
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }
}
