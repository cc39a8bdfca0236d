/*
 * Controls Varuna Deva, who acts as a full boss or as a normal NPC depending on the inherited
 * canBeUsedAsBothBossAndNormal flag. On initialisation it attaches a two-throwable multi-throw
 * control under a named scene node. Each frame after the 4 s start delay it plays a hit reaction
 * or runs the normal or boss helper. In boss mode it also regenerates health and pushes health
 * percentages to the view model. The shoot deciders pick attacks at random and write the shoot
 * type and in-progress flag into the NPC's game state.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.VarunaDeva
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class VarunaDevaControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer, _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                        val mainApp: LegendsOfRaavana, bulletAppState: BulletAppState,
                        currWeaponType: WeaponType?, currWeaponNode: Node?,
                        currWeaponBone: String?, materialMap: Map<VFXType, Material>)
    : NpcControlAbstract(_pathFindingMapsContainer, _polygonCheckContainer, mainApp.renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap) {

    override val npcData: VarunaDeva = VarunaDeva(mainApp.assetManager, mainApp.rootNode)


    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }

    /**
     * The base setup runs first, then a multi-throw control is stored under the default throwable
     * type, replacing any entry already there.
     */
    override fun initializeNpcControl() {
        super.initializeNpcControl()
        // The node must exist and be a Node, or the cast below fails.
        val varunaParentNode = mainApp.rootNode.getChild("NpcMultiThrowableRootNode")
        npcData.multiThrowControlMap[npcData.defaultNPCThrowableWeaponType] =
            MultiThrowControl(mainApp, null, npcData,
                mainApp.assetManager, (varunaParentNode as Node),
                ThrowableControl.ThrowableType.DANDAARROWTHROW,
                160f, varuna_Multi_Throw_Control_Size)

        // The second throwable of each set uses the alternate emitter
        for((_, value) in npcData.multiThrowControlMap.entries){
            // Each throwable control is linked back to its component. Every index other than 1
            // gets a null emitter.
            value.multiThrowControlList.forEachIndexed { index, it ->
                it.throwableControl.multiThrowableComponent = it
                it.throwableControl.useDifferentEmitter = if(index == 1) npcData.emitter2 else null
            }
        }
    }

    override fun controlUpdate(tpf: Float) {
        if(initialNPCActionDelay >= 4f) {
            if (!npcData.npcGameState.isDead) {
                val updatedTpf = if (tpf > 0.1f) 0.1f else tpf
                // A pending hit takes priority over movement and attacks for that frame.
                if (npcData.npcGameState.isHitByPlayerOrNPC) {
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRefIfNeeded, null,
                        npcData.npcGameState.hitAnimToBePlayed, updatedTpf)
                }
                else if (canBeUsedAsBothBossAndNormal) npcRunControlUpdateHelper(updatedTpf,
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "ShockwaveAttack")
                else bossNPCRunControlUpdateHelper(updatedTpf,
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "ShockwaveAttack")

                if(!canBeUsedAsBothBossAndNormal) {
                    // Healing only happens at or above 6000 health. Below that, health is left to
                    // change elsewhere.
                    if (npcData.npcGameState.currentHealth < 6000f) {

                    } else {//increase health here
                        // Adds 2 health per second, so a 0.1 s step adds 0.2.
                        npcData.npcGameState.currentHealth += 2f * updatedTpf
                        healingHealthUpdateTimer -= updatedTpf
                        if (healingHealthUpdateTimer <= 0f) {
                            // Throttled by the countdown. Both values are sent as whole
                            // percentages, e.g. 7500 of 10000 gives 75.
                            mainApp.gameplayViewModel.setCurrentPlayerHealthScore(
                                score = (mainApp.playerCharacterControl.npcData.npcGameState.currentHealth *
                                        100 / mainApp.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt(),
                                bossHealthScore = (npcData.npcGameState.currentHealth * 100 /
                                        npcData.npcGameState.MAX_HEALTH).toInt()
                            )
                            healingHealthUpdateTimer = healingHealthUpdateInterval
                        }
                    }
                    // Keeps the regeneration from pushing health above the maximum.
                    if(npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH) {
                        npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                    }
                }
            }
        }
        initialNPCActionDelay = if(initialNPCActionDelay > 10f) 10f else {
            if(tpf > 1f) initialNPCActionDelay + 0.01666666666f
            else initialNPCActionDelay + tpf
        }
    }


    override fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract, tpf: Float) {
        // In dual mode this reuses the boss decider. Because the flag is true here, that path only
        // ever picks NPCTHROW.
        if (canBeUsedAsBothBossAndNormal) {
            bossShootTypeDeciderHelper(
                npcData as BossAndGuardNPCAbstract,
                appMainRefIfNeeded?.playerCharacterControl?.npcData?.holderNode
                    ?.worldTranslation?.distance(npcData.holderNode.worldTranslation)
                    ?: Float.POSITIVE_INFINITY,
                tpf
            )
        }
        else
        {
            // (0..30) holds 31 values, so each call starts a throw with about 1 in 31 odds.
            if((0..30).random() == 8 && !npcData.npcThrowHasBeenCalled) {
                this.npcData.npcGameState.shootType = ShootType.NPCTHROW
                this.npcData.npcGameState.isShootingInProgress = true
            }
        }
    }

    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {
        // One roll serves both checks below, so clearing the slots and starting an attack can
        // happen in the same call.
        val randomChanceOfDoingAttack = (0..30).random()
        // The timer stops growing once past 21.5 s, which keeps it bounded.
        if(npcData.timeSinceLastShoot <= 21.5f) npcData.timeSinceLastShoot += tpf
        // After 20 s without shooting, a hit clears both throw slots. This lets the next check
        // start a fresh attack.
        if(randomChanceOfDoingAttack == 8 && npcData.timeSinceLastShoot >= 20f) {
            npcData.setBossThrowProgress(throwIndex = 0, inProgress = false, size = varuna_Multi_Throw_Control_Size)
            npcData.setBossThrowProgress(throwIndex = 1, inProgress = false, size = varuna_Multi_Throw_Control_Size)
        }
        if (randomChanceOfDoingAttack == 8 && !npcData.isBossFirstThrowInProgress()
            && !npcData.isBossSecondThrowInProgress())
        {
            // In pure boss mode within 35 units, a shockwave and a throw are equally likely.
            // Otherwise only a throw is picked.
            val shootType: ShootType = if (playerToBossDistance <= 35f && !canBeUsedAsBothBossAndNormal) {
                if (Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NPCTHROW
            } else ShootType.NPCTHROW
            bossNpcData.npcGameState.shootType = shootType
            bossNpcData.npcGameState.isShootingInProgress = true
            bossNpcData.timeSinceLastShoot = 0f
        }
    }

    override fun clone(): Any {
        return super.clone()
    }


    companion object{
        /**
         * The number of throwables in the multi-throw control, and the size passed to
         * setBossThrowProgress.
         */
        const val varuna_Multi_Throw_Control_Size = 2
    }
}
