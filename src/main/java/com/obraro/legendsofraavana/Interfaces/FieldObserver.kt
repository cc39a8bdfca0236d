/*
 * Callback that receives a value, its weapon type and optional integer arguments.
 */
package com.obraro.legendsofraavana.Interfaces

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

fun interface FieldObserver<T> {
    fun callBack(param: T, weaponType: WeaponType, vararg args: Int)
}
