/*
 * Runs the Yama Deva boss each frame. Once an action delay reaches 4 and the boss is alive, it
 * either plays the hit reaction or hands control to the shared boss run helper. In the same frame
 * it regenerates health while health is at or above 6000 and pushes both health percentages to the
 * gameplay view model. Initialization registers a two-slot multi-throw control for the default
 * throwable weapon and links each throwable back to its slot. The shoot decider, called through
 * the boss helper, picks a shockwave or a throw when a random roll hits and both throw slots are
 * free.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YamaDevaNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class YamaDevaControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    val mainApp: LegendsOfRaavana,
    bulletAppState: BulletAppState,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?, currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    mainApp.renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode, currWeaponBone, materialMap
) {

    /**
     * Boss data is built at construction from the app's asset manager and root node, so it exists
     * before initializeNpcControl runs.
     */
    override val npcData: YamaDevaNPC = YamaDevaNPC(mainApp.assetManager, mainApp.rootNode)

    companion object {
        // Number of throwables per multi-throw control; the wiring loop gives a different emitter
        // only to index 1, so with size 2 each throwable ends up distinct.
        const val yama_Multi_Throw_Control_Size = 2
    }

    override fun initializeNpcControl() {
        super.initializeNpcControl()
        val mainApp = mainApp

        // The cast throws if the root node has no child with this name or the child is not a Node,
        // so the scene must be set up before initialization.
        val multiThrowableNode = mainApp.rootNode.getChild("NpcMultiThrowableRootNode") as Node
        // put replaces any earlier control for the same weapon type, so calling initialization
        // again swaps in a fresh control.
        npcData.multiThrowControlMap.put(
            npcData.defaultNPCThrowableWeaponType,
            MultiThrowControl(
                mainApp,
                null,
                npcData,
                mainApp.assetManager,
                multiThrowableNode,
                ThrowableControl.ThrowableType.DANDAARROWTHROW,
                160f,
                yama_Multi_Throw_Control_Size
            )
        )
        // Iterates every entry in the map, not only the one just added.
        for (i in npcData.multiThrowControlMap) {
            for ((ind, j) in i.value.multiThrowControlList.withIndex()) {
                //SET MULTI-THROWABLE COMPONENT
                (j as MultiThrowControl.MultiThrowThrowable).throwableControl.multiThrowableComponent = j
                //SET USE DIFFERENT EMITTER VALUE only to SECOND MULTI-THROWABLE COMPONENT
                (j as MultiThrowControl.MultiThrowThrowable).throwableControl.useDifferentEmitter = if(ind == 1) npcData.emitter2 else null
            }
        }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        // Until the delay reaches 4, and at any time after death, nothing is updated, though the
        // delay still advances below.
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {

            // Clamps the logic step so a 0.5 s frame moves hit, run and healing logic by only 0.1
            // s.
            val tpf2 = if (tpf > 0.1f) {
                0.1f
            } else {
                tpf
            }

            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRef = appMainRefIfNeeded,
                    hitByNPCData = null,
                    onHitAnimString = npcData.npcGameState.hitAnimToBePlayed,
                    tpf = tpf2
                )
            } else {
                bossNPCRunControlUpdateHelper(
                    tpf = tpf2,
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "ShockwaveAttack"
                )
            }
            // Healing adds 2 health per clamped second, 0.2 at a 0.1 step, and only while health
            // is at least 6000.
            if (npcData.npcGameState.currentHealth >= 6000f) {
                npcData.npcGameState.currentHealth = npcData.npcGameState.currentHealth + (tpf2*2f)
                // The timer counts down by the clamped step and is reset to the interval after
                // each refresh, spacing the UI updates out.
                healingHealthUpdateTimer -= tpf2
                // Refresh the on-screen health scores once per healing update interval
                if(healingHealthUpdateTimer <= 0f) {
                    val playerData = mainApp.playerCharacterControl.npcData
                    // Percentages are truncated to integers, so 6543 of 10000 shows as 65.
                    mainApp.gameplayViewModel.setCurrentPlayerHealthScore(
                        score = ((playerData.npcGameState.currentHealth * 100)/playerData.npcGameState.MAX_HEALTH).toInt(),
                        bossHealthScore = ((npcData.npcGameState.currentHealth * 100)/npcData.npcGameState.MAX_HEALTH).toInt()
                    )
                    healingHealthUpdateTimer = healingHealthUpdateInterval
                }
            }
            // Keeps healing from pushing health above the maximum.
            if(npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH){
                npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
            }

        }
        // The delay is capped at 10 once it exceeds 10. A frame over 1 s adds only 1/60, so a long
        // stall cannot skip the 4 s wait in one step.
        initialNPCActionDelay = if (initialNPCActionDelay > 10f) {
            10f
        } else if (tpf > 1f) {
            initialNPCActionDelay + (1f / 60f)
        } else {
            initialNPCActionDelay + tpf
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    override fun bossShootTypeDeciderHelper(
        bossNpcData: BossAndGuardNPCAbstract,
        playerToBossDistance: Float,
        tpf: Float
    ) {
        // The range 0..30 is inclusive, which gives 31 values, so the roll of 8 below happens with
        // a 1/31 chance per call.
        val isShoot = (0..30).random()

        // The timer stops growing past about 21.5, overshooting by at most one step, so it stays
        // above the 20 threshold without growing without bound.
        if (npcData.timeSinceLastShoot <= 21.5f) {
            npcData.timeSinceLastShoot += tpf
        }

        //Clear both boss throw slots after a long enough pause
        if (
            (isShoot == 8 && npcData.timeSinceLastShoot >= 20f)
        ) {
            npcData.setBossThrowProgress(0, false, 2)
            npcData.setBossThrowProgress(1, false, 2)
        }

        // A new attack starts only when both throw slots are free. The clear above frees slots
        // that are still marked busy after 20 s without a shot.
        if (
            (isShoot == 8 && !npcData.isBossFirstThrowInProgress() && !npcData.isBossSecondThrowInProgress())
        ) {
            // Within 30 units the boss picks shockwave or throw at even odds; farther away it
            // always throws.
            bossNpcData.npcGameState.shootType = if (playerToBossDistance <= 30f) {
                if (Random.nextBoolean()) {     //shockWave attack
                    ShootType.ShockwaveSpecialShoot
                } else {                        //Throw at player attack
                    ShootType.NPCTHROW
                }
            } else {
                ShootType.NPCTHROW
            }
            bossNpcData.npcGameState.isShootingInProgress = true
            // Resets the timer of the passed boss data, so the 20 s pause restarts after each
            // chosen attack.
            bossNpcData.timeSinceLastShoot = 0f
        }
    }

}
