/*
 * Drives a horse mount for an NPC rider by building a HorseMount when constructed and relying on
 * MountControlAbstract for marker-to-marker running, health bar display and startup timing. Beyond
 * the base behaviour it does three things: it routes mount death to the mount itself, opts out of
 * shooting, and puts the horse in its Stand pose once set up.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.Mounts

import com.jme3.asset.AssetManager
import com.jme3.bullet.BulletAppState
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.HorseMount
import com.obraro.legendsofraavana.game.AppControls.NpcControlAbstract
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.VFXType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

class HorseControl(
    application: LegendsOfRaavana,
    npcControl: NpcControlAbstract,
    assetManager: AssetManager,
    rootNode: Node,
    mountsRootNode: Node,
    bulletAppState: BulletAppState,
    _pathFindingMapsContainer: LevelAppStateAbstract.PathFindingMapsContainer,
    _polygonCheckContainer: LevelAppStateAbstract.PolygonCheckContainer) : MountControlAbstract(application, npcControl, bulletAppState,
    _pathFindingMapsContainer, _polygonCheckContainer) {

    companion object {
        /**
         * Distance to the next marker at which the base control counts a horse as arrived; other
         * mount types use 1.35 instead.
         */
        const val horseMarkerChangeDistanceMargin: Float = 2.5f
    }

    override val mountNPCAbstract: HorseMount = HorseMount(
        application, assetManager, rootNode, mountsRootNode,
        true
    )

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        super.controlUpdate(tpf)
    }

    override fun shootFromMountBetweenMarkers(tpf: Float, direction: Vector3f, vfxType: VFXType) {
        // A horse mount does not shoot
    }

    override fun onMountDamagedOrDead(tpf: Float) {
        // Lets the mount handle its own death or damage, passing the rider's control along with
        // the frame time.
        this.mountNPCAbstract.onMountDeadOrDamaged(npcControl, tpf)
    }

    override fun runMountBetweenMarkers(
        currentMarker: Int?, currentMarkerPos: Vector3f?,
        nextMarker: Int?, nextMarkerPos: Vector3f?, speedFactor: Float, tpf: Float
    ) {
        super.runMountBetweenMarkers(currentMarker, currentMarkerPos, nextMarker, nextMarkerPos, speedFactor, tpf)
    }

    override fun initializeMountControl() {
        super.initializeMountControl()
        // Runs after the base setup, which happens when the control is attached to a spatial, so
        // the HorseMount already exists; if the animation control is absent, no pose is set.
        this.mountNPCAbstract.mountAnimControl?.setCurrentAction("Stand")
    }
}
