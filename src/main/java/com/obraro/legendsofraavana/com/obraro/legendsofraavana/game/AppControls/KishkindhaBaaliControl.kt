/*
 * Per-frame control for the Kishkindha Baali boss, built around a KishkindhaBaaliNPC created at
 * construction. controlUpdate does nothing until initialNPCActionDelay reaches 4 seconds, and
 * nothing while the boss is dead. After that, each frame either plays a hit reaction or runs the
 * boss logic. The boss logic regenerates health, sends health percentages to the gameplay view
 * model on a timer, and calls bossNPCRunControlUpdateHelper. That helper is passed the throw and
 * left-right attack animation names. bossShootTypeDeciderHelper is overridden to pick the shot
 * type from the distance to the player.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KishkindhaBaaliNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class KishkindhaBaaliControl(val app: LegendsOfRaavana,
                             _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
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
     * Replaces the base class's npcData, so the base helpers act on this boss's model under
     * rootNode.
     */
    override val npcData = KishkindhaBaaliNPC(assetManager, rootNode)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Delegates to the base clone; the annotation declares the checked exception for Java
        // callers.
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {

        // The delay is capped at 10 below, so once it passes 4 this gate stays open for the rest
        // of the control's life.
        if(initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead){
            // Caps the step at 0.1 s, so a 0.5 s frame moves regeneration and AI forward by only
            // 0.1 s.
            val tempTpf = if(tpf > .1f) .1f else tpf

            // While the hit flag is set, the hit reaction takes the whole frame and regeneration
            // and AI are skipped.
            if(npcData.npcGameState.isHitByPlayerOrNPC){
                npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRefIfNeeded,
                    null,
                    npcData.npcGameState.hitAnimToBePlayed,
                    tempTpf)
            }
            else {
                // Health regenerates slowly while it stays at or above the threshold
                if(npcData.npcGameState.currentHealth >= 4500)
                {
                    // Two health points per second: at 60 fps, tempTpf is about 0.0167, adding
                    // about 0.033 per frame.
                    npcData.npcGameState.currentHealth += 2f * tempTpf
                    // healingHealthUpdateTimer counts down so the UI is only updated once per
                    // healingHealthUpdateInterval, not every frame.
                    healingHealthUpdateTimer -= tempTpf
                    if(healingHealthUpdateTimer <= 0){
                        //update PlayerHealth and BossHealth
                        val playerCharacter = app.playerCharacterControl.npcData
                        // Integer percentage, truncated by toInt: 755 of 1000 health gives 75.
                        val playerCharacterHealthScore = (playerCharacter.npcGameState.currentHealth * 100/playerCharacter.npcGameState.MAX_HEALTH).toInt()

                        // The player percentage is recomputed here because the view model setter
                        // takes both values together.
                        app.gameplayViewModel.setCurrentPlayerHealthScore(playerCharacterHealthScore, (npcData.npcGameState.currentHealth * 100/npcData.npcGameState.MAX_HEALTH).toInt())
                        healingHealthUpdateTimer = healingHealthUpdateInterval
                    }
                }
                // Runs on every non-hit frame, so regeneration can never push health past
                // MAX_HEALTH.
                if (npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH) {
                    npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                }
                bossNPCRunControlUpdateHelper(
                    tempTpf,
                    shootVFXAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "LeftRightAttack")
            }
        }

        // The delay is also advanced after death, because this block is outside the gate. A frame
        // longer than 1 s, such as after a stall, adds only 1/60 s, so one long frame cannot skip
        // the 4-second wait.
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

    /**
     * Called by the boss helper; starts a new shot only when no throw has already been called.
     */
    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {
        // Occasionally starts a shot whose type depends on the distance to the player.
        if((0..14).random() == 0 && !bossNpcData.npcThrowHasBeenCalled){
            // Within 35 units the boss picks a shockwave or a throw, 50/50; farther away it picks
            // a VFX shot or a throw, 50/50.
            bossNpcData.npcGameState.shootType = if(playerToBossDistance <= 35f)
                if(Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NPCTHROW
            else{
                if((0..1).random() == 1) ShootType.VFXShoot else ShootType.NPCTHROW
            }

            bossNpcData.npcGameState.isShootingInProgress = true
        }
    }

    /**
     * Nothing is drawn by this control.
     */
    override fun controlRender(rm: RenderManager, vp: ViewPort) {}
}
