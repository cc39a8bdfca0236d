/*
 * Keeps a fixed pool of throwable slots for one NPC so that several throws can be in flight at
 * once. Each slot has its own ThrowableControl, built from the same constructor arguments. Each
 * slot also holds its own throw state: an in-progress flag, a launch point and a direction.
 * Construction builds the pool and then initializes every slot's control. cleanMultiThrowControl
 * later returns all slots to idle.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract

class MultiThrowControl(
    val mainApp: LegendsOfRaavana,
    private val assetName: String? = null,
    val npcData: NPCAbstract,
    private val assetManager: AssetManager,
    private val multiThrowableRootNode: Node,

    currentThrowableType: ThrowableControl.ThrowableType,
    currentSpeedFactor: Float,
    val multiThrowSize: Int = MAX_NPC_MULTI_THROW_QTY
) {
    /**
     * Builds one slot per index up to multiThrowSize. The default is 4, and a size of 0 gives an
     * empty array.
     */
    val multiThrowControlList: Array<MultiThrowThrowable> = Array(multiThrowSize) {
        MultiThrowThrowable(
            false,
            ThrowableControl(
                mainApp,
                assetName,
                npcData,
                assetManager,
                multiThrowableRootNode,
                currentThrowableType,
                currentSpeedFactor
            ),
            null,
            null
        )
    }

    /**
     * This block has to come after multiThrowControlList. Kotlin runs property initializers and
     * init blocks in declaration order, so moving it above the list would iterate an array that is
     * not yet assigned.
     */
    init {
        initializeMultiThrowControl()
    }

    companion object {
        const val MAX_NPC_MULTI_THROW_QTY = 4
    }

    fun cleanMultiThrowControl() {
        multiThrowControlList.forEach {
            it.cleanMultiThrowComponent()
        }
    }

    fun initializeMultiThrowControl() {
        multiThrowControlList.forEach {
            it.throwableControl.initializeThrowControl()
        }
    }

    /**
     * The fold starts from true and ANDs each flag, so the result is true only when every slot is
     * in progress. A single idle slot gives false, and an empty pool gives false through the
     * explicit check.
     */
    fun isMultiThrowInProgress(): Boolean =
        if (multiThrowControlList.isEmpty())
            false
        else multiThrowControlList.fold(true) { acc, multiThrowThrowable ->
            acc && multiThrowThrowable.isThrowInProgress
        }

    data class MultiThrowThrowable(
        var isThrowInProgress: Boolean = false,

        val throwableControl: ThrowableControl,
        var throwLaunchPoint: Vector3f? = null,
        var throwDirection: Vector3f? = null
    ) {
        /**
         * Cleans the slot's control first, then clears the launch point and direction and marks
         * the slot idle so it can take a new throw.
         */
        fun cleanMultiThrowComponent() {
            throwableControl.cleanThrowControl()
            throwDirection = null
            throwLaunchPoint = null
            isThrowInProgress = false
        }
    }
}
