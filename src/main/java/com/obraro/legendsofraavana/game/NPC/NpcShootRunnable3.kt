/*
 * Update-loop task that launches an NPC's throwable from just above the NPC along the shot
 * direction, through the throwable weapons app state; it does nothing when that state is null.
 */
package com.obraro.legendsofraavana.game.NPC

import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls.ThrowableControl
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppStates.ThrowableWeaponsAppState
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType

class NpcShootRunnable3(
    private val throwableIdForMap: String,
    private val weaponType: WeaponType,
    private val npc: NPCAbstract,
    private val throwableState: ThrowableWeaponsAppState?,
    private val control: ThrowableControl,
    private val direction: Vector3f
) : Runnable {
    override fun run() {
        // The VFX flag is recovered from the map key, since only the VFX variant's key differs
        // from the plain weapon name.
        val isVfxNeeded1 = throwableIdForMap != weaponType.name
        // A mounted NPC launches from 1.5 above its holder's first child, in world space; if that
        // child is missing or is not a Node, the holder's local translation is used instead, as
        // for an unmounted NPC.
        val worldTipLocation = if (npc.npcGameState.isMounted)
            try {
                (npc.holderNode.getChild(0) as Node).worldTranslation.add(0f, 1.5f, 0f)
            } catch (e: Exception) {
                npc.holderNode.localTranslation.add(0f, 1.5f, 0f)
            }
        else
            npc.holderNode.localTranslation.add(0f, 1.5f, 0f)
        throwableState?.throwWeaponWithGivenThrowableForPlayer(
            throwableControl = control,
            weaponType = weaponType,
            launchPosition = worldTipLocation,
            dir = direction,
            isVFXNeeded = isVfxNeeded1,
            npcData = npc
        )
    }

}
