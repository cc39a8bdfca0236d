/*
 * Drives an army soldier NPC. It builds its HaihayasArmyNPC data from the asset manager and root
 * node and passes the pathfinding, physics, weapon and material inputs to NpcControlAbstract.
 * Per-frame updates defer entirely to the base class, and rendering does nothing. The only
 * behaviour specific to this soldier is the throw alignment, fixed once at construction from
 * npcData.throwRandom.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.HaihayasArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class HaihayasArmyControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager, rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?,
    currWeaponType: WeaponType?, currWeaponNode: Node?, currWeaponBone: String?,
    materialMap: Map<VFXType, Material>
) : NpcControlAbstract(
    _pathFindingMapsContainer, _polygonCheckContainer, renderManager, bulletAppState, currWeaponType,
    currWeaponNode, currWeaponBone, materialMap
) {

    /**
     * This must stay declared above initialThrowAlignment, whose initializer reads
     * npcData.throwRandom during construction.
     */
    override val npcData: HaihayasArmyNPC = HaihayasArmyNPC(assetManager, rootNode)

    // The sideways tilt of the throw depends on the NPC's random throw side.
    override val initialThrowAlignment: Quaternion =
        if (npcData.throwRandom) {
            // Combines an 18 degree tilt (PI times 0.1) about X with a -30 degree roll (PI over 6)
            // about Z; the other branch uses +30 degrees.
            Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X)
                .mult(Quaternion().fromAngleAxis((-FastMath.PI * 1.0f) / 6f, Vector3f.UNIT_Z))
        } else {
            Quaternion().fromAngleAxis(FastMath.PI * 0.1f, Vector3f.UNIT_X)
                .mult(Quaternion().fromAngleAxis((FastMath.PI * 1.0f) / 6f, Vector3f.UNIT_Z))
        }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        super.controlUpdate(tpf)
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {}
}
