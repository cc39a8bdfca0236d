/*
 * Controls a Yama buffalo NPC: it builds the buffalo's NPC data from the asset manager and root
 * node, passes every frame update unchanged to the base control, and renders nothing. The only
 * behaviour it changes is the initial throw alignment given to throws.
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
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.YamaBuffaloNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class YamaBuffaloControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer, assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState, renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>
) :
    NpcControlAbstract(
        _pathFindingMapsContainer,
        _polygonCheckContainer, renderManager, bulletAppState, currWeaponType,
        currWeaponNode, currWeaponBone, materialMap
    ) {
    override val npcData: YamaBuffaloNPC
    /**
     * A rotation of HALF_PI radians (90 degrees) about the X axis; the base control passes
     * initialThrowAlignment to shoot, as the guardian control does.
     */
    override val initialThrowAlignment =
        Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)

    init {
        this.npcData = YamaBuffaloNPC(assetManager, rootNode)
    }

    public override fun clone(): Any {
        return super.clone()
    }

    @Override
    override fun controlUpdate(tpf: Float) {
        // Per-frame movement and attacks come entirely from the base implementation.
        super.controlUpdate(tpf)
    }

    @Override
    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
        //no render default
    }
}
