/*
 * Runs one player throw. It adds the throwable to the shared list, places a launch point ahead of
 * the camera, sets the throwable's time-to-hit estimate if none is set yet, and passes everything
 * to the throwable weapons state. Each estimate is the distance from the launch point to the
 * chosen target, divided by the current speed factor.
 */
package com.obraro.legendsofraavana.game.NPC

import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana

import kotlin.jvm.internal.Ref
import kotlin.math.abs

class ThrowWeaponOnShootRunnable(
    private val items: MutableList<ThrowableControl>,
    private val throwable: ThrowableControl,
    private val player: PlayerCharacter,
    private val appMain: LegendsOfRaavana,
    private val cameraPlayerDistance: Float,
    private val isCloserCollisionMountType: Ref.BooleanRef,
    private val throwableState: ThrowableWeaponsAppState?,
    private val weaponType: WeaponType,
    private val isVfxneeded: Boolean
) : Runnable {
    override fun run() {
        // The add happens even when throwableState is null and no throw follows.
        items.add(throwable)
        // The point lies along the camera direction at |camera node z| plus cameraPlayerDistance;
        // a z of -5 and a distance of 2 give 7 units.
        val location = player.camera.location.add(
            player.camera.direction.normalize()
                .mult(abs(appMain.cameraNode.localTranslation.z) + cameraPlayerDistance)
        )
        // Estimate the time to hit from the distance to the target and the throw speed
        if (throwable.estimatedTimeToHit == -1f) {
            // A value of -1 means unset; any other value is kept.
            throwable.estimatedTimeToHit =
                if (isCloserCollisionMountType.element && throwable.targetNPCHolderNode == null) {
                    // With no mount target, the time is infinite while the speed factor is
                    // positive.
                    if (throwable.targetMountHolderNode == null) Float.POSITIVE_INFINITY / throwable.currentSpeedFactor
                    else throwable.targetMountHolderNode!!.worldTranslation.distance(location)
                        .div(throwable.currentSpeedFactor)
                } else {
                    // For a mounted NPC the first child's world position is used, and the holder's
                    // local translation is the fallback if that lookup throws.
                    if (throwable.targetNPCHolderNode != null && throwable.targetNPCGameState != null
                        && throwable.targetNPCGameState!!.isMounted
                    ) try {
                        throwable.targetNPCHolderNode!!.getChild(0).worldTranslation
                            .distance(location).div(throwable.currentSpeedFactor)
                    } catch (e: Exception) {
                        throwable.targetNPCHolderNode!!.localTranslation
                            .distance(location).div(throwable.currentSpeedFactor)
                    }
                    else {
                        // Without an NPC target, the stored collision point is used, or infinity
                        // when there is none.
                        if (throwable.targetNPCHolderNode == null) (throwable.closestCollisionPairOnShoot?.second?.distance(
                            location
                        ) ?: Float.POSITIVE_INFINITY) / throwable.currentSpeedFactor
                        else throwable.targetNPCHolderNode!!.localTranslation
                            .distance(location).div(throwable.currentSpeedFactor)
                    }
                }
        }
        // The direction is cloned, so later camera turns do not change it.
        throwableState?.throwWeaponWithGivenThrowableForPlayer(
            throwableControl = throwable,
            weaponType = weaponType,
            launchPosition = location,
            dir = player.camera.direction.clone(),
            isVFXNeeded = isVfxneeded,
            npcData = player as NPCAbstract
        )
    }
}
