/*
 * Names the action states an NPC can be in; the integer argument is not stored as a property.
 */
package com.obraro.legendsofraavana.game.EnumTypes

enum class NPCActionType(type:Int){
    STAND(0),
    WALK(1),
    RUN(2),
    ATTACK(3),
    READYTOATTACK(4)
}
