/*
 * Drives the player character inside the scene graph. It forwards most constructor arguments to
 * NpcControlAbstract, picks an age variant in init, and builds the PlayerCharacter that it keeps
 * as npcData. Attaching the control to a spatial runs the shared NPC setup, and detaching it runs
 * the cleanup. Each frame, the view model's armour flag decides whether the armour node is shown
 * with an animated material or hidden. updatePlayerCharacter swaps npcData when the age variant
 * changes.
 */
package com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.material.Material
import com.jme3.renderer.Camera
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.obraro.legendsofraavana.ViewModels.GameplayViewModel
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter

import kotlin.math.PI
import kotlin.math.sin

class PlayerCharacterControl(
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer,
    assetManager: AssetManager,
    rootNode: Node,
    bulletAppState: BulletAppState,
    renderManager: RenderManager?,
    currWeaponType: WeaponType?,
    currWeaponNode: Node?,
    currWeaponBone: String?,
    materialMap: Map<VFXType, Material>,
    camera: Camera,
    gameplayViewModel: GameplayViewModel,
    lastPassedLevel: Int?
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

    var brahmaArmourMaterialTimer = 0f

    var currentAge: String
        private set
    override var npcData: PlayerCharacter
        private set

    init {
        // A known lastPassedLevel of 4 or more always gives King. Otherwise the current level
        // decides: for example, level 6 gives King, while level 3 or a null level gives Young.
        currentAge = if (lastPassedLevel == null || lastPassedLevel < 4) {
            if (gameplayViewModel.currentLevel.value?.let { level -> level > 4 } == true) King else Young
        } else King

        npcData = PlayerCharacter(assetManager, rootNode, camera, gameplayViewModel, currentAge)
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        const val King = "KingRaavana"
        const val Young = "YoungRaavana"
    }

    override fun setSpatial(spatial: Spatial?) {
        if (spatial != null) {
            initializePlayerControl()
        } else {
            cleanPlayerControl()
        }
    }

    override fun controlUpdate(tpf: Float) {
        // Cull hints are written only when they differ from the wanted value. Dynamic lets the
        // armour render, and Always hides it.
        if (npcData.gameplayViewModel.isArmourDonned) {
            if (npcData.armourNode.cullHint != Spatial.CullHint.Dynamic) {
                npcData.armourNode.cullHint = Spatial.CullHint.Dynamic
            }

            // sin(0.5·t) has a period of 4π, so resetting the timer once it passes 4π (about 12.57
            // seconds of accumulated tpf) keeps the wave close to continuous. Time2 follows the
            // same wave, scaled down slightly.
            val timer = (sin((brahmaArmourMaterialTimer * 0.5f).toDouble())).toFloat()
            npcData.brahmaArmourMaterial.setFloat("Time1", timer)
            npcData.brahmaArmourMaterial.setFloat("Time2", timer / 1.04f)
            if (brahmaArmourMaterialTimer > 4 * PI.toFloat()) brahmaArmourMaterialTimer = 0f
            else brahmaArmourMaterialTimer += tpf
        } else {
            if (npcData.armourNode.cullHint != Spatial.CullHint.Always) {
                npcData.armourNode.cullHint = Spatial.CullHint.Always
            }
        }
    }

    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {

    }

    fun initializePlayerControl() {
        initializeNpcControl()
    }

    fun cleanPlayerControl() {
        cleanNpcControl()
    }

    /**
     * The setter ignores any value other than Young or King. It changes only currentAge and does
     * not rebuild npcData.
     */
    var playerAge: String
        get() = currentAge
        set(age) {
            if (age in arrayOf(Young, King)) currentAge = age
        }

    fun updatePlayerCharacter(assetManager: AssetManager, rootNode: Node, camera: Camera, type:String, gameplayViewModel: GameplayViewModel) {
        // Nothing happens when type already matches currentAge. The type is not checked against
        // Young or King here.
        if (currentAge != type) {
            npcData = PlayerCharacter(assetManager, rootNode, camera, gameplayViewModel, type)
            currentAge = type
        }
    }
}
