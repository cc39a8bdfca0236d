/*
 * Runs a boulder-launching slide in a repeating cycle. While loaded, the cannon node tilts about X
 * and drags the boulder along it. At the release angle it sets the launch axis and the impulse
 * flag and enters RELEASED, then tilts back to zero and rests. Once a timed delay since release
 * runs out, it flags the boulder's forces for clearing and moves the boulder back to the cannon
 * marker, which reloads it. Every frame, whatever the state, the slide also yaws toward the
 * player.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.asset.AssetManager
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.audio.AudioSource
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.VayuLokAppState
import com.obraro.legendsofraavana.game.AppControls.PlayerCharacterControl
import kotlin.math.abs

class BoulderSlideControl(val assetManager: AssetManager,
                              val slideRootNode: Node,
                              var boulderRockControl : BoulderRigidBodyWithPhysicsTickControl? = null,
                              val playerCharacterControl: PlayerCharacterControl
): AbstractControl() {


    /**
     * Picked once per instance, so each launcher waits 7.5, 8.3 or 8.5 seconds before it reloads.
     */
    private val random = (0..2).random()
    private val max_boulder_time_since_release =
        if(random == 2) 7.5f
        else if (random == 1) 8.3f else 8.5f


    override fun controlRender(rm: RenderManager?, vp: ViewPort?) {}
    /**
     * Nullable; on launch its damageImpactCounted is reset so the new shot can count a hit again.
     */
    var boulderState : VayuLokAppState.BoulderState? = null
    var sliderCurrentState = BoulderLauncherControl.LauncherState.REST
    /**
     * Expects child 1 of the root's child 0 to be a Node; its own child 1 is the marker where the
     * boulder rests and reloads.
     */
    val slideCanonNode = (slideRootNode.getChild(0) as Node).getChild(1) as Node

    /**
     * Seconds since launch; it is reset at release and keeps growing through retraction and rest.
     */
    var timeSinceBoulderRelease = 0f

    private var directionSign = 0f
    var axisAngleRotate = 0f
    private var angleBetweenSliderPlayer = 0f
    val boulderSlideRetractSound : AudioNode by lazy {
        AudioNode(assetManager, "Sounds/BoulderSlideRetract.ogg", AudioData.DataType.Buffer)
    }
    val boulderSlideRotationSound : AudioNode by lazy {
        AudioNode(assetManager, "Sounds/BouldersLauncherRotation.ogg", AudioData.DataType.Buffer)
    }
    /**
     * Attaching sets up both sounds, which are built lazily on first access, and detaching stops
     * them.
     */
    override fun setSpatial(spatial: Spatial?) {
        super.setSpatial(spatial)
        if(spatial != null){
            initializeBoulderLauncherControl()
            boulderSlideRetractSound.apply {
                isPositional = true
                isLooping = false
                setMaxDistance(300f)
                volume = 5f
            }

            boulderSlideRotationSound.apply {
                isPositional = true
                isLooping = false
                setMaxDistance(300f)
                volume = 4f
            }


        }else{
            cleanBoulderLauncherControl()
            boulderSlideRetractSound.stop()
            boulderSlideRotationSound.stop()
        }
    }

    override fun controlUpdate(tpf: Float) {

        // Loading waits until the physics tick has handled a pending reset, so the slide never
        // drags a boulder that still carries old velocity; frames longer than 0.5 s are skipped so
        // the tilt doesn't jump.
        if((sliderCurrentState == BoulderLauncherControl.LauncherState.BOULDERLOADED && (!(boulderRockControl?.needToClearForces?:false)))){
            if(tpf <= 0.5f) startBoulderSlide(tpf)
        }
        else if(sliderCurrentState == BoulderLauncherControl.LauncherState.RELEASED){
            if(tpf <= 0.5f) retractSlide(tpf)
        }
        else {
            // Clamping the timer and setting LOADED make this branch run only once per cycle.
            if(timeSinceBoulderRelease >= max_boulder_time_since_release){
                timeSinceBoulderRelease = max_boulder_time_since_release
                boulderRockControl?.needToClearForces = true
                boulderRockControl?.setPhysicsLocation(slideCanonNode.getChild(1).worldTranslation)
                sliderCurrentState = BoulderLauncherControl.LauncherState.BOULDERLOADED
            }
            else timeSinceBoulderRelease += tpf
        }

        /**
         * Horizontal angle and turning side between the slide's facing direction and the player.
         */
        val dir = slideRootNode.localRotation.toRotationMatrix().mult(Vector3f(0f, 0f, 1f)).normalize()
        // Both positions are flattened to the XZ plane so that only yaw counts.
        val toPLayer = Vector3f( playerCharacterControl.npcData.holderNode.localTranslation.x,
            0f, playerCharacterControl.npcData.holderNode.localTranslation.z).subtract(Vector3f((slideRootNode).localTranslation.x,
            0f, slideRootNode.localTranslation.z)).normalize()
        // A positive Y component of dir × toPlayer means a positive turn about Y brings the facing
        // toward the player.
        directionSign = (dir.cross(toPLayer)).y
        angleBetweenSliderPlayer = dir.angleBetween(toPLayer)



        /**
         * Turn the slide towards the player while it is not yet facing him.
         */
        if(abs(angleBetweenSliderPlayer) > rotationAngleThreshold){
            // It turns by tpf radians per frame, which is 1 radian per second.
            if(directionSign >= 0f){
                slideRootNode.localRotation =
                    (slideRootNode.localRotation.mult(Quaternion().fromAngleAxis(
                        tpf,
                        Vector3f.UNIT_Y
                    )))

            }else{
                slideRootNode.localRotation =
                    (slideRootNode.localRotation.mult(Quaternion().fromAngleAxis(
                        -tpf,
                        Vector3f.UNIT_Y
                    )))
            }
            // The sound starts only if it is not already playing, and takes the slide's current
            // pose.
            if(!(boulderSlideRotationSound.status == AudioSource.Status.Playing)){
                with(boulderSlideRotationSound){
                    localTranslation = slideRootNode.localTranslation
                    localRotation = slideRootNode.localRotation
                    play()
                }
            }
        }



    }

    private fun startBoulderSlide(tpf: Float){

        // At 0.5 rad/s, tilting from 0 to 0.61086524 takes about 1.22 s.
        if(axisAngleRotate >= ReleaseAngle){
            slideCanonNode.localRotation = Quaternion().fromAngleAxis(
                ReleaseAngle,
                Vector3f.UNIT_X
            )

            // Slide yaw is composed with cannon tilt, so the launch axis follows the tilted cannon
            // in world space.
            val toWor = slideRootNode.localRotation.toRotationMatrix()
                .mult(slideCanonNode.localRotation.toRotationMatrix())
            //Launch boulder (changing boulder rigid body state) here
            boulderRockControl?.boulderLaunchAxis =
                (toWor.mult(
                    Vector3f(
                        0f,
                        0f,
                        1f
                    )
                ).normalize())
            // The impulse is applied on the next prePhysicsTick, so it lands on the physics step
            // and not mid-frame.
            boulderRockControl?.needToApplyImpulse = true
            boulderRockControl?.forceFactor = FORCE_FACTOR
            sliderCurrentState = BoulderLauncherControl.LauncherState.RELEASED
            timeSinceBoulderRelease = 0f
            boulderState?.damageImpactCounted = false
        }
        else{
            axisAngleRotate += SlideDownSpeedFactor*tpf
            slideCanonNode.localRotation = Quaternion().fromAngleAxis(
                axisAngleRotate,
                Vector3f.UNIT_X
            )

            // The offset grows with tilt: at half the release angle the boulder sits 6.5 units
            // from the marker along the cannon.
            val loc = (axisAngleRotate/ ReleaseAngle)* markerToSlideEndDistance
            val toWor = slideRootNode.localRotation.toRotationMatrix()
                .mult(slideCanonNode.localRotation.toRotationMatrix())
            val dir = toWor.mult(Vector3f(0f, 0f, 1f)).normalize()
            // The position is set directly each frame, and the boulder spins tpf radians about its
            // X axis to look as if it rolls.
            boulderRockControl?.setPhysicsLocation(slideCanonNode.getChild(1).worldTranslation.add(dir.mult(loc)))
            boulderRockControl?.let {
                it.physicsRotation = it.physicsRotation.mult(Quaternion().fromAngleAxis(tpf,
                    Vector3f.UNIT_X))
            }


        }
    }

    private fun retractSlide(tpf: Float){
        // The check runs before the subtraction, so the last step can dip below zero; the next
        // frame snaps back to rest.
        if(axisAngleRotate >= Min_Angle){
            axisAngleRotate -= RetractSpeedFactor*tpf
            slideCanonNode.localRotation = Quaternion().fromAngleAxis(
                axisAngleRotate,
                Vector3f.UNIT_X
            )

            if(!(boulderSlideRetractSound.status == AudioSource.Status.Playing)){
                with(boulderSlideRetractSound){
                    localTranslation = slideRootNode.localTranslation
                    localRotation = slideRootNode.localRotation
                    play()
                }
            }
        }else{
            // Exact zero and identity leave the next loading cycle starting from a clean pose.
            axisAngleRotate = 0f
            slideCanonNode.localRotation = Quaternion()
            sliderCurrentState = BoulderLauncherControl.LauncherState.REST
            if(!(boulderSlideRetractSound.status == AudioSource.Status.Stopped)){
                boulderSlideRetractSound.stop()
            }
        }
        // The delay keeps counting during retraction, so the reload time is measured from launch.
        timeSinceBoulderRelease += tpf
    }

    //Control extra functionality can be added here
    fun initializeBoulderLauncherControl(){
        (spatial as Node).apply {

        }
    }

    fun cleanBoulderLauncherControl(){

    }


    companion object{
        const val RetractSpeedFactor = 0.5f
        const val SlideDownSpeedFactor = 0.5f
        const val Min_Angle = 0f
        const val ReleaseAngle = 0.61086524f
        const val boulderMass = 20000L
        const val markerToSlideEndDistance = 13f
        const val rotationAngleThreshold = 0.06981317f
        const val FORCE_FACTOR = 2f
        const val MAX_BOULDER_TIME_SINCE_RELEASE = 7.5f
    }
}
