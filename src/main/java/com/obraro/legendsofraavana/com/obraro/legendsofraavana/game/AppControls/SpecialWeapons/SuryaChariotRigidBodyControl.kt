/*
 * Rigid body control for the Surya chariot that also implements the physics tick hooks, both left
 * empty here.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.PhysicsTickListener
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.control.RigidBodyControl

class SuryaChariotRigidBodyControl(shape : CollisionShape, mass : Float)
    : RigidBodyControl(shape, mass), PhysicsTickListener {

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Flag for other code; nothing in this class reads or writes it.
     */
    var transitionFromKinematic = false

    override fun physicsTick(space: PhysicsSpace?, tpf: Float) {

    }

    override fun prePhysicsTick(p0: PhysicsSpace?, p1: Float) {

    }
}
