/*
 * Drives the Indra boss each frame, but only after a 4-second startup delay has elapsed and only
 * while the boss is alive. Each frame takes one of three paths: react to a hit, aim and fire at
 * the player while mounted, or hand over to the shared boss run helper. After that, the
 * startup-delay counter advances whether or not the boss is alive. While mounted and idle,
 * bossShootTypeDeciderHelper may randomly set isShootingInProgress, and on later frames
 * controlUpdate fires through npcData.shoot. initializeNpcControl needs a scene child named
 * "NpcMultiThrowableRootNode" to exist, because it casts that child to Node.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.BossAndGuardNPCAbstract
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.IndraDeva
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import kotlin.random.Random

class IndraDevaControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    private val mainApp: LegendsOfRaavana,
    bulletAppState: BulletAppState,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    mainApp.renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode,
    currWeaponBone,
    materialMap
) {

    /**
     * Indra's NPC state and model, built once at construction from the application's asset manager
     * and root node.
     */
    override val npcData = IndraDeva(mainApp.assetManager, mainApp.rootNode)

    companion object {
        // Number of throwables in the MultiThrowControl built in initializeNpcControl; the one at
        // index 1 is given emitter2.
        const val indra_Multi_Throw_Control_Size = 2
    }

    override fun clone(): Any {
        return super.clone()

    }


    override fun controlUpdate(tpf: Float) {
        if (initialNPCActionDelay >= 4 && !npcData.npcGameState.isDead) {
            // Caps the frame time at 0.1 s, so a 0.5 s stall advances hit handling, running and
            // regeneration as if 0.1 s had passed.
            val adjustedTpf = if (tpf > .1f) .1f else tpf
            if (npcData.npcGameState.isHitByPlayerOrNPC) {
                // A pending hit outranks both mounted shooting and running for this frame.
                npcData.updateOnBeingHitByVFXOrThrowOrShock(
                    appMainRefIfNeeded,
                    null,
                    onHitAnimString = npcData.npcGameState.hitAnimToBePlayed,
                    tpf = adjustedTpf
                )
            } else if (npcData.npcGameState.isMounted) {
                if (!npcData.npcGameState.isShootingInProgress) {
                    // The fixed distance of 100 is above the 35 shockwave threshold, although the
                    // mounted state already forces NPCTHROW.
                    bossShootTypeDeciderHelper(npcData, 100f, tpf)
                } else {
                    val pLoc = playerLocationClone
                    if (pLoc != null) {
                        // Falls back to the holder node's own position when it has no child at
                        // index 0.
                        val loc = try {
                            npcData.holderNode.getChild(0).worldTranslation
                        } catch (ex: Exception) {
                            npcData.holderNode.localTranslation
                        }
                        // Unit vector from the boss to the player; for example, a player at
                        // (10,0,0) and a boss at the origin give (1,0,0).
                        val nmlV = pLoc.subtract(loc).normalize()
                        val appMainRef = appMainRefIfNeeded
                        // Fires only while the player is alive and no level transition is running.
                        if (appMainRef != null && !appMainRef.playerCharacterControl.npcData.npcGameState.isDead && !appMainRef.levelTransitionInProgress) {
                            npcData.shoot(
                                appMain = appMainRef,
                                weaponType = npcData.defaultNPCWeaponType,
                                animComposer = npcData.animControl,
                                direction = nmlV,
                                tpf = tpf,
                                npcShootType = npcData.npcGameState.shootType,
                                throwAttackAnimName = "ThrowAttack",
                                shockWaveSpecialAttackAnimName = "ShockwaveAttack",
                                initialThrowAlignment = initialThrowAlignment
                            )
                        }
                    }
                }
            } else {
                // Neither hit nor mounted: the shared boss helper handles movement and attacks,
                // using Indra's throw and shockwave animation names.
                bossNPCRunControlUpdateHelper(
                    tpf = adjustedTpf,
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = "ShockwaveAttack"
                )
            }

            /** Regenerates health while it is at least 2000 and keeps it within the maximum. */
            if (!canBeUsedAsBothBossAndNormal) {
                // At 3 health per second, a 60 fps frame (tpf about 0.0167) adds about 0.05; below
                // 2000 no regeneration happens.
                if (npcData.npcGameState.currentHealth >= 2000.0f) {
                    npcData.npcGameState.currentHealth += adjustedTpf * 3.0f
                    // Throttles the UI health update to once per healingHealthUpdateInterval
                    // instead of once per frame.
                    healingHealthUpdateTimer -= adjustedTpf
                    if (healingHealthUpdateTimer <= 0) {
                        val playerChar = mainApp.playerCharacterControl.npcData
                        // Percentages are truncated to Int; for example, 2550.7 of 5000 shows as
                        // 51.
                        mainApp.gameplayViewModel.setCurrentPlayerHealthScore(
                            (playerChar.npcGameState.currentHealth * 100 / playerChar.npcGameState.MAX_HEALTH).toInt(),
                            (npcData.npcGameState.currentHealth * 100 / npcData.npcGameState.MAX_HEALTH).toInt()
                        )
                        healingHealthUpdateTimer = healingHealthUpdateInterval
                    }
                }
                // Runs every frame on this path, even without regeneration, so health never stays
                // above MAX_HEALTH.
                if (npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH) {
                    npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                }
            }
        }
        // Runs even when the boss is dead. The counter is pulled back to 10 once it exceeds 10,
        // and a frame longer than 1 s adds only 1/60, so a 2 s stall cannot jump past the 4-second
        // gate.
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
        // 31 equally likely values (0..30), so the value 8 has a 1/31 chance on each call.
        val npcMoveRandomizer = (0..30).random()
        // Stops accumulating just past 21.5, which keeps the timer bounded while no shot starts.
        if (npcData.timeSinceLastShoot <= 21.5f) {
            npcData.timeSinceLastShoot += tpf
        }
        // After 20 s without a shot, a 1/31 chance clears both throw-progress flags. Because the
        // same random value is tested below, a new throw can start in the same call.
        if (npcMoveRandomizer == 8 && npcData.timeSinceLastShoot >= 20f) {
            npcData.setIndraThrowProgress(0, false)
            npcData.setIndraThrowProgress(1, false)
        }
        if (npcMoveRandomizer == 8 && !npcData.isIndraFirstThrowInProgress()
            && !npcData.isIndraSecondThrowInProgress()
        ) {
            // Mounted always throws; on foot within 35 units it is a coin flip between shockwave
            // and throw; farther away it throws.
            val shootType = if (npcData.npcGameState.isMounted) {
                ShootType.NPCTHROW
            } else if (playerToBossDistance <= 35f) {
                if (Random.nextBoolean()) {
                    ShootType.ShockwaveSpecialShoot
                } else {
                    ShootType.NPCTHROW
                }
            } else {
                ShootType.NPCTHROW
            }
            bossNpcData.npcGameState.shootType = shootType
            // From the next frame, controlUpdate's mounted branch calls shoot instead of this
            // decider.
            bossNpcData.npcGameState.isShootingInProgress = true
            bossNpcData.timeSinceLastShoot = 0f
        }
    }

    override fun initializeNpcControl() {
        super.initializeNpcControl()
        // The cast throws if the named child is missing or is not a Node.
        val multiThrowableRootNode =
            mainApp.rootNode.getChild("NpcMultiThrowableRootNode") as Node
        npcData.multiThrowControlMap.apply {
            // Overwrites any existing entry for the default throwable weapon type.
            this[npcData.defaultNPCThrowableWeaponType] =
                MultiThrowControl(
                    mainApp = mainApp,
                    assetName = null,
                    npcData = npcData,
                    assetManager = mainApp.assetManager,
                    multiThrowableRootNode = multiThrowableRootNode,
                    currentThrowableType = ThrowableControl.ThrowableType.DANDAARROWTHROW,
                    currentSpeedFactor = 160f,
                    multiThrowSize = indra_Multi_Throw_Control_Size
                )
            // Visits every entry in the map, not only the one just added. It links each throwable
            // to its component and gives the second one emitter2 while the rest get null.
            this.forEach { mainEntry ->
                mainEntry.value.multiThrowControlList.forEachIndexed { i, multiThrowThrowable ->
                    multiThrowThrowable.throwableControl.multiThrowableComponent = multiThrowThrowable
                    multiThrowThrowable.throwableControl.useDifferentEmitter = if (i == 1) {
                        npcData.emitter2
                    } else {
                        null
                    }
                }
            }
        }
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }


}
