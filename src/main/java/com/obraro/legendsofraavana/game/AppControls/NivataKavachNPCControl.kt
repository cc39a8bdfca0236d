/*
 * Binds NpcControlAbstract to a NivataKavachasNPC1 built from the asset manager and root node.
 * Path-finding, polygon, physics, weapon and VFX inputs go straight to the base constructor. The
 * update, initialize and cleanup overrides only delegate to the base class, and rendering does
 * nothing.
 */
package com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.NivataKavachasNPC1

class NivataKavachNPCControl(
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
     * Per Kotlin's initialization order, this is assigned only after NpcControlAbstract's
     * constructor has finished.
     */
    override val npcData: NivataKavachasNPC1 = NivataKavachasNPC1(assetManager, rootNode)

    companion object {
        val runSpeed = 7f
    }

    override fun controlUpdate(tpf: Float) {
        super.controlUpdate(tpf)
    }

    override fun initializeNpcControl() {
        super.initializeNpcControl()
    }

    override fun cleanNpcControl() {
        super.cleanNpcControl()
    }
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    override fun clone(): Any {
        return super.clone()
    }

}
