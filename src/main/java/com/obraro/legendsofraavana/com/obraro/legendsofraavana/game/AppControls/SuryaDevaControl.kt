/*
 * Drives a SuryaDeva NPC each frame. After a start-up delay, and while the NPC is alive, it plays
 * a hit reaction, holds a stand pose while mounted, or runs the shared run/attack helper, and then
 * regenerates health. The shoot decider randomly starts either a shockwave special or a throw, but
 * only when both throw progress slots are clear. Initialization registers a chakra multi-throw
 * control and aligns every throwable in the map. initialNPCActionDelay advances at the end of each
 * update and is capped at 10, so behaviour begins only once it reaches 4.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.SuryaDeva
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class SuryaDevaControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    mainApp: LegendsOfRaavana,
    bulletAppState : BulletAppState,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(_pathFindingMapsContainer,_polygonCheckContainer,
    mainApp.renderManager, bulletAppState, currWeaponType,currWeaponNode,currWeaponBone,materialMap) {

    companion object {
        /**
         * Passed as the final MultiThrowControl argument in initializeNpcControl; the shoot
         * decider separately resets throw progress slots 0 and 1.
         */
        const val surya_Multi_Throw_Control_Size = 2
    }

    val mainApp:LegendsOfRaavana = mainApp

    override val npcData: SuryaDeva = SuryaDeva(mainApp.assetManager,mainApp.rootNode)

    /**
     * A tilt of 0.1π (18°) about X combined with −π/6 (−30°) about Z; initializeNpcControl copies
     * it onto every throwable control in the multi-throw map.
     */
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(FastMath.PI * 0.10f,
        Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(-1 * FastMath.PI/6f,Vector3f.UNIT_Z))

    /**
     * The mirror of initialThrowAlignment, with +π/6 (+30°) about Z instead of −30°.
     */
    val initialThrowAlignment2: Quaternion = Quaternion().fromAngleAxis(FastMath.PI * 0.10f,
        Vector3f.UNIT_X).mult(Quaternion().fromAngleAxis(1 * FastMath.PI/6f,Vector3f.UNIT_Z))


    override fun controlUpdate(tpf: Float) {
        // Dead NPCs and the first 4 accumulated seconds skip all behaviour, but the delay counter
        // below still advances.
        if (initialNPCActionDelay >= 4f && !npcData.npcGameState.isDead) {
            // Clamps frame time to 0.1 s so a long frame cannot jump animation or regeneration;
            // for example, a tpf of 0.5 becomes 0.1.
            val timeUpdate = if(tpf > 0.10f){
                0.10f
            } else {
                tpf
            }

            when {
                // Branch order matters: a pending hit reaction takes priority over the mounted and
                // normal behaviour.
                npcData.npcGameState.isHitByPlayerOrNPC -> {
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(appMainRef = appMainRefIfNeeded,
                        hitByNPCData = null,onHitAnimString = npcData.npcGameState.hitAnimToBePlayed, timeUpdate)
                }
                npcData.npcGameState.isMounted -> {
                    // Switches to "Stand" only when another action is current, so the stand action
                    // is not restarted every frame.
                    if(npcData.animControl.currentAction != npcData.animControl.action("Stand")) {
                        npcData.animControl.setCurrentAction("Stand")
                    }
                }
                else -> {
                    // Arguments not named here take the helper's default values.
                    npcRunControlUpdateHelper(timeUpdate,
                        throwAttackAnimName = "ThrowAttack", shockWaveSpecialAttackAnimName = "ShockwaveAttack")
                }
            }

            // Regeneration happens only when canBeUsedAsBothBossAndNormal is false.
            if(!canBeUsedAsBothBossAndNormal){
                // Heals 3 health per second, but only while health is at or above 2000; a capped
                // 0.1 s frame adds 0.3, and below 2000 no healing occurs.
                if(npcData.npcGameState.currentHealth >= 2000f){
                    npcData.npcGameState.currentHealth += timeUpdate * 3f
                }

                // Keeps regeneration from pushing health past MAX_HEALTH.
                if(npcData.npcGameState.currentHealth > npcData.npcGameState.MAX_HEALTH){
                    npcData.npcGameState.currentHealth = npcData.npcGameState.MAX_HEALTH
                }
            }
        }
        // Once the delay exceeds 10 it is pinned at 10, so it stays above the 4 s threshold for
        // good.
        if(initialNPCActionDelay > 10f){
            initialNPCActionDelay = 10f
        } else {
            // A frame longer than 1 s, such as one after a pause, counts as one 60 Hz frame (1/60
            // ≈ 0.0167 s) rather than its full length.
            if(tpf > 1){
                initialNPCActionDelay += 0.016666668f
            }else {
                initialNPCActionDelay += tpf
            }
        }
    }

    override fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract,tpf: Float) {
        // The range 0..30 is inclusive, so the trigger value 8 comes up on about 1 in 31 calls.
        val throwChance = (0..30).random()
        // The timer keeps counting until it passes 21.5, which is enough to satisfy the 20 s check
        // below without growing unbounded.
        if(this.npcData.timeSinceLastShoot <= 21.5f){
            this.npcData.timeSinceLastShoot += tpf
        }

        // After 20 s without a shot, a roll of 8 clears both throw progress flags, which also
        // unblocks the check below in the same call.
        if(throwChance == 8 && this.npcData.timeSinceLastShoot >= 20f){
            this.npcData.setSuryaThrowProgress(0,false)
            this.npcData.setSuryaThrowProgress(1,false)
        }
        // A new shot needs the same roll of 8 and both throw slots free.
        if(throwChance == 8 && !this.npcData.isSuryaFirstThrowInProgress() && !this.npcData.isSuryaSecondThrowInProgress()){
            val idxOfRandomSpecialShot = java.util.Random()
            // Even odds between the shockwave special and an NPC throw.
            this.npcData.npcGameState.shootType = if(idxOfRandomSpecialShot.nextBoolean()){
                ShootType.ShockwaveSpecialShoot
            } else {
                ShootType.NPCTHROW
            }
            // Marks shooting as started and restarts the 20 s window before the progress flags can
            // be force-cleared.
            this.npcData.npcGameState.isShootingInProgress = true
            this.npcData.timeSinceLastShoot = 0f
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    override fun initializeNpcControl() {
        super.initializeNpcControl()

        // getChild yields null if no child has this name, and the cast to Node then throws.
        val throwableRootNode = mainApp.rootNode.getChild("NpcMultiThrowableRootNode") as Node
        // Stores the chakra multi-throw under the NPC's default throwable type, replacing any
        // earlier entry for that key, with a speed factor of 160.
        npcData.multiThrowControlMap[npcData.defaultNPCThrowableWeaponType] = MultiThrowControl(mainApp = mainApp, assetName = "Models/Swarga Lok/IndraLok/LevelNpc/SuryaAstraChakra.j3o", npcData = npcData,
            assetManager = mainApp.assetManager,multiThrowableRootNode = throwableRootNode, currentThrowableType = ThrowableControl.ThrowableType.CHAKRATHROW, currentSpeedFactor = 160f,
            surya_Multi_Throw_Control_Size)

        // Visits every entry in the map, not only the chakra one, and sets each throwable's
        // alignment, back-reference and emitter override.
        val multiThrowMapIterator = npcData.multiThrowControlMap.iterator()
        while(multiThrowMapIterator.hasNext()){
            val currMultiThrow = multiThrowMapIterator.next().value
            for(idx in currMultiThrow.multiThrowControlList.indices){
                currMultiThrow.multiThrowControlList[idx].throwableControl.initialThrowAlignment = initialThrowAlignment
                // Gives each throwable control a reference back to the list element that owns it.
                currMultiThrow.multiThrowControlList[idx].throwableControl.multiThrowableComponent = currMultiThrow.multiThrowControlList[idx]
                currMultiThrow.multiThrowControlList[idx].throwableControl.useDifferentEmitter = null
            }
        }
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
}
