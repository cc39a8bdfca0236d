package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.bullet.control.BetterCharacterControl
import com.jme3.bullet.objects.PhysicsRigidBody

class MyBetterCharacterControl(radius: Float, height: Float, mass: Float) :
    BetterCharacterControl(radius, height, mass) {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Exposes BetterCharacterControl's protected rigidBody to callers outside the subclass.
     */
    fun myGetRigidBody(): PhysicsRigidBody = rigidBody
}
