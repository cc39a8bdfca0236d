/*
 * Animates a boulder launcher that throws a boulder each cycle, going REST to BOULDERLOADED to
 * RELEASED and back to REST. Each frame it first advances the state: it raises or lowers the
 * cannon node about X, moves the current boulder to the cannon tip, or passes launch parameters to
 * the boulder's physics control. Then it turns the whole launcher about Y toward the player.
 * timeSinceBoulderRelease runs from release through retract and rest, and reaching the
 * per-instance threshold reloads the boulder. setSpatial attaches the rigid body and sets up the
 * three positional sounds, or tears them down when the control is removed.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VayuLokAppState
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl

import java.util.Date

import kotlin.math.PI
import kotlin.math.abs

class BoulderLauncherControl(
    val assetManager: AssetManager,
    val boulderLauncherRigidBodyControl: RigidBodyControl,
    val launcherRootNode: Node,
    var currentBoulderRockControl: BoulderRigidBodyWithPhysicsTickControl? = null,
    val playerCharacterControl: PlayerCharacterControl
) : AbstractControl() {
    companion object {
        const val boulderLauncherRetractSoundName = "Sounds/BoulderSlideRetract.ogg"
        const val boulderLauncherRotationSoundName = "Sounds/BouldersLauncherRotation.ogg"
        const val boulderSwooshSoundName = "Sounds/BoulderSwoosh.ogg"
        const val boulderMass: Long = 20000
        const val MAX_BOULDER_TIME_SINCE_RELEASE = 7.5f
        const val FORCE_FACTOR = 15f
        const val RetractSpeedFactor = .5f
        const val LaunchSpeedFactor = 8f
        /**
         * The cannon swings between -30° (Min_Angle) and 90° (ReleaseAngle), about 2.094 rad. At
         * LaunchSpeedFactor 8 rad/s the upswing takes about 0.26 s, and at RetractSpeedFactor 0.5
         * rad/s the retract takes about 4.19 s. rotationAngleThreshold is a 4° (about 0.070 rad)
         * dead zone for turning toward the player.
         */
        const val ReleaseAngle = (PI / 2).toFloat()
        const val Min_Angle = (-PI / 6).toFloat()
        const val rotationAngleThreshold = (4 * PI / 180).toFloat()
    }

    enum class LauncherState(state: Int) {
        REST(0), BOULDERLOADED(1), RELEASED(2)
    }

    val id = Date().time

    /**
     * Reached by fixed child indices 0 then 2, with casts at construction, so a model with a
     * different hierarchy fails here. Child 1 of this node serves as the boulder's spawn and carry
     * point.
     */
    val launcherCanonNode = launcherRootNode.getChild(0).let { it as Node }.getChild(2).let { it as Node }

    private val random: Int = (0..2).random()
    /**
     * Picked once per instance (7.5, 8.3 or 8.5 s), so launchers built together can reload on
     * different timings.
     */
    private val max_boulder_time_since_release: Float = if (random == 2) {
        MAX_BOULDER_TIME_SINCE_RELEASE
    } else if (random == 1) {
        8.3f
    } else {
        8.5f
    }

    var timeSinceBoulderRelease: Float = 0f

    var boulderState: VayuLokAppState.BoulderState? = null

    val boulderLauncherRetractSound: AudioNode by lazy {
        AudioNode(assetManager, boulderLauncherRetractSoundName, AudioData.DataType.Buffer)
    }

    val boulderLauncherRotationSound: AudioNode by lazy {
        AudioNode(assetManager, boulderLauncherRotationSoundName, AudioData.DataType.Buffer)
    }

    val boulderThrowSound: AudioNode by lazy {
        AudioNode(assetManager, boulderSwooshSoundName, AudioData.DataType.Buffer)
    }

    var launcherCurrentState = LauncherState.REST
    var axisAngleRotate = Min_Angle

    private var directionSign = 0.0f
    private var angleBetweenLauncherPlayer = 0.0f

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * A non-null spatial attaches the rigid body and resets the cannon angle; the lazy sounds are
     * created on first access here. Null removes the rigid body from launcherRootNode, not from
     * the old spatial.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)

        if (spatial != null) {
            initializeBoulderLauncherControl()

            with(boulderLauncherRetractSound) {
                isPositional = true
                isLooping = false
                maxDistance = 300f
                volume = 5f
            }

            with(boulderLauncherRotationSound) {
                isPositional = true
                isLooping = false
                maxDistance = 300f
                volume = 4f
            }

            with(boulderThrowSound) {
                isPositional = true
                isLooping = false
                maxDistance = 300f
                volume = 4f
            }
        } else {
            cleanBoulderLauncherControl()

            boulderLauncherRetractSound.stop()
            boulderLauncherRotationSound.stop()
            boulderThrowSound.stop()
        }
    }

    /**
     * Frames longer than 0.5 s skip the cannon step, so one long frame cannot swing the cannon
     * past a whole phase.
     */
    override fun controlUpdate(tpf: Float) {
        // Handle behaviour when boulder is loaded
        if (launcherCurrentState == LauncherState.BOULDERLOADED && (currentBoulderRockControl == null
                    || currentBoulderRockControl != null && !currentBoulderRockControl!!.needToClearForces)
        ) {
            if (tpf <= .5f) {
                launchWhenLoaded(tpf)
            }
        } else if (launcherCurrentState == LauncherState.RELEASED) {
            if (tpf <= .5f) {
                retractBack(tpf)
            }
        } else {
            // Reached only in REST, or in BOULDERLOADED while the boulder still has
            // needToClearForces set. Setting that flag blocks the launch branch until the
            // boulder's control clears it. Timing includes the retract: with the 7.5 s threshold,
            // about 4.19 s of retract leaves about 3.3 s at rest.
            if (timeSinceBoulderRelease >= max_boulder_time_since_release) {
                timeSinceBoulderRelease = max_boulder_time_since_release

                // update the physics location of boulder
                currentBoulderRockControl?.needToClearForces = true
                currentBoulderRockControl?.let {
                    it.physicsLocation =
                        launcherCanonNode.getChild(1).worldTranslation
                }

                launcherCurrentState = LauncherState.BOULDERLOADED
            } else {
                timeSinceBoulderRelease += tpf
            }
        }

        // Compares the yaw-rotated +Z axis with the flattened offset to the player, using both
        // nodes' local translations. The sign of the cross product's y picks the turn direction.
        // For example, facing +Z with the player on +X gives Z×X = +Y, so the launcher turns by
        // +tpf about Y toward +X, at 1 rad/s.
        val rotMat = launcherRootNode.localRotation.toRotationMatrix()
        val directionVec = rotMat.mult(Vector3f.UNIT_Z).normalize()
        val playerLocVec = Vector3f(
            playerCharacterControl.npcData.holderNode.localTranslation.x,
            0f,
            playerCharacterControl.npcData.holderNode.localTranslation.z
        ).subtract(
            Vector3f(
                launcherRootNode.localTranslation.x,
                0f,
                launcherRootNode.localTranslation.z
            )
        ).normalize()
        directionSign = directionVec.cross(playerLocVec).y
        angleBetweenLauncherPlayer = directionVec.angleBetween(playerLocVec)

        if (abs(angleBetweenLauncherPlayer) > rotationAngleThreshold) {
            if (directionSign >= 0) {
                launcherRootNode.localRotation =
                    launcherRootNode.localRotation.mult(Quaternion().fromAngleAxis(tpf, Vector3f.UNIT_Y))
            } else {
                launcherRootNode.localRotation =
                    launcherRootNode.localRotation.mult(Quaternion().fromAngleAxis(-tpf, Vector3f.UNIT_Y))
            }

            // Restarted only when not already playing, and placed at the launcher's current
            // physics pose.
            if (boulderLauncherRotationSound.status != AudioSource.Status.Playing) {
                with(boulderLauncherRotationSound) {
                    localTranslation = boulderLauncherRigidBodyControl.physicsLocation
                    localRotation = boulderLauncherRigidBodyControl.physicsRotation

                    play()
                }
            }
        }
    }

    /**
     * Each loaded frame raises the angle by 8·tpf and carries the boulder at the cannon tip. Once
     * the angle reaches 90° the cannon snaps there and the boulder gets an impulse along the
     * launcher's yawed forward axis with a slight upward tilt (0, 0.1, 1). Damage counting is
     * reset, the state becomes RELEASED and the timer restarts.
     */
    private fun launchWhenLoaded(tpf: Float) {
        if (axisAngleRotate >= ReleaseAngle) {
            launcherCanonNode.localRotation = Quaternion().fromAngleAxis(
                ReleaseAngle, Vector3f.UNIT_X
            )

            val rotMat = launcherRootNode.localRotation.toRotationMatrix()

            var path = (-4..1).random()
            currentBoulderRockControl?.boulderLaunchAxis =
                rotMat.mult(Vector3f(0f, .1f, 1f)).normalize()
            currentBoulderRockControl?.forceFactor = FORCE_FACTOR
            currentBoulderRockControl?.needToApplyImpulse = true
            boulderState?.damageImpactCounted = false

            launcherCurrentState = LauncherState.RELEASED
            timeSinceBoulderRelease = 0f

            if (boulderThrowSound.status != AudioSource.Status.Playing) {
                with(boulderThrowSound) {
                    localTranslation = boulderLauncherRigidBodyControl.physicsLocation
                    localRotation = boulderLauncherRigidBodyControl.physicsRotation

                    play()
                }
            }
        } else {
            axisAngleRotate += tpf * LaunchSpeedFactor
            launcherCanonNode.localRotation = Quaternion().fromAngleAxis(
                axisAngleRotate, Vector3f.UNIT_X
            )
            currentBoulderRockControl?.let {
                it.physicsLocation =
                    launcherCanonNode.getChild(1).worldTranslation
            }
        }
    }

    /**
     * Lowers the cannon at 0.5·tpf from wherever the launch left it (at or just past 90°) and
     * plays the retract sound while moving. At -30° it snaps, enters REST and stops the sound. The
     * timer keeps counting throughout.
     */
    private fun retractBack(tpf: Float) {
        if (axisAngleRotate <= Min_Angle) {
            launcherCanonNode.localRotation =
                Quaternion().fromAngleAxis(Min_Angle, Vector3f.UNIT_X)

            launcherCurrentState = LauncherState.REST

            if (boulderLauncherRetractSound.status != AudioSource.Status.Stopped) {
                boulderLauncherRetractSound.stop()
            }
        } else {
            if (boulderLauncherRetractSound.status != AudioSource.Status.Playing) {
                with(boulderLauncherRetractSound) {
                    localTranslation = boulderLauncherRigidBodyControl.physicsLocation
                    localRotation = boulderLauncherRigidBodyControl.physicsRotation

                    play()
                }
            }

            axisAngleRotate -= tpf * RetractSpeedFactor
            launcherCanonNode.localRotation = Quaternion().fromAngleAxis(
                axisAngleRotate, Vector3f.UNIT_X
            )
        }

        timeSinceBoulderRelease += tpf
    }

    /**
     * Requires the spatial to be a Node; any other Spatial type throws here.
     */
    private fun initializeBoulderLauncherControl() {
        (spatial as Node).addControl(boulderLauncherRigidBodyControl)

        launcherCanonNode.localRotation = Quaternion().fromAngleAxis(Min_Angle, Vector3f.UNIT_X)
    }

    private fun cleanBoulderLauncherControl() {
        launcherRootNode.removeControl(boulderLauncherRigidBodyControl)
    }

    override fun controlRender(rm: RenderManager, vp: ViewPort) {

    }
}
