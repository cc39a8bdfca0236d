/*
 * Boulder rigid body that takes launch and reset requests as flags set from outside, then carries
 * them out just before each physics step and clears each flag once handled.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.PhysicsTickListener
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.control.RigidBodyControl
import com.jme3.math.Vector3f

class BoulderRigidBodyWithPhysicsTickControl(shape: CollisionShape, mass:Float)
    :RigidBodyControl(shape, mass), PhysicsTickListener
{
    var boulderLaunchAxis = Vector3f(0f, 0f, 1f)
    var forceFactor = 15f
    var needToApplyImpulse = false
    var needToClearForces = false
    override fun clone(): Any {
        return super.clone()
    }

    override fun physicsTick(space: PhysicsSpace?, tpf: Float) {}

    override fun prePhysicsTick(space: PhysicsSpace?, tpf: Float) {
        if(needToApplyImpulse){
            // The impulse is the launch axis times 20000 times forceFactor, applied at the body's
            // centre; with forceFactor 2 that is 40000 along a unit axis.
            applyImpulse(this.boulderLaunchAxis.mult(20000L*forceFactor), Vector3f.ZERO.clone())
            needToApplyImpulse = false
        }

        if(needToClearForces){
            clearForces()
            setLinearVelocity(Vector3f.ZERO.clone())
            needToClearForces = false
        }
    }
}
