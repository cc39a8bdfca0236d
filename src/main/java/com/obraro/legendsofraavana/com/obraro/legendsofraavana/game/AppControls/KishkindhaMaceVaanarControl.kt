/*
 * Control for a mace-wielding Kishkindha vaanar. Its per-frame behaviour comes entirely from the
 * base NpcControlAbstract.controlUpdate. It supplies its own KishkindhaMaceVaanarNPC data and a
 * starting rotation for throws.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KishkindhaMaceVaanarNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KishkindhaMaceVaanarControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                                  _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
                                  assetManager: AssetManager,
                                  rootNode: Node, bulletAppState: BulletAppState, renderManager: RenderManager?,
                                  currWeaponType: WeaponType?,
                                  currWeaponNode: Node?, currWeaponBone: String?, // This is a reference to currently selected weaponNode to be passed to NPC
                                  materialMap: Map<VFXType, Material>) : NpcControlAbstract(
    _pathFindingMapsContainer,
    _polygonCheckContainer,
    renderManager, bulletAppState, currWeaponType,
    currWeaponNode, currWeaponBone, materialMap) {

    /**
     * Overrides the base npcData so the inherited update acts on this NPC's model under rootNode.
     */
    override val npcData = KishkindhaMaceVaanarNPC(assetManager, rootNode)
    /**
     * A rotation of -PI/12 radians, which is -15 degrees, about the X axis. It is read by the base
     * class wherever initialThrowAlignment is used.
     */
    override val initialThrowAlignment = Quaternion().fromAngleAxis(-FastMath.PI / 12f, Vector3f.UNIT_X)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        // No gating or clamping is added here; the base update handles all of it.
        super.controlUpdate(tpf)
    }
    /**
     * Nothing is drawn by this control.
     */
    override fun controlRender(rm: RenderManager, vp: ViewPort) {}

}
