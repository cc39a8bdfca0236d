/*
 * Control for a generic Kubera army soldier. It only supplies a KuberaArmyNPC as its data and
 * leaves all per-frame behaviour to the base NpcControlAbstract.controlUpdate. Rendering is a
 * no-op.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KuberaArmyNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class KuberaArmyNPCControl(_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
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
     * Overrides the base npcData, so the inherited update acts on this soldier's model, loaded
     * through assetManager under rootNode.
     */
    override val npcData = KuberaArmyNPC(assetManager, rootNode)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Delegates to the base clone; the annotation declares the checked exception for Java
        // callers.
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        // Adds no start delay, time-step cap or hit handling of its own; all of it comes from the
        // base update.
        super.controlUpdate(tpf)
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {}
}
