/*
 * Holds a player's level progress, per-level and restart scores, weapon inventory, order
 * identifiers and last update time as one mutable record.
 */
package com.obraro.legendsofraavana.JsonConfig

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import java.util.concurrent.atomic.AtomicInteger

/**
 * The counters are AtomicInteger objects, so they change in place. AtomicInteger keeps Object's
 * identity-based equals, so equals compares these fields by reference, and copy() shares the same
 * counters and maps with the original.
 */
data class LevelsJsonConfig(
    var currentLevel: AtomicInteger,
    var currentSubLevel: AtomicInteger,
    var lastPassedLevel: AtomicInteger,
    var lastPassedSubLevel: AtomicInteger = AtomicInteger(0),
    var listOfLevelPassed: MutableList<Int>? = mutableListOf(),
    val levelWiseScore: MutableMap<Int, AtomicInteger>,
    var restartLevel: Boolean,
    val restartLevelScore: MutableMap<Int, AtomicInteger>,
    val currentInventory :  MutableMap<WeaponType, Int> = mutableMapOf(),
    var currentBrahmaArmourInventory : Int = 0,
    var orderID : MutableMap<String,String> = mutableMapOf(),
    var lastUpdatedTime : Long = 0
)
