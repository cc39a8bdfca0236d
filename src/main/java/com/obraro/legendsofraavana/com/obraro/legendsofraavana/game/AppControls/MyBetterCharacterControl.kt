/*
 * Subclasses the physics character control to make clone public and to let outside callers reach
 * the base class's rigid body.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f

class MyBetterCharacterControl(radius: Float, height: Float, mass: Float) :
    BetterCharacterControl(radius, height, mass) {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Hands out the base control's rigidBody field, which code outside the subclass could not
     * otherwise read.
     */
    fun myGetRigidBody(): PhysicsRigidBody = rigidBody
}

/** Minie has no no-argument getWalkDirection(); lets callers read/write `control.walkDirection` as a property. */
var BetterCharacterControl.walkDirection: Vector3f
    get() = getWalkDirection(null)
    set(value) = setWalkDirection(value)
