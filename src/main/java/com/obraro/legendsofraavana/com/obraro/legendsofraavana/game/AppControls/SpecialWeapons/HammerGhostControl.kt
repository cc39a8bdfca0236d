/*
 * Turns contacts between the hammer geometry and the player into health loss. collision checks
 * that the pair is the node named playerHolder and the node named RotatingHammer, subtracts damage
 * proportional to the contact impulse, plays the death sound once health drops to zero and pushes
 * the health percentage to the gameplay view model. Before each physics step, prePhysicsTick stops
 * the player's rigid body while health is at or below zero.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.SpecialWeapons

import com.jme3.audio.AudioSource
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.PhysicsTickListener
import com.jme3.bullet.collision.PhysicsCollisionEvent
import com.jme3.bullet.collision.PhysicsCollisionListener
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.control.GhostControl
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.PlayerCharacter

class HammerGhostControl(collisionShape: CollisionShape,
                         val playerCharacter: PlayerCharacter,
                         val app : LegendsOfRaavana
                     ) : GhostControl(collisionShape),
    PhysicsCollisionListener, PhysicsTickListener
{

    val hammerGeomName = "RotatingHammer"

    companion object {
        /**
         * Damage per unit of impulse: an applied impulse of 250 removes 10 health.
         */
        const val hammerImpulseDamageFactor = 4f / 100f
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun collision(event: PhysicsCollisionEvent?) {

        if (event != null) {

            val nodeA = event.nodeA
            val nodeB = event.nodeB

            // Either node order is accepted; any other pair of nodes is ignored.
            if(!((nodeA?.name == "playerHolder" && nodeB?.name == hammerGeomName) ||
                        (nodeB?.name == "playerHolder" && event.nodeA?.name == hammerGeomName))
            )
                return

            if(!playerCharacter.npcGameState.isDead) {
                playerCharacter.npcGameState.currentHealth -=
                        hammerImpulseDamageFactor * event.appliedImpulse
            }

            // Plays only if the sound is not already playing and the player is not yet marked
            // dead.
            if(playerCharacter.npcGameState.currentHealth <= 0 &&
                !playerCharacter.npcGameState.isDead &&
                app.playerOnDeadSound.status != AudioSource.Status.Playing){

                app.playerOnDeadSound.play()
            }

            // The percentage is truncated by toInt, e.g. 37.5 health out of a MAX_HEALTH of 50
            // gives 75; it is sent on every matching contact, even for a dead player.
            val playerHealth = app.playerCharacterControl.npcData.npcGameState
            app.gameplayViewModel.setCurrentPlayerHealthScore((playerHealth.currentHealth*
                    100f/playerHealth.MAX_HEALTH).toInt(), null)

        }

    }

    override fun prePhysicsTick(p0: PhysicsSpace?, p1: Float) {
        if(playerCharacter.npcGameState.currentHealth <= 0){
            // Runs on each step while health is not positive, so the player cannot keep moving
            // after a lethal hit; clone gives a fresh vector rather than the shared ZERO constant.
            playerCharacter.walkControl.rigidBody.linearVelocity = Vector3f.ZERO.clone()
        }
    }

    override fun physicsTick(p0: PhysicsSpace?, p1: Float) {}



}
