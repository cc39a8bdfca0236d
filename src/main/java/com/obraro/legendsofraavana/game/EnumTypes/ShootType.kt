/*
 * Names shot kinds, each with a stored integer code, and maps a code back to its kind.
 */
package com.obraro.legendsofraavana.game.EnumTypes

enum class ShootType(val type:Int){
    SimpleShoot(0),
    VFXShoot(1),
    ShockwaveSpecialShoot(2),
    NPCTHROW(10),
    NONE(3);

    companion object {
        /**
         * Unknown codes fall back to NONE. This includes 4 to 9, negatives and NONE's own code 3,
         * which reaches the else branch.
         */
        fun getShootTypefromNumber(num:Int):ShootType{
            return when(num){
                0 -> SimpleShoot
                1 -> VFXShoot
                2 -> ShockwaveSpecialShoot
                10 -> NPCTHROW
                else -> NONE
            }
        }
    }
}
