/*
 * Drives one Varuna army soldier each frame. It waits until an accumulated start delay reaches 4
 * seconds, then either plays the pending hit reaction or passes a clamped frame time and its
 * animation names to the inherited run helper. simpleNPCShootTypeDeciderHelper starts attacks at
 * random by setting the shoot type and the in-progress flag.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.VarunaArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.ShootType
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import kotlin.random.Random

class VarunaArmyControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer, _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                        assetManager: AssetManager,
                        rootNode: Node,
                        bulletAppState: BulletAppState, renderManager: RenderManager?,
                        currWeaponType: WeaponType?, currWeaponNode: Node?,
                        currWeaponBone: String?, materialMap: Map<VFXType, Material>)
    : NpcControlAbstract(_pathFindingMapsContainer, _polygonCheckContainer, renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap) {

    /**
     * Created with the control, so each control owns its own VarunaArmyNPC.
     */
    override val npcData: VarunaArmyNPC = VarunaArmyNPC(assetManager, rootNode)

    // Throwables start rotated a quarter turn about the X axis
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(1.5707964f, Vector3f.UNIT_X)

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }

    override fun controlUpdate(tpf: Float) {
        // Nothing runs until the counter reaches 4 s, and a dead NPC skips all behaviour, but the
        // counter below still advances.
        if(initialNPCActionDelay >= 4f) {
            if (!npcData.npcGameState.isDead) {
                // Caps the step at 0.1 s, so a 0.5 s hitch moves and animates the NPC as if only
                // 0.1 s passed.
                val updatedTPF = if (tpf > 0.1f) 0.1f else tpf
                if (npcData.npcGameState.isHitByPlayerOrNPC) {
                    npcData.updateOnBeingHitByVFXOrThrowOrShock(
                        appMainRefIfNeeded, null,
                        npcData.npcGameState.hitAnimToBePlayed, updatedTPF)
                } else npcRunControlUpdateHelper(updatedTPF, speedFactor = crocRunSpeedFactor,
                    runAnimName = "Run",
                    shootVFXAnimName = VarunaArmyNPC.varunaVFXAttackAnimName,
                    LRShootAnimName = "ThrowAttack",
                    throwAttackAnimName = "ThrowAttack",
                    shockWaveSpecialAttackAnimName = VarunaArmyNPC.varunaVFXAttackAnimName, throwCallTimeFactor = 0.36f)
            }
        }
        // Past 10 the counter is pinned back to 10, so it hovers near 10 instead of growing. A
        // frame over 1 s counts as about 1/60 s, so a stall cannot jump straight past the 4 s
        // gate.
        initialNPCActionDelay = if(initialNPCActionDelay > 10f) 10f else {
            if(tpf > 1f) initialNPCActionDelay + 0.01666666666f
            else initialNPCActionDelay + tpf
        }
    }

    override fun simpleNPCShootTypeDeciderHelper(npcData: NPCAbstract, tpf: Float) {
        // (0..25) holds 26 values, so each call starts an attack with about 1 in 26 odds, and
        // never after an NPC throw has been called. A throw and a VFX shot are equally likely.
        if ((0..25).random() == 9 && !npcData.npcThrowHasBeenCalled) {
            npcData.npcGameState.shootType =
                if(Random.nextBoolean()) ShootType.NPCTHROW else ShootType.VFXShoot
            npcData.npcGameState.isShootingInProgress = true
        }
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * The run factor of 5 is the speedFactor given to the run helper.
     */
    companion object {
        val crocWalkSpeedFactor: Float = 3f
        val crocRunSpeedFactor: Float = 5f
    }


}
