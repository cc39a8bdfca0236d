/*
 * Flags the purchase query as finished, then saves game state to LevelConfiguration.txt.
 */
package com.obraro.legendsofraavana

import com.obraro.legendsofraavana.game.GameHelper

fun MainActivity.markPurchaseQueryDoneNested() {
    mainViewModel.purchaseQueryDone = true
    GameHelper.saveGameStateOnPause(this, "LevelConfiguration.txt")
}
