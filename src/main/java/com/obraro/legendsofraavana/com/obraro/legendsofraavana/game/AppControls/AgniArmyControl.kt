/*
 * Binds an AgniArmyNPC to the shared NPC control logic of NpcControlAbstract, passing every
 * constructor argument except the asset manager and root node straight to it. The asset manager
 * and root node serve only to build npcData. Per-frame behavior comes entirely from
 * super.controlUpdate, and rendering does nothing.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.AgniArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class AgniArmyControl
constructor(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager, rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
): NpcControlAbstract(_pathFindingMapsContainer, _polygonCheckContainer,
    renderManager, bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap){
    // Created at construction from the asset manager and root node, overriding the abstract
    // npcData with the Agni army type.
    override val npcData: AgniArmyNPC = AgniArmyNPC(assetManager,rootNode)
    //quarter turn around the X axis
    override val initialThrowAlignment: Quaternion = Quaternion().fromAngleAxis(FastMath.PI/2, Vector3f.UNIT_X)
    // Returns whatever super.clone produces; no field of this class is copied separately.
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
    override fun controlUpdate(tpf: Float) {
        super.controlUpdate(tpf)
    }
    // Left empty, so this control draws nothing of its own in a render pass.
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {

    }
}
