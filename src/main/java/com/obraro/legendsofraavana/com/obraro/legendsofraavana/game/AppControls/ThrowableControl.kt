/*
 * Manages one reusable projectile thrown by npcData. A model node (or an empty placeholder) is
 * parked hidden under throwableRootNode with a disabled per-frame ThrowControl. startThrow records
 * the launch point, direction and optional target, sets up optional particles and a damage
 * multiplier, orients the node and enables the control. Each frame the control either moves and
 * spins the node by currentThrowableType or, once the target counts as reached, pins the node to
 * the target and applies damage once. After MAX_THROW_DURATION seconds, resetForNextThrow clears
 * per-throw state and hides the node for reuse; the public target fields are only read or cleared
 * here.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.AppControls

import com.jme3.asset.AssetManager
import com.jme3.asset.ModelKey
import com.jme3.effect.ParticleEmitter
import com.jme3.material.Material
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.renderer.queue.RenderQueue
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import com.jme3.util.TangentBinormalGenerator
import com.jme3.util.clone.Cloner
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.KailashaNandiNPC
import com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.NPC.Mounts.MountNPCAbstract
import com.obraro.legendsofraavana.data.NPCGameState
import com.obraro.legendsofraavana.game.AppStates.LevelAppStateAbstract
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import com.obraro.legendsofraavana.game.LegendsOfRaavana
import com.obraro.legendsofraavana.game.NPC.NPCAbstract
import java.util.UUID

/**
 * The constructor runs initializeThrowControl, so the node is loaded, attached to
 * throwableRootNode and given its ThrowControl as soon as an instance exists. currentSpeedFactor
 * scales both the per-frame step and the distance-based hit radius.
 */
class ThrowableControl(
    val appMain: LegendsOfRaavana,
    val assetName:String? = null,
    private val npcData: NPCAbstract,
    private val assetManager: AssetManager,
    private val throwableRootNode: Node,
    val currentThrowableType: ThrowableType,
    val currentSpeedFactor: Float,
    var initialThrowAlignment: Quaternion? = null //used to orient the thrown object in 3D space
){
    /**
     * Built on first access, which happens in initializeThrowControl during construction. A cached
     * model is cloned, so each instance owns a separate node it can move, rotate and retexture;
     * the model is loaded only when the cache has nothing. A null assetName yields an empty node
     * whose name is emptyNodeNameBase plus a random UUID, which keeps names distinct and lets
     * initializeThrowControl recognise it.
     */
    val node: Node by lazy {
        if(assetName!==null) {
            var loadedNode = assetManager.getFromCache(ModelKey(assetName)) as Node?
            if (loadedNode != null) {
                loadedNode = loadedNode.clone() as Node
            }
            if (loadedNode == null) {
                loadedNode = assetManager.loadModel(assetName) as Node
            }

            // Tangent data is generated for every geometry mesh, except when the thrower's holder
            // node is named "playerHolder".
            if(npcData.holderNode.name!="playerHolder") {
                loadedNode.depthFirstTraversal { spatial ->
                    if (spatial is Geometry) {
                        val mesh = spatial.mesh
                        TangentBinormalGenerator.generate(mesh)
                    }
                }
            }

            return@lazy loadedNode
        } else {
            return@lazy Node("EmptyVFXNode"+ UUID.randomUUID())
        }
    }
    /**
     * Set by startThrow: 1 without particles, 2 with particles, and 6 with particles when the
     * target is a non-player NPC holder or a mount. It scales damage to NPCs, mounts and armour;
     * for player health it only matters through the greater-than-1 check in the damage code.
     */
    var damageMultFactor:Float = 1.0f
    /**
     * Evaluated once, on the first access inside initializeThrowControl, so later changes to the
     * thrower's currentWeaponDataAndEffect do not reach this node. It is null when there is no
     * asset or no current weapon data, and the model then keeps its own materials.
     */
    val materialForNode: Material? by lazy {
        if (assetName!==null && npcData.currentWeaponDataAndEffect!==null) {
            npcData.currentWeaponDataAndEffect!!.weaponMaterial
        } else {
            null
        }
    }
    /**
     * The NPC or player holder being hit. A name of "playerHolder" selects the player rules for
     * distance, hit test and following; any other non-null holder uses the time-based hit test.
     * resetForNextThrow detaches the node from it and sets it back to null.
     */
    var targetNPCHolderNode: Node? = null
    /**
     * When true, hits use the mount branch: damage goes to targetMountGameState, and the node
     * follows targetMountHolderNode instead of an NPC holder. On particle throws it also raises
     * damageMultFactor to 6.
     */
    var targetHitObjectIsMount: Boolean = false
    var mountType: MountNPCAbstract.MountType? = null
    var targetMountGameState: MountNPCAbstract.MountGameState? = null
    var targetMountHolderNode: Node? = null
    var targetNPCGameState: NPCGameState? = null
    /**
     * Only touched on reset, where its isThrowInProgress is cleared, and in cleanThrowControl,
     * where it is set to null.
     */
    var multiThrowableComponent: MultiThrowControl.MultiThrowThrowable? = null
    var playerTargetPositionAtLaunch: Vector3f? = null
    /**
     * Aim point of the current throw. A pending closestCollisionPairOnShoot replaces it with a
     * copy of the collision point. After a hit it is set to null, which limits damage to a single
     * application per throw.
     */
    var targetPosition: Vector3f? = null
        private set
    /**
     * Together with currentThrowDir, a non-null value means a throw is in progress; while it is
     * set, startThrow does nothing.
     */
    var currentLaunchPosition: Vector3f? = null
        private set
    var currentThrowDir: Vector3f? = null
        private set
    /**
     * Chosen in startThrow from useDifferentEmitter, falling back to the thrower's emitter. It is
     * detached from the node again on reset.
     */
    var VFXemitter: ParticleEmitter? = null
    var useDifferentEmitter: ParticleEmitter? = null
    /**
     * Seconds since launch, advanced by the real frame time. Zero makes throwSimple place the node
     * at the launch point; going past MAX_THROW_DURATION triggers a reset; after a hit it jumps to
     * half the maximum.
     */
    private var timeSinceLaunch: Float = 0f
    init
    {
        initializeThrowControl()
    }

    /**
     * Order matters: the node is hidden before it joins the scene, so it never shows at its loaded
     * position. The getControl check stops a repeated call from adding a second ThrowControl. The
     * control starts disabled, so nothing moves before startThrow.
     */
    fun initializeThrowControl(){
        node.cullHint = Spatial.CullHint.Always
        if(initialThrowAlignment!==null){
            node.localRotation = initialThrowAlignment
        }
        throwableRootNode.attachChild(node)
        if(materialForNode!==null) {
            // Empty placeholder nodes are recognised by the name prefix and receive no material.
            if(!(node.name.contains(ThrowableControl.emptyNodeNameBase))) {
                node.depthFirstTraversal { spatial ->
                    if (spatial is Geometry) {
                        spatial.material = materialForNode
                    }
                }
                val potentialSpacialNodes = node
                // A child named "ArrowBall" has the weapon material just applied replaced by the
                // thrower's arrowBallMaterial and goes to the transparent bucket. The child is
                // cast to Geometry, so it must be a leaf geometry.
                val arrowBallNode: Spatial? = potentialSpacialNodes.getChild("ArrowBall")
                if(arrowBallNode!==null){
                    val arrowBallGeo = arrowBallNode as Geometry
                    arrowBallGeo.material = npcData.arrowBallMaterial
                    TangentBinormalGenerator.generate(arrowBallGeo.mesh)
                    arrowBallGeo.queueBucket= RenderQueue.Bucket.Transparent
                }
            }
        }
        if(node.getControl(ThrowControl::class.java)==null) {
            val throwControl = ThrowControl()
            throwControl.isEnabled = false
            node.addControl(throwControl)
        }
    }
    /**
     * resetForNextThrow runs first while multiThrowableComponent is still set, so its
     * isThrowInProgress flag is cleared before the reference is dropped. Reset re-attaches the
     * node to the root, so the detach afterwards is what finally removes it from the scene.
     * Removing the control stops all per-frame updates.
     */
    fun cleanThrowControl(){
        this.resetForNextThrow()
        node.removeControl(ThrowControl::class.java)
        throwableRootNode.detachChild(node)
        VFXemitter?.killAllParticles()
        VFXemitter?.isEnabled=false
        multiThrowableComponent = null
    }
    /**
     * Only the Vector3f half is read here: the next frame copies it into targetPosition and sets
     * this field back to null. It is also cleared on reset.
     */
    var closestCollisionPairOnShoot:Pair<Pair<Boolean,Float>,Vector3f>? = null
    /**
     * Ignored while a throw is in progress. A null throwTargetPos leaves targetPosition as it was,
     * which after a reset is null. Inside this method the npcData parameter shadows the
     * constructor property, so the emitter comes from the argument, while damage later uses the
     * property. Target fields must be set before this call for the 6x multiplier to apply.
     */
    fun startThrow(throwLaunchPos: Vector3f,
                   throwTargetPos: Vector3f? =null,
                   throwDirection: Vector3f,
                   isVFXNeeded: Boolean,
                   npcData: NPCAbstract
    ){
        if(currentLaunchPosition==null) {
            currentLaunchPosition = throwLaunchPos
            currentThrowDir = throwDirection
            if(throwTargetPos!==null) {
                targetPosition = throwTargetPos
            }
            if(isVFXNeeded){
                // The emitter becomes a child of the node with local-space particles, so the
                // effect moves and turns with the projectile. emitAllParticles fires the whole
                // burst at launch.
                VFXemitter = (this.useDifferentEmitter?:npcData.emitter)
                if(VFXemitter !==null){
                    node.attachChild(VFXemitter)
                    VFXemitter?.setInWorldSpace(false)
                    VFXemitter?.isEnabled = true
                    VFXemitter?.emitAllParticles()
                }
                val potentialSpacialNodes = node
                // With particles the ArrowBall child is hidden; without them it is shown again.
                val arrowBallNode:Spatial? = potentialSpacialNodes.getChild("ArrowBall")
                if(arrowBallNode!==null){
                    arrowBallNode.cullHint = Spatial.CullHint.Always
                }
                // Worked cases: with particles, a non-player NPC holder gives 6 and a mount gives
                // 6. The player holder without the mount flag, or no target, gives 2. Without
                // particles the factor is always 1.
                damageMultFactor = 2.0f

                if(targetNPCHolderNode?.name!="playerHolder"&&targetNPCHolderNode!==null) {
                    damageMultFactor = 6.0f
                } else if (targetHitObjectIsMount) {
                    damageMultFactor = 6.0f
                }
            } else {
                val potentialSpacialNodes = node
                val arrowBallNode:Spatial? = potentialSpacialNodes.getChild("ArrowBall")
                if(arrowBallNode!==null){
                    arrowBallNode.cullHint = Spatial.CullHint.Dynamic
                }
                damageMultFactor = 1.0f
            }
            //reset the throw node alignment to the launch direction
            try{
                // Points the node along the throw direction with Y as up. If lookAt throws, the
                // rotation falls back to identity.
                node.localRotation = Quaternion().lookAt(currentThrowDir, Vector3f.UNIT_Y)
            } catch (cE: Exception){
                node.localRotation = Quaternion()
            }
            if(initialThrowAlignment!==null) {
                // The initial alignment multiplies on the right, so it acts in the model's own
                // frame before the heading rotation.
                node.localRotation = node.localRotation.mult(initialThrowAlignment)
            }
            // The node becomes visible and starts updating only once position, direction and
            // rotation are set.
            node.cullHint = Spatial.CullHint.Dynamic
            val throwControl = node.getControl(ThrowControl::class.java)
            throwControl.isEnabled = true

            // Zero makes the first update place the node at currentLaunchPosition instead of
            // stepping it forward.
            timeSinceLaunch = 0f
            isAttachedToNPCOnHit = false
        }
    }
    /**
     * Seconds after launch at which a non-player NPC or mount target counts as hit. The value -1
     * means unknown: such throws then never register a hit and simply time out. Reset restores -1.
     */
    var estimatedTimeToHit: Float = -1f
    fun isCurrentThrowInProgress(): Boolean{
        return (currentLaunchPosition!==null && currentThrowDir!==null)
    }
    /**
     * False until the frame when the target first counts as reached. From then on, each frame pins
     * the node to the target instead of moving it.
     */
    var isAttachedToNPCOnHit=false
        private set
    /**
     * Height of the impact point above a non-player NPC holder, used to keep the node at that
     * height while it follows the NPC.
     */
    var npcAttachYHeight: Float = 0f
        private set
    /**
     * Offset of the impact point from the mount holder's world position. It is a val updated in
     * place: recomputed for each collision and zeroed on reset.
     */
    val mountAttachLocalPositions = Vector3f(0f,0f,0f)
    /**
     * Returns the instance to its pre-throw state: the node goes back under throwableRootNode,
     * hidden, at the origin with the initial alignment; the emitter is detached, the control
     * disabled, and all target and timing fields cleared. It runs from controlUpdate on timeout
     * and from cleanThrowControl. It also clears the thrower's npcThrowHasBeenCalled flag and the
     * multi-throw in-progress flag.
     */
    fun resetForNextThrow(){
        if(this.targetNPCHolderNode!==null) {
            this.targetNPCHolderNode?.detachChild(node)
        }
        this.targetNPCHolderNode= null
        this.targetNPCGameState = null
        targetHitObjectIsMount = false
        mountType = null
        targetMountGameState = null
        targetMountHolderNode = null
        // Attaches only when the node is not already a direct child of the root.
        if(!throwableRootNode.hasChild(node)){
            throwableRootNode.attachChild(node)
        }
        closestCollisionPairOnShoot = null
        currentLaunchPosition = null
        targetPosition = null
        currentThrowDir = null
        VFXemitter?.isEnabled=false
        VFXemitter?.killAllParticles()
        if(VFXemitter !==null){
            node.detachChild(VFXemitter)
        }
        // Zeroes the emitter offset so the next attach starts from the node's origin.
        VFXemitter?.localTranslation = Vector3f(0f,0f,0f)
        node.cullHint = Spatial.CullHint.Always
        timeSinceLaunch = 0f
        estimatedTimeToHit = -1f
        isAttachedToNPCOnHit = false
        npcAttachYHeight = 0f
        mountAttachLocalPositions.x = 0f
        mountAttachLocalPositions.y = 0f
        mountAttachLocalPositions.z = 0f
        node.localTranslation =Vector3f(0f,0f,0f)
        if(initialThrowAlignment!==null){
            node.localRotation = initialThrowAlignment
        } else {
            node.localRotation = Quaternion()
        }
        val throwControl = node.getControl(ThrowControl::class.java)
        throwControl?.isEnabled = false
        npcData.npcThrowHasBeenCalled = false
        multiThrowableComponent?.isThrowInProgress = false
    }

    /**
     * Per-frame driver of a throw. As an inner class it reads and writes the outer instance's
     * fields directly. startThrow enables it and resetForNextThrow disables it. The setSpatial,
     * clone and isEnabled overrides only call the base implementation.
     */
    private inner class ThrowControl: AbstractControl()
    {
        override fun setSpatial(spatial: Spatial?) {
            super.setSpatial(spatial)
        }
        override fun clone(): Any {
            return super.clone()
        }
        override fun isEnabled(): Boolean {
            return super.isEnabled()
        }

        @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
        override fun controlUpdate(tpf: Float) {
            // A dead player thrower pushes the time past the limit, so this same frame resets the
            // throw.
            if(npcData.holderNode.name=="playerHolder" && npcData.npcGameState.isDead){
                timeSinceLaunch = ThrowableControl.MAX_THROW_DURATION + 10f
            }
            if(timeSinceLaunch>ThrowableControl.MAX_THROW_DURATION){
                resetForNextThrow()
            } else {
                // The point is deep-cloned, so later changes to the collision vector do not move
                // the target. For mounts the offset from the holder is stored: impact (5, 1, 2)
                // with the mount holder at (4, 0, 2) gives (1, 1, 0).
                if(closestCollisionPairOnShoot!==null){
                    targetPosition = Cloner.deepClone(closestCollisionPairOnShoot!!.second)
                    closestCollisionPairOnShoot = null
                    if(targetHitObjectIsMount){
                        if(targetMountHolderNode!==null) {
                            mountAttachLocalPositions.x = targetPosition!!.x - (targetMountHolderNode?.worldTranslation!!.x)
                            mountAttachLocalPositions.y = targetPosition!!.y - (targetMountHolderNode?.worldTranslation!!.y)
                            mountAttachLocalPositions.z = targetPosition!!.z - (targetMountHolderNode?.worldTranslation!!.z)
                        }
                    }
                }
                // Distance is measured against node.localTranslation. An unmounted player target
                // uses its holder's local position, a mounted one uses the first child's world
                // position, and every other case uses targetPosition. Anything missing gives
                // infinity, which never counts as reached.
                val distanceToTarget: Float = if(targetNPCHolderNode?.name=="playerHolder"){
                    if(targetNPCGameState?.isMounted==false){
                        targetNPCHolderNode?.localTranslation?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY
                    } else {
                        targetNPCHolderNode?.getChild(0)?.worldTranslation?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY
                    }
                } else {
                    targetPosition?.distance(node.localTranslation) ?: Float.POSITIVE_INFINITY
                }
                // In the no-target case below, the reach radius scales with speed: at speed factor
                // 160 the node must come within 0.0288 × 160 = 4.608 units of targetPosition.
                var sphericalTargetRadius = 0.0288f
                if(targetNPCHolderNode?.name=="playerHolder") {
                    sphericalTargetRadius = 0.019f
                }
                // There are three tests. A player target is reached within currentSpeedFactor ×
                // 0.019 (240 gives 4.56 units). A non-player NPC or mount target is reached by
                // time, once timeSinceLaunch reaches estimatedTimeToHit. With no target, the
                // distance to targetPosition is checked against the radius above.
                val isTargetReached: Boolean = (if(targetHitObjectIsMount || targetNPCHolderNode!==null){
                    if(targetNPCHolderNode?.name=="playerHolder"){
                        (distanceToTarget != Float.POSITIVE_INFINITY) &&
                                (distanceToTarget <= (currentSpeedFactor)*(0.0190F))
                    } else {
                        if(estimatedTimeToHit == -1f){
                            false
                        } else {
                            timeSinceLaunch >= estimatedTimeToHit
                        }
                    }
                } else {
                    (distanceToTarget != Float.POSITIVE_INFINITY) &&
                            (distanceToTarget <= (currentSpeedFactor)*(sphericalTargetRadius))
                })
                // On the first frame the target counts as reached, this only sets the attach flag
                // and advances time; the node does not move. Pinning and damage start on the next
                // frame.
                if(!isAttachedToNPCOnHit&&isTargetReached){
                    isAttachedToNPCOnHit = true
                    timeSinceLaunch+=tpf
                } else if(currentLaunchPosition!==null && currentThrowDir!==null){
                    if(isAttachedToNPCOnHit){
                        if(targetHitObjectIsMount){
                            // targetPosition is non-null only on the first attached frame, so
                            // damage lands once. It is then cleared and time is set to
                            // MAX_THROW_DURATION/2, leaving the node stuck for about 1.25 s before
                            // reset.
                            targetPosition?.let {
                                node.localTranslation = it.clone()
                                targetMountGameState?.isHitByPlayer = true
                                targetMountGameState?.let {
                                    // Health can drop below zero. The dead flag is set at zero or
                                    // less, and a dead or empty mount takes no further damage.
                                    if(it.currentHealth>0f&&!it.isDead){
                                        it.currentHealth-=(npcData.npcGameState.damageInflictedOnHit*damageMultFactor)
                                    }
                                    if(it.currentHealth<=0f){
                                        it.isDead = true
                                    }
                                }
                                targetPosition = null
                                timeSinceLaunch = ThrowableControl.MAX_THROW_DURATION/2f
                            }
                            targetMountHolderNode?.let {
                                // Every attached frame places the node at the mount holder's
                                // current world position plus the stored offset, so it rides along
                                // with the mount.
                                node.localTranslation = it.worldTranslation.add(mountAttachLocalPositions)
                            }
                        } else {
                            //hit on an NPC or the player
                            targetPosition?.let {
                                node.localTranslation = it.clone()
                                // Height is recorded only for non-player NPC holders; player
                                // targets use a fixed 1.5 offset instead.
                                if(targetNPCHolderNode!==null && targetNPCHolderNode?.name!="playerHolder"){
                                    npcAttachYHeight = it.y - targetNPCHolderNode!!.localTranslation.y
                                }
                                targetNPCGameState?.let { npcGameState ->
                                    npcGameState.isHitByPlayerOrNPC = true
                                    npcGameState.hitAnimToBePlayed = "HitThrowVFX"
                                    var isHitPlayer = false
                                    // For NPC targets the factor is damageMultFactor, halved for
                                    // GUARD1 and GUARD2 (6 becomes 3). For a player target it
                                    // stays 2 only when the thrower's state reports BOSS and
                                    // damageMultFactor > 1; otherwise it is 1.
                                    var modApplyFactor = 2f
                                    if(npcGameState.currentHealth >0f && !npcGameState.isDead){
                                        if(!(targetNPCHolderNode?.name=="playerHolder")) {
                                            //guards take half of the multiplied damage
                                            modApplyFactor = if(npcGameState.isBossOrGuardType== LevelAppStateAbstract.BossAndGuardEnum.GUARD1||npcGameState.isBossOrGuardType== LevelAppStateAbstract.BossAndGuardEnum.GUARD2) {
                                                damageMultFactor/2f
                                            } else {
                                                damageMultFactor
                                            }
                                            isHitPlayer = false
                                        } else {
                                            isHitPlayer = true
                                            if((npcData.npcGameState.isBossOrGuardType== LevelAppStateAbstract.BossAndGuardEnum.BOSS)&&damageMultFactor>1f){
                                                isHitPlayer = true
                                            } else {
                                                modApplyFactor = 1f
                                            }
                                        }
                                        // Thrower holders named "KailashaNandiHolderNode" or
                                        // kailashaNandiNPCHolderNodeName set this flag. It skips
                                        // the armour branch and takes the base damage, with no
                                        // factor, from the target's health.
                                        var shouldDamagePlayerArmour = false
                                        if(npcData.holderNode.name== "KailashaNandiHolderNode"|| npcData.holderNode.name==KailashaNandiNPC.kailashaNandiNPCHolderNodeName) {
                                            shouldDamagePlayerArmour = true
                                        }
                                        // A player hit with armour donned and a non-null armour
                                        // health value sends damage to the armour instead of
                                        // health, scaled by damageMultFactor: a base of 10 with
                                        // factor 2 takes 20 off the armour.
                                        if(!shouldDamagePlayerArmour&&isHitPlayer && appMain.gameplayViewModel.isArmourDonned && appMain.gameplayViewModel.currentDonnedArmourHealth.value!==null){
                                            val damageInflictedOnArmour = npcData.npcGameState.damageInflictedOnHit*damageMultFactor
                                            appMain.updateArmourHealthHelper(damageInflictedOnArmour)
                                        } else {
                                            if(shouldDamagePlayerArmour){
                                                //apply the base damage without any multiplier
                                                npcGameState.currentHealth-=(npcData.npcGameState.damageInflictedOnHit)
                                            } else {
                                                // Example: a GUARD1 hit with damageMultFactor 6 and
                                                // a base of 10 gives factor 3 and removes 30 health.
                                                npcGameState.currentHealth-=(npcData.npcGameState.damageInflictedOnHit*modApplyFactor)
                                            }
                                        }
                                        // Refreshes the HUD as integer percentages, truncated:
                                        // 74.9 of 100 health shows 74. A boss target also reports
                                        // its own percentage alongside the player's.
                                        if(isHitPlayer|| npcGameState.isBossOrGuardType == LevelAppStateAbstract.BossAndGuardEnum.BOSS){
                                            val appMainPlayerGameState = appMain.playerCharacterControl.npcData.npcGameState
                                            if(isHitPlayer) {
                                                appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                                                    score = (appMainPlayerGameState.currentHealth * 100f / appMainPlayerGameState.MAX_HEALTH).toInt(),
                                                    bossHealthScore = null
                                                )
                                            } else {
                                                appMain.gameplayViewModel.setCurrentPlayerHealthScore(
                                                    score = (appMainPlayerGameState.currentHealth * 100f / appMainPlayerGameState.MAX_HEALTH).toInt(),
                                                    bossHealthScore = (npcGameState.currentHealth * 100f / npcGameState.MAX_HEALTH).toInt()
                                                )
                                            }
                                        }
                                    }
                                }
                                // Same single-hit rule as for mounts: clearing targetPosition
                                // stops further damage, and the half-duration time keeps the node
                                // attached for the remaining time.
                                targetPosition = null
                                timeSinceLaunch = ThrowableControl.MAX_THROW_DURATION/2f
                            }
                            //keep the throwable following the target holder node position
                            if(targetNPCHolderNode?.name=="playerHolder") {
                                // After the hit the node follows the target every frame. It sits
                                // 1.5 units above a player holder (or above its first child's
                                // world position when mounted), or npcAttachYHeight above an NPC
                                // holder. If getChild throws, the holder's own position is used;
                                // with no targetNPCGameState, the node stays where it hit.
                                targetNPCGameState?.let {
                                    node.localTranslation = if (it.isMounted) {
                                        try{
                                            targetNPCHolderNode?.getChild(0)?.worldTranslation?.add(0f, 1.5f, 0f)
                                        } catch(dE: Exception){
                                            targetNPCHolderNode?.localTranslation?.add(0f, 1.5f, 0f)
                                        }
                                    } else {
                                        targetNPCHolderNode?.localTranslation?.add(0f, 1.5f, 0f)
                                    }
                                }
                            } else {
                                targetNPCGameState?.let {
                                    node.localTranslation = if (it.isMounted) {
                                        try{
                                            targetNPCHolderNode?.getChild(0)?.worldTranslation?.add(0f, npcAttachYHeight, 0f)
                                        } catch(dE: Exception){
                                            targetNPCHolderNode?.localTranslation?.add(0f, npcAttachYHeight, 0f)
                                        }
                                    } else {
                                        targetNPCHolderNode?.localTranslation?.add(0f, npcAttachYHeight, 0f)
                                    }
                                }

                            }
                        }
                    } else{
                        // Movement is capped at 0.028 s per frame, so a slow frame cannot jump
                        // far: tpf 0.05 at speed 160 moves 4.48 units instead of 8. The clock
                        // below still advances by the real tpf.
                        var deltaProgress = tpf
                        if(deltaProgress>0.028f){
                            deltaProgress = 0.028f
                        }
                        // NONE leaves the node in place while time still runs out.
                        when(currentThrowableType){
                            ThrowableType.DANDAARROWTHROW -> {
                                throwSimple(deltaProgress)
                            }
                            ThrowableType.ROTATINGTHROW ->
                            {
                                throwRotating(deltaProgress)
                            }
                            ThrowableType.CHAKRATHROW -> {
                                throwChakra(deltaProgress)
                            }
                            ThrowableType.ROTATINGTHROWZ ->
                            {
                                throwRotatingZ(deltaProgress)
                            }
                            ThrowableType.ROTATINGCHAKRATHROWZ -> {
                                throwChakraZ(deltaProgress)
                            }
                            ThrowableType.NONE -> {

                            }
                        }
                    }
                    timeSinceLaunch+=tpf
                }
            }
        }

        override fun controlRender(rm: RenderManager, vp: ViewPort) {
        }
        /**
         * Moves in a straight line. The first update, with time still zero, places the node at the
         * launch point. Later updates add the normalized direction times tpf × speed; for example,
         * speed 240 with tpf 0.016 moves 3.84 units.
         */
        private fun throwSimple(tpf: Float){
            if(timeSinceLaunch==0f){
                node.localTranslation = currentLaunchPosition
            } else {
                node.localTranslation = node.localTranslation
                    .add(currentThrowDir!!
                        .normalize()
                        .mult(
                            tpf*currentSpeedFactor
                        )
                    )
            }
        }
        /**
         * Adds spin about the local X axis at throwableRotationInDegreeFactor degrees per second,
         * converted to radians: tpf 0.02 turns 14.4 degrees.
         */
        private fun throwRotating(tpf: Float){
            throwSimple(tpf)
            node.rotate(tpf* ThrowableControl.throwableRotationInDegreeFactor*FastMath.DEG_TO_RAD,0f,0f)
        }
        /**
         * Same step as throwRotating, but spinning about Z instead of X.
         */
        private fun throwRotatingZ(tpf: Float){
            throwSimple(tpf)
            node.rotate(0f,0f,tpf* ThrowableControl.throwableRotationInDegreeFactor*FastMath.DEG_TO_RAD)
        }
        /**
         * Spins about Z at the chakra rate: tpf 0.02 turns 282.84 degrees in that frame.
         */
        private fun throwChakraZ(tpf: Float){
            throwSimple(tpf)
            node.rotate(0f,0f,tpf* ThrowableControl.throwableChakraRotationInDegreeFactor*FastMath.DEG_TO_RAD)
        }
        /**
         * Spins about Y at the chakra rate.
         */
        private fun throwChakra(tpf: Float){
            throwSimple(tpf)
            node.rotate(0f,tpf* ThrowableControl.throwableChakraRotationInDegreeFactor*FastMath.DEG_TO_RAD,0f)
        }
    }

    /**
     * MAX_THROW_DURATION is measured in seconds of timeSinceLaunch; half of it is the restart
     * point after a hit. emptyNodeNameBase must match the prefix used when the placeholder node is
     * named.
     */
    companion object {
        const val MAX_NUM_THROWABLE_PLAYER = 4
        const val throwableChakraRotationInDegreeFactor: Float = 14142f
        const val throwableRotationInDegreeFactor: Float = 720f
        const val throwableArrowSpeedFactor: Float = 160f
        const val playerThrowableArrowSpeedFactor: Float = 240f
        const val playerThrowableMaceSpeedFactor: Float = 180f
        const val throwableOtherObjectSpeedFactor: Float = 160f
        const val throwableNPCOwner = "NPC"
        const val playerMovementMarginToAvoidHit: Float = 1.0F
        const val emptyNodeNameBase = "EmptyVFXNode"
        const val MAX_THROW_DURATION: Float = 2.5f
    }
    enum class ThrowableType(type: Int){
        DANDAARROWTHROW(0),
        ROTATINGTHROW(1),
        CHAKRATHROW(2),
        ROTATINGCHAKRATHROWZ(5),
        ROTATINGTHROWZ(4),
        NONE(3);
        companion object {
            /**
             * Maps a weapon to its flight style. Bow weapons plus TIGERDAANAVWEAPON fly straight,
             * the listed maces and swords spin about X, SWARGAENTRYARMYWEAPON spins about Z, and
             * the listed chakras and blades spin about Y. Anything else falls back to straight
             * flight. It never returns ROTATINGCHAKRATHROWZ or NONE.
             */
            fun getThrowableTypeFromWeaponType(
                weaponType: WeaponType
            ): ThrowableType {
                return if (((WeaponType.listOfBowTypeWeapons) + (WeaponType.TIGERDAANAVWEAPON)).contains(weaponType)) {
                    ThrowableType.DANDAARROWTHROW
                } else if (
                    arrayOf(
                        WeaponType.SPIKEDMACE,
                        WeaponType.VARAHAWEAPON,
                        WeaponType.DAITYABOSSMACEWEAPON,
                        WeaponType.KISHKINDHAMACE,
                        WeaponType.KISHKINDHABAALIMACE,
                        WeaponType.KUBERAMACE,
                        WeaponType.SIMPLEMACE,
                        WeaponType.ROTATINGMACE,
                        WeaponType.SIMPLESWORD,
                        WeaponType.FANCYSWORD
                    ).contains(weaponType)
                ) {
                    ThrowableType.ROTATINGTHROW
                } else if (
                    arrayOf(WeaponType.SWARGAENTRYARMYWEAPON).contains(weaponType)
                ) {
                    ThrowableType.ROTATINGTHROWZ
                } else if (
                    arrayOf(
                        WeaponType.HAIHAYASARJUNACHAKRA,
                        WeaponType.HAIHAYASARMYCHAKRA,
                        WeaponType.Chakra,
                        WeaponType.SURYADEVASTRACHAKRA,
                        WeaponType.SURYADEVAWEAPON,
                        WeaponType.VAYUDEVABLADE,
                        WeaponType.VAYUDEVAWEAPON
                    ).contains(weaponType)
                ) {
                    ThrowableType.CHAKRATHROW
                } else {
                    ThrowableType.DANDAARROWTHROW
                }
            }
        }
    }
}
