/*
 * Holds a value and a weapon type and pushes both to the registered observer when notifyObservers
 * is called.
 */
package com.obraro.legendsofraavana.Interfaces

import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

interface FieldSubjects<T> {
    var subjectValue: T
    val listOfObservers: MutableList<FieldObserver<T>>
    var weaponType: WeaponType
    /**
     * Any existing observer is dropped first, so at most one observer is ever registered.
     */
    fun addObserver(observer: FieldObserver<T>) {
        if (!listOfObservers.isEmpty())
            listOfObservers.clear()
        listOfObservers.add(observer)
    }

    fun clearObserver() {
        listOfObservers.clear()
    }

    fun notifyObservers() {
        for (i in listOfObservers)
            i.callBack(subjectValue, weaponType)
    }
}
