/*
 * Binds a TigerDaanavNPC to the shared NPC control base class. Per-frame updating is handed
 * entirely to the base controlUpdate, rendering does nothing, and cloning uses the base clone.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.TigerDaanavNPC
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class TigerDaanavNPCControl (_pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
                             _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer, assetManager: AssetManager, rootNode: Node,
                             bulletAppState: BulletAppState, renderManager: RenderManager?,
                             currWeaponType: WeaponType?,
                             currWeaponNode: Node?, currWeaponBone: String?, materialMap: Map<VFXType, Material>
): NpcControlAbstract(_pathFindingMapsContainer,_polygonCheckContainer, renderManager, bulletAppState, currWeaponType,currWeaponNode,
    currWeaponBone,materialMap){

    companion object{
        /**
         * A run speed of 6.5 stored in the companion, so all instances share it; it is not read
         * within this class.
         */
        val runSpeed : Float = 6.5f
    }
    override val npcData: TigerDaanavNPC = TigerDaanavNPC(assetManager,rootNode)

    override fun controlUpdate(tpf: Float) {
        // No start delay, frame-time clamp or hit handling is done here; all per-frame behaviour
        // comes from the base implementation.
        super.controlUpdate(tpf)
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
}
