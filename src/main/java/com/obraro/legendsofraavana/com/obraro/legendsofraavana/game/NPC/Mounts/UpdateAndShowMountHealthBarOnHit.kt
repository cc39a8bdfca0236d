/*
 * Keeps the mount health bar on screen for half a second after a hit and then hides it.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.obraro.legendsofraavana.game.LegendsOfRaavana
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun updateAndShowMountHealthBarOnHit(
    mainApp: LegendsOfRaavana
) {
    // The 500 ms delay suspends without blocking the caller's thread.
    try {
        delay(500)
    } catch (e: CancellationException) {
        // Cancellation just hides the health bar early
    } finally {
        // Hides the bar whether the delay finishes, is cancelled or fails.
        mainApp.hideHealthBar()
    }
}
