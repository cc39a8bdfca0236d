/*
 * Sets up a Yaksha army foot soldier on top of the shared NpcControlAbstract. It passes
 * pathfinding, polygon-check, physics, weapon and material data straight to the base constructor,
 * creates the YakshaArmyNPC model and fixes its throw alignment. Per-frame behaviour is the base
 * class update unchanged, and cloning and rendering add nothing.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YakshaArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class YakshaArmyControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                      _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                      assetManager: AssetManager,
                      rootNode: Node,
                      bulletAppState: BulletAppState,
                      renderManager: RenderManager?,
                      currWeaponType: WeaponType?,
                      currWeaponNode: Node?,
                      currWeaponBone: String?,
                      materialMap: Map<VFXType, Material>
) :
    NpcControlAbstract(
        _pathFindingMapsContainer,
        _polygonCheckContainer,
        renderManager,bulletAppState, currWeaponType, currWeaponNode, currWeaponBone, materialMap) {
    /**
     * The model is created when the control is constructed, from the given asset manager and root
     * node.
     */
    override val npcData = YakshaArmyNPC(assetManager, rootNode)
    /**
     * A single rotation about the X axis, with the angle given in radians as fromAngleAxis
     * expects.
     */
    override val initialThrowAlignment: Quaternion =
        Quaternion().fromAngleAxis(1.5707964f, Vector3f.UNIT_X)

    /**
     * Cloning relies entirely on the base class; no field here is copied or reset.
     */
    public override fun clone(): Any {
        val playerControlClone = super.clone()
        return playerControlClone
    }

    /**
     * All movement and attack logic comes from the base class, with no delay gate or hit handling
     * added here.
     */
    override fun controlUpdate(tpf: Float) {
        super.controlUpdate(tpf)
    }

    /**
     * Nothing is drawn here; rendering is left to the scene graph.
     */
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

}
