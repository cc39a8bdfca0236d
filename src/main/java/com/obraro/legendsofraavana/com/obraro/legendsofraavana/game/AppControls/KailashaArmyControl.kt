/*
 * Controls a Kailasha army NPC by supplying a KailashaArmyNPC as npcData and a fixed throw
 * alignment. All per-frame behaviour comes from NpcControlAbstract's controlUpdate, and rendering
 * does nothing.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KailashaArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KailashaArmyControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState,
    renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager,
    bulletAppState,
    currWeaponType,
    currWeaponNode,
    currWeaponBone,
    materialMap
) {

    /**
     * Built once at construction from the given asset manager and root node.
     */
    override val npcData = KailashaArmyNPC(assetManager, rootNode)

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Quarter-turn (HALF_PI radians, 90 degrees) about the X axis, exposed as the starting
     * alignment for this NPC's throws.
     */
    override val initialThrowAlignment = Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)

    override fun controlUpdate(tpf: Float) {
        // No frame-time clamp or startup delay is added here; the base class decides both.
        super.controlUpdate(tpf)
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }


}
