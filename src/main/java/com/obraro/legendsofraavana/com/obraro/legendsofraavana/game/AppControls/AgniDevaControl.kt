/*
 * Drives the Agni Deva character each frame, either as an ordinary NPC or as a boss, chosen by the
 * canBeUsedAsBothBossAndNormal flag. controlUpdate waits for a start-up delay, then routes to hit
 * handling or to the normal or boss run helper. In boss mode it also regenerates health slowly and
 * reports health percentages to the gameplay view model. initializeNpcControl installs a
 * MultiThrowControl of agni_multi_throw_size projectiles for the default throwable weapon type.
 * The shoot deciders roll a random number on each call and start a new attack only when no Agni
 * throw is still in progress.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.AgniDeva
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class AgniDevaControl
constructor(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    val mainApp: LegendsOfRaavana, bulletAppState: BulletAppState,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
): NpcControlAbstract(_pathFindingMapsContainer, _polygonCheckContainer,
    mainApp.renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap){
    // Created from mainApp's asset manager and root node during construction; the rest of the
    // class reads its game state, throw flags and timers.
    override val npcData: AgniDeva = AgniDeva(mainApp.assetManager,mainApp.rootNode)
    companion object{
        // Number of throwables given to the MultiThrowControl in initializeNpcControl; index 1 of
        // them uses emitter2.
        const val agni_multi_throw_size = 3
    }
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {

    }
    override fun controlUpdate(tpf: Float) {
        // Nothing acts until initialNPCActionDelay reaches 4 seconds of accumulated frame time;
        // the counter still advances at the end of this method even while the NPC is dead.
        if(initialNPCActionDelay>=4.0f){
            if(!npcData.npcGameState.isDead) {
                // Frame time is capped at 0.1, so a stall of tpf 0.5 moves and heals the NPC as if
                // only 0.1 s passed.
                val npcTpf = if(tpf>0.1f) 0.1f else tpf
                // A pending hit takes precedence over running and attacking for this frame.
                if(npcData.npcGameState.isHitByPlayerOrNPC){
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRefIfNeeded, null, npcData.npcGameState.hitAnimToBePlayed, npcTpf)
                }else{
                    if(canBeUsedAsBothBossAndNormal){
                        npcRunControlUpdateHelper(npcTpf,
                            throwAttackAnimName = "AgniGunAttack",
                            shockWaveSpecialAttackAnimName = "LeftRightAttack")
                    }else {
                        bossNPCRunControlUpdateHelper(
                            npcTpf,
                            throwAttackAnimName = "AgniGunAttack",
                            shockWaveSpecialAttackAnimName = "LeftRightAttack"
                        )
                    }
                }
                // Healing runs only in boss mode, and also in frames where the NPC is being hit.
                if(!canBeUsedAsBothBossAndNormal){
                    //regenerates health while above the threshold
                    if(npcData.npcGameState.currentHealth>=6000f){
                        // At 2 health per second a 0.1 s frame adds 0.2; health at exactly 6000
                        // still heals.
                        npcData.npcGameState.currentHealth += 2f * npcTpf
                        healingHealthUpdateTimer-=npcTpf
                        // Percentages reach the view model only when the timer runs out, after
                        // which it restarts at healingHealthUpdateInterval; for example 7500 of
                        // 10000 health gives 75.
                        if(healingHealthUpdateTimer<=0){
                            val playerHealthPercent = (mainApp.playerCharacterControl.npcData.npcGameState.currentHealth*100/
                                    mainApp.playerCharacterControl.npcData.npcGameState.MAX_HEALTH).toInt()

                            val npcHealthPercent = (npcData.npcGameState.currentHealth *100/ npcData.npcGameState.MAX_HEALTH).toInt()
                            mainApp.gameplayViewModel.setCurrentPlayerHealthScore(playerHealthPercent, npcHealthPercent)
                            healingHealthUpdateTimer = healingHealthUpdateInterval
                        }
                    }
                    // Regeneration can overshoot by one frame's worth, so health is clamped back
                    // to MAX_HEALTH here.
                    if(npcData.npcGameState.currentHealth>npcData.npcGameState.MAX_HEALTH){
                        npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                    }
                }
            }
        }
        // The delay is capped at 10 so it stays bounded; a frame longer than 1 s adds one sixtieth
        // of a second instead of its real length, so a single pause cannot skip the 4 s wait.
        if(initialNPCActionDelay>10f) initialNPCActionDelay = 10f
        else{if(tpf>1f) initialNPCActionDelay+=0.016666668f else initialNPCActionDelay+=tpf }
    }

    override fun initializeNpcControl(){
        super.initializeNpcControl()
        // The cast fails if the root has no child with this name, so that node must be attached
        // before this runs.
        val npcMultiThrowableRootNode = mainApp.rootNode.getChild("NpcMultiThrowableRootNode") as Node

        // Replaces any existing entry for the default throwable type with an arrow multi-throw of
        // agni_multi_throw_size projectiles.
        this.npcData.multiThrowControlMap[this.npcData.defaultNPCThrowableWeaponType] =
            MultiThrowControl(mainApp, null, this.npcData, mainApp.assetManager,npcMultiThrowableRootNode, ThrowableControl.ThrowableType.DANDAARROWTHROW, 160f,agni_multi_throw_size)

        // Every map entry, not only the one just added, gets its throwables linked back to their
        // MultiThrowThrowable wrapper; only index 1 gets emitter2, the others are set to null.
        for(multiThrowAbstractControl in this.npcData.multiThrowControlMap){

            for(throwableAControl in multiThrowAbstractControl.value.multiThrowControlList.withIndex()){
                (throwableAControl.value as MultiThrowControl.MultiThrowThrowable).throwableControl.multiThrowableComponent =
                    throwableAControl.value as MultiThrowControl.MultiThrowThrowable
                (throwableAControl.value as MultiThrowControl.MultiThrowThrowable).throwableControl.useDifferentEmitter = if(throwableAControl.index==1) this.npcData.emitter2 else null

            }
        }
    }

    override fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract,tpf:Float ){
        if(canBeUsedAsBothBossAndNormal){
            // Any null in the chain to the player's position yields infinity. This branch runs
            // only with canBeUsedAsBothBossAndNormal set, so the boss decider never picks the
            // shockwave here and always falls back to NPCTHROW.
            val playerToBossDistance = appMainRefIfNeeded?.playerCharacterControl?.npcData?.holderNode?.worldTranslation?.distance(npcData.holderNode.worldTranslation)
                ?: Float.POSITIVE_INFINITY

            bossShootTypeDeciderHelper(npcData as BossAndGuardNPCAbstract,playerToBossDistance,tpf)
        }else{
            // (0..30) has 31 values, so a throw starts on about one call in 31, and only when all
            // three Agni throw flags are clear.
            val random = (0..30).random()
            if(random==8 && !this.npcData.isAgniFirstThrowInProgress() &&
                !this.npcData.isAgniSecondThrowInProgress() && !this.npcData.isAgniThirdThrowInProgress()
            ) {
                this.npcData.npcGameState.shootType = ShootType.NPCTHROW
                this.npcData.npcGameState.isShootingInProgress = true
            }
        }
    }

    override fun bossShootTypeDeciderHelper(bossNpcData: BossAndGuardNPCAbstract, playerToBossDistance: Float,tpf:Float ) {
        val random = (0..30).random()
        // The timer stops growing once it passes 21.5, which keeps it above the 20 s threshold
        // used for clearing stale throws.
        if(npcData.timeSinceLastShoot<=21.5f)npcData.timeSinceLastShoot+=tpf
        //clears throws that have been in progress for too long
        if(random==8 && npcData.timeSinceLastShoot >= 20f){
            npcData.setAgniThrowProgress(0, false)
            npcData.setAgniThrowProgress(1, false)
            npcData.setAgniThrowProgress(2, false)
        }
        // The same roll that cleared stale flags is reused here, so a new attack can begin in the
        // same call.
        if(random==8){
            if(!npcData.isAgniFirstThrowInProgress() && !npcData.isAgniSecondThrowInProgress() && !npcData.isAgniThirdThrowInProgress()) {
                //this means the previous throw was completed
                bossNpcData.npcGameState.shootType =
                    if (playerToBossDistance <= 35f && !canBeUsedAsBothBossAndNormal) {
                        // Within 35 units in boss mode, shockwave and throw are equally likely.
                        if (Random.nextBoolean()) ShootType.ShockwaveSpecialShoot else ShootType.NPCTHROW
                    } else {
                        ShootType.NPCTHROW
                    }
                bossNpcData.npcGameState.isShootingInProgress = true
                // Restarting the timer means stale flags can next be cleared only after another 20
                // s.
                npcData.timeSinceLastShoot = 0f
            }
        }
    }
}
