/*
 * Drives a SwargaEntryNPC each frame. After a 4 s start delay, and while the NPC is alive, it
 * plays a hit reaction or runs the shared run/attack helper, using "ThrowAttack" for every shoot
 * and throw animation. When the NPC is flagged as a BOSS, it regenerates health and, on a 0.5 s
 * timer, sends the player's and its own health percentages to the gameplay view model. The start
 * delay accumulates after the behaviour block and is capped at 10.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.SwargaEntryNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class SwargaEntryArmyControl(val app: LegendsOfRaavana, _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                             _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer, assetManager: AssetManager, rootNode: Node,
                             bulletAppState: BulletAppState, renderManager: RenderManager?,
                             currWeaponType: WeaponType?,
                             currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>
) : NpcControlAbstract(_pathFindingMapsContainer,_polygonCheckContainer,renderManager, bulletAppState, currWeaponType,currWeaponNode,
    currWeaponBone,materialMap) {

    override val npcData: SwargaEntryNPC = SwargaEntryNPC(app,assetManager,rootNode)

    /**
     * A 90° (π/2) rotation about the Y axis.
     */
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(FastMath.HALF_PI,
        Vector3f.UNIT_Y)

    /**
     * Counts down by clamped frame time while the boss regenerates; when it reaches zero, a health
     * report is sent and the timer resets to the interval.
     */
    override var healingHealthUpdateTimer: Float = 0.5f

    override val healingHealthUpdateInterval: Float = 0.5f

    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {
            // Caps frame time at 0.1 s; for example, a tpf of 0.3 is treated as 0.1.
            val timeUpdate = if(tpf > 0.10f){
                0.10f
            } else {
                tpf
            }
            when {
                npcData.npcGameState.isHitByPlayerOrNPC -> {
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRef = appMainRefIfNeeded,
                        hitByNPCData = null,onHitAnimString = npcData.npcGameState.hitAnimToBePlayed, tpf = timeUpdate)
                }
                else -> {
                    // The NPC's throw time factor is passed as the throw call time factor.
                    val shockBaseTimeInSec : Float = npcData.throwTimeFactor
                    // Only the special attack uses "ShockwaveAttack"; the VFX, left/right shoot
                    // and throw animations all share "ThrowAttack".
                    npcRunControlUpdateHelper(timeUpdate,
                        shootVFXAnimName = "ThrowAttack", LRShootAnimName = "ThrowAttack",
                        throwAttackAnimName = "ThrowAttack", shockWaveSpecialAttackAnimName = "ShockwaveAttack",
                        throwCallTimeFactor = shockBaseTimeInSec)
                }
            }

            // Regeneration and health reporting apply only to the BOSS type.
            if(npcData.npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS){
                // Heals 10 health per second only while health is at or above 200, and the report
                // timer runs only in this branch, so reports stop below 200.
                if(npcData.npcGameState.currentHealth >= 200f){
                    npcData.npcGameState.currentHealth += timeUpdate * 10f
                    healingHealthUpdateTimer -= timeUpdate
                    if(healingHealthUpdateTimer <= 0f){
                        val playerData = app.playerCharacterControl.npcData
                        val playerHealth : Float = playerData.npcGameState.currentHealth
                        // Both values are percentages truncated to Int; for example, player health
                        // 455 of 1000 gives 45, and boss health 1999 of 2000 gives 99.
                        app.gameplayViewModel.setCurrentPlayerHealthScore((playerHealth * 100f/playerData.npcGameState.MAX_HEALTH).toInt(),
                            (npcData.npcGameState.currentHealth * 100f/npcData.npcGameState.MAX_HEALTH).toInt())
                        healingHealthUpdateTimer = healingHealthUpdateInterval
                    }
                }

                // Keeps regeneration from pushing health past MAX_HEALTH.
                if(npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH){
                    npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                }
            }
        }
        // Pinned at 10 once exceeded, so the NPC stays active after the 4 s threshold.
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
