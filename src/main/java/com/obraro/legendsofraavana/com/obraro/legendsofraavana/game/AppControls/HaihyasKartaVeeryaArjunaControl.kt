/*
 * Drives the Kartavirya Arjuna boss. Its update waits out a start delay, then either plays hit
 * reactions or slowly heals above a health threshold, refreshing the HUD health percentages on a
 * timer. Otherwise it hands movement and attacks to bossNPCRunControlUpdateHelper with this boss's
 * animation names. The base helper calls back into bossShootTypeDeciderHelper, which randomly
 * picks and starts throws or shockwaves. initializeNpcControl registers a chakra multi-throw
 * control and gives every throwable component this boss's throw alignment.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.HaihyasKartaVeeryaArjunaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class HaihyasKartaVeeryaArjunaControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    val mainApp: LegendsOfRaavana, bulletAppState: BulletAppState,
    currWeaponType: WeaponType?, currWeaponNode: Node?, currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer, _polygonCheckContainer, mainApp.renderManager, bulletAppState,
    currWeaponType, currWeaponNode, currWeaponBone, materialMap
) {

    override val npcData: HaihyasKartaVeeryaArjunaNPC =
        HaihyasKartaVeeryaArjunaNPC(mainApp.assetManager, mainApp.rootNode)

    /**
     * An 18 degree X tilt combined with a +30 degree Z roll. This value is copied into every
     * throwable component in initializeNpcControl.
     */
    override val initialThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X)
            .mult(Quaternion().fromAngleAxis((FastMath.PI * 1.0f) / 6f, Vector3f.UNIT_Z))
    val initialThrowAlignment2: Quaternion =
        Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X)
            .mult(Quaternion().fromAngleAxis((FastMath.PI * 1.0f) / 6f, Vector3f.UNIT_Z))


    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {

        // The boss does nothing until at least 4 seconds have built up in initialNPCActionDelay,
        // and nothing once dead.
        if (initialNPCActionDelay >= 4.0f && !npcData.npcGameState.isDead) {

            // Caps the frame time at 0.1 s, so a 0.25 s frame counts as 0.1 and one slow frame
            // cannot cause a large heal or movement jump.
            val multiplier = if (tpf > (60f / 600f)) (60f / 600f) else tpf

            if (npcData.npcGameState.isHitByPlayerOrNPC) {

                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded, null,
                    npcData.npcGameState.hitAnimToBePlayed, multiplier
                )

            } else {

                // Heals only while health is 4500 or higher, at 2 points per (capped) second;
                // below that threshold there is no regeneration.
                if (npcData.npcGameState.currentHealth >= 4500f) {
                    npcData.npcGameState.currentHealth += 2.0f * multiplier
                    healingHealthUpdateTimer -= multiplier
                    if (healingHealthUpdateTimer <= 0.0f) {

                        // Sends both health values as whole-number percentages; for example, 4600
                        // out of a MAX_HEALTH of 5000 gives (4600 * 100) / 5000 = 92.
                        mainApp.gameplayViewModel.setCurrentPlayerHealthScore(
                            ((mainApp.playerCharacterControl.npcData.npcGameState.currentHealth * 100f) /
                                    mainApp.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt(),
                            ((npcData.npcGameState.currentHealth * 100f) /
                                    npcData.npcGameState.MAX_HEALTH).toInt()
                        )
                        // Rearms the countdown, so the HUD is refreshed at most once per interval
                        // instead of every frame.
                        healingHealthUpdateTimer = healingHealthUpdateInterval
                    }

                }
                // Healing can overshoot the maximum, so health is clamped back to MAX_HEALTH here.
                if (npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH) {
                    npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                }

                // Passes this boss's animation clip names to the shared boss movement and attack
                // logic.
                bossNPCRunControlUpdateHelper(
                    multiplier,
                    0.0f, "Walk", "Run", "Stand", "ThrowAttack",
                    "LeftRightAttack", "ThrowAttack", "LeftRightAttack", 0.0f
                )
            }
        }

        //The initial action delay is capped at 10 seconds; a very long frame advances it by one 60fps frame only.
        if (initialNPCActionDelay > 10.0f) {
            initialNPCActionDelay = 10.0f
        } else {

            if (tpf > 1.0f) {
                initialNPCActionDelay += (1f / 60f)
            } else {
                initialNPCActionDelay += tpf
            }
        }
    }

    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float, tpf: Float
    ) {
        // The range is inclusive, giving 31 equally likely values, so each chosen value below has
        // about a 1 in 31 chance per call.
        val randomNumberForAction = (0..30).random()

        // The timer stops growing just past 21.5 s, which is enough to satisfy the 20 s check
        // below without growing without bound.
        if (npcData.timeSinceLastShoot <= 21.5f) {
            npcData.timeSinceLastShoot += tpf
        }

        // Once 20 s have passed since the last shot, a roll of 8 resets the progress of both throw
        // slots.
        if (randomNumberForAction == 8 && npcData.timeSinceLastShoot >= 20.0f) {
            npcData.setBossThrowProgress(0, false, 2)
            npcData.setBossThrowProgress(1, false, 2)
        }

        // A roll of 11 starts a new attack, but only when neither throw is still in progress.
        if (
            randomNumberForAction == 11 && npcData.run {
                !isBossFirstThrowInProgress() && !isBossSecondThrowInProgress()
            }) {

            // Within 35 units, a coin flip chooses between a shockwave and a throw; farther away,
            // only a throw is used.
            val shootType =
                if (playerToBossDistance <= 35f)
                    if (Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NPCTHROW
                else ShootType.NPCTHROW

            bossNpcData.npcGameState.shootType = shootType
            bossNpcData.npcGameState.isShootingInProgress = true
            // Resetting the timer restarts the 20 s wait before the throw slots can be reset
            // again.
            bossNpcData.timeSinceLastShoot = 0f
        }
    }


    override fun initializeNpcControl() {
        super.initializeNpcControl()

        // The root node must contain a child Node with this name; otherwise the cast throws during
        // initialization.
        val npcMultiThrowNode =
            mainApp.rootNode.getChild("NpcMultiThrowableRootNode") as Node

        // Replaces any entry for the default throwable type with a chakra multi-throw control
        // holding arjuna_Multi_Throw_Control_Size components.
        npcData.multiThrowControlMap[npcData.defaultNPCThrowableWeaponType] =
            MultiThrowControl(
                mainApp, "Models/Haihayas/LevelNpc/HaihayasArjunaChakra.j3o",
                npcData, mainApp.assetManager, npcMultiThrowNode,
                ThrowableControl.ThrowableType.CHAKRATHROW,
                160f, arjuna_Multi_Throw_Control_Size
            )

        // Walks the components of every registered multi-throw control, not only the one just
        // added.
        for (multiThrowComponent in npcData.multiThrowControlMap
            .entries.flatMap { it.value.multiThrowControlList.asList() }) {

            multiThrowComponent.throwableControl.initialThrowAlignment = initialThrowAlignment
            // Gives each throwable control a back-reference to the component that owns it.
            multiThrowComponent.throwableControl.multiThrowableComponent = multiThrowComponent
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {}

    companion object {
        /**
         * The number of throwable components created for the boss's chakra multi-throw control.
         */
        const val arjuna_Multi_Throw_Control_Size = 2
    }
}
