/*
 * Controls one Vayu army NPC by building its VayuArmyNPC data from the asset manager and root
 * node. Per-frame updates and cloning are passed straight to NpcControlAbstract, and nothing is
 * drawn per viewport.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.VayuArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class VayuArmyControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer, _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                      assetManager: AssetManager,
                      rootNode: Node,
                      bulletAppState: BulletAppState, renderManager: RenderManager?,
                      currWeaponType: WeaponType?, currWeaponNode: Node?,
                      currWeaponBone: String?, materialMap: Map<VFXType, Material>)
    : NpcControlAbstract(_pathFindingMapsContainer, _polygonCheckContainer, renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap) {

    /**
     * Created with the control, so each control owns its own VayuArmyNPC.
     */
    override val npcData: VayuArmyNPC = VayuArmyNPC(assetManager, rootNode)

    // Throwables start rotated a quarter turn about the X axis
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(1.5707964f, Vector3f.UNIT_X)

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }

    override fun controlUpdate(tpf: Float) {
        // Unlike the Varuna controls, no start-delay gate or frame-time clamp is applied here.
        // Whatever the base update does is the whole behaviour.
        super.controlUpdate(tpf)
    }

    override fun clone(): Any {
        return super.clone()
    }


}
