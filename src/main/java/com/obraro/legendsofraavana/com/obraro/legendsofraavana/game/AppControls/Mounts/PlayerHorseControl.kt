/*
 * Runs the player's horse mount: it builds a PlayerHorseMount under the application's player mount
 * root node and attaches itself to that mount's holder node. It also registers itself as the
 * application's single player mount control. Each frame it only advances and caps the NPC
 * action-delay timer, since the movement, shooting and damage hooks are empty. On a level change
 * it always unseats the player, and it unregisters and detaches itself when the new level has no
 * player mount.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.bullet.BulletAppState
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.PlayerHorseMount
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class PlayerHorseControl(
    private val application: LegendsOfRaavana,
    npcControl: NpcControlAbstract,
    bulletAppState: BulletAppState,
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer
) : MountControlAbstract(application,npcControl,bulletAppState,_pathFindingMapsContainer, _polygonCheckContainer) {
    /**
     * Built when the control is constructed, so the mount's scene nodes exist before
     * initializeMountControl or addPlayerMountControl run.
     */
    override val mountNPCAbstract: PlayerHorseMount = PlayerHorseMount(application, application.assetManager, application.rootNode, application.playerMountRootNode, false)

    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        if (npcControl.initialNPCActionDelay >= 4 && !npcControl.npcData.npcGameState.isDead && !mountNPCAbstract.mountGameState.isDead) {

        }

        // The cap applies only once the value is already above 10, so it can overshoot for one
        // frame (9.99 + 0.02 = 10.01) and then snap back to 10. A frame longer than 1 s counts as
        // one 60 fps step (about 0.0167), so a stall cannot jump the delay forward.
        if (npcControl.initialNPCActionDelay > 10f) {
            npcControl.initialNPCActionDelay = 10f
        } else if (tpf > 1f) {
            npcControl.initialNPCActionDelay += 1f / 60f
        } else {
            npcControl.initialNPCActionDelay += tpf
        }
    }

    override fun runMountBetweenMarkers(
        currentMarker: Int?,
        currentMarkerPos: Vector3f?,
        nextMarker: Int?,
        nextMarkerPos: Vector3f?,
        speedFactor: Float,
        tpf: Float
    ) {
    }

    override fun shootFromMountBetweenMarkers(tpf: Float, direction: Vector3f, vfxType: VFXType) {
    }

    override fun onMountDamagedOrDead(tpf: Float) {
        
    }

    override fun initializeMountControl() {
        super.initializeMountControl()

        // Starts the mount in the "Stand" animation after base setup; if the mount has no
        // animation control, the call is skipped.
        mountNPCAbstract.mountAnimControl?.setCurrentAction("Stand")
    }

    /**
     * Makes this the application's player mount control, then attaches it to the mount's holder
     * node through that reference, which now points at this instance.
     */
    fun addPlayerMountControl() {
        if (application.playerMountControl != this) {
            application.playerMountControl = this
        }
        application.playerMountControl?.mountNPCAbstract?.mountHolderNode?.addControl(this)
    }

    override fun cleanMountControl() {
        super.cleanMountControl()
    }

    /**
     * Returns true when the new level keeps the mount, and the control stays attached. It returns
     * false after removing itself from the holder node and clearing the application reference.
     */
    fun updateMountOnLevelTransition(newLevel: Int, newSubLevel: Int): Boolean {
        val playerNpcControl = application.playerCharacterControl.npcData
        mountNPCAbstract.detachNPCFromMount(playerNpcControl)

        if (!application.levelHasPlayerMount(newLevel, newSubLevel)) {
            mountNPCAbstract.mountHolderNode.removeControl(this)

            application.playerMountControl = null
            return false
        }

        return true
    }
}
