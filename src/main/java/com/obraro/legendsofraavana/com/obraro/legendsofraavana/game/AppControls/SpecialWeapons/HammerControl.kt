/*
 * Drives a swinging hammer trap as a pendulum: each frame, controlUpdate advances the angle
 * current_theta and applies it as a rotation about the X axis to child 0 of
 * rotatingHammerRootNode. Attaching this control to a spatial puts the rigid body and the ghost
 * collision control on that same child, and detaching removes them, so the physics shapes follow
 * the rotated hammer. The swing reverses at plus and minus half pi, where it moves slowly, and a
 * looping positional swing sound starts once the hammer reaches the top of its arc.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl

class HammerControl(val assetManager: AssetManager ,
                    val rotatingHammerRootNode: Node ,
                    val rotatingHammerRigidBodyControl: RigidBodyControl ,
                    val hammerGhostControl : HammerGhostControl) : AbstractControl() {

    companion object {
        const val hammerSwingSoundFileName = "Sounds/HammerSwing.ogg"

        /**
         * Start angle in radians; swingHammer treats plus and minus this value as the turning
         * points.
         */
        const val initialTheta = FastMath.HALF_PI
        /**
         * Base angular speed; between the turning points it is scaled by sqrt(2 cos theta), e.g.
         * at theta 0 the speed is about 0.714 * 1.414 ≈ 1.01 rad per unit of effective time.
         */
        const val omega = 5f / 7f
        const val initialWaitTime = 5f
        const val swingSpeedFactor = 2f

    }

    /**
     * signedDir multiplies the time step, so CLOCKWISE makes current_theta decrease and
     * COUNTERCLOCKWISE makes it increase.
     */
    enum class SwingDirection(val signedDir: Int) {
        CLOCKWISE(-1), COUNTERCLOCKWISE(1)
    }

    val hammerOriginLocation = rotatingHammerRootNode.getChild(1).worldTranslation

    var current_theta = initialTheta
    private var currentSwingDirection = SwingDirection.CLOCKWISE

    val hammerSwingSoundNode by lazy {
        AudioNode(
            assetManager,
            hammerSwingSoundFileName,
            AudioData.DataType.Buffer
        )
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)

        // A non-null spatial means the control was attached; null means it was removed.
        if(spatial != null) {

            initializeHammerControl()

            // The lazy node is created here on first attach; looping keeps the sound going for the
            // whole swing once play is called.
            hammerSwingSoundNode.apply {
                isLooping = true
                isPositional = true
                setMaxDistance(150f)
                volume = 2f
            }

        } else{
            cleanHammerControl()
            hammerSwingSoundNode.stop()
        }
    }


    override fun controlUpdate(tpf: Float) {

        //sometimes tpf takes extremely large values so ignoring those
        if(spatial != null && tpf < 0.5f) {

            swingHammer(tpf)

        }

    }

    override fun controlRender(renderManager: RenderManager?, viewPort: ViewPort?) {}

    private fun swingHammer(tpfParam : Float) {

        var tpf = tpfParam

        // At or past a turning point the direction is flipped back toward the centre and the speed
        // marker is 0; between them cos theta is positive, so the square root never gets a
        // negative argument.
        val futureAngularVel = if(current_theta>= FastMath.HALF_PI){
            currentSwingDirection = SwingDirection.CLOCKWISE
            0f
        } else if(current_theta <= -FastMath.HALF_PI){
            currentSwingDirection = SwingDirection.COUNTERCLOCKWISE
            0f
        } else {
            omega * FastMath.sqrt(2f * FastMath.cos(current_theta))
        }

        // To slow down the hammer like in real life
        if(futureAngularVel == 0f){
            // Squaring shrinks steps below one second, e.g. tpf 0.1 becomes 0.01, so effTpf is
            // -0.02 and the first step off +half pi moves theta by about -0.014 rad.
            tpf *= tpf
        }

        val effTpf = tpf * currentSwingDirection.signedDir * swingSpeedFactor

        // Checked before theta moves, so the sound starts when the hammer sits at the +half pi
        // end; because it loops, later checks only restart it if it has stopped.
        if(current_theta >= FastMath.HALF_PI && hammerSwingSoundNode.status != AudioSource.Status.Playing){
            hammerSwingSoundNode.play()
        }

        // at the turning points the plain omega is used, otherwise the pendulum velocity
        current_theta += (if(futureAngularVel == 0f) omega else futureAngularVel) * effTpf
        // Only child 0 is rotated, the same child that carries the physics controls.
        rotatingHammerRootNode.getChild(0).localRotation =
            Quaternion().fromAngleAxis(current_theta,Vector3f.UNIT_X)

    }

    private fun initializeHammerControl() {
        val hammerGeom = rotatingHammerRootNode.getChild(0)
        hammerGeom.addControl(rotatingHammerRigidBodyControl)
        hammerGeom.addControl(hammerGhostControl)
        // The ghost reports contacts only with objects in collision group 2.
        hammerGhostControl.setCollideWithGroups(PhysicsCollisionObject.COLLISION_GROUP_02)
        rotatingHammerRootNode.getChild(0).localRotation =
            Quaternion().fromAngleAxis(initialTheta,Vector3f.UNIT_X)
    }

    /**
     * Removes the same control instances that initializeHammerControl added; the node's rotation
     * is left as it is.
     */
    private fun cleanHammerControl(){
        val hammerGeom = rotatingHammerRootNode.getChild(0)
        hammerGeom.removeControl(rotatingHammerRigidBodyControl)
        hammerGeom.removeControl(hammerGhostControl)
    }

}
