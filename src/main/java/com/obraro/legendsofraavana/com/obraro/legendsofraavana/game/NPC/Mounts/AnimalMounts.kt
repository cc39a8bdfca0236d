/*
 * Declares the clip names, skinning control and run and death sounds that every animal mount must
 * supply.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts

import com.jme3.anim.SkinningControl
import com.jme3.audio.AudioNode

interface AnimalMounts {
    val runAnimName: String
    val standAnimName: String
    val walkAnimName: String
    val skeletonControl: SkinningControl

    val animalMountRunSoundNode: AudioNode
    val animalMountDeadAudioNode: AudioNode
}
