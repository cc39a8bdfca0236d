package com.obraro.legendsofraavana.data

import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.game.EnumTypes.VFXType

/**
 * This class store the data for the particle effect for different types of weapons.
 */
data class WeaponsParticleEffectsData(
    val vfxType: VFXType,
    val numParticles: Int,
    val particlesSpriteSheetAddress: String,
    val spriteSizeX: Int,
    val spriteSizeY: Int,
    val lowLifetime: Float,
    val highLifetime: Float,
    val startSize: Float,
    val endSize: Float,
    val particlesPerSec: Float,
    var initialVelocity: Vector3f = Vector3f.ZERO,
    var startColor: ColorRGBA = ColorRGBA.White,
    var endColor: ColorRGBA = ColorRGBA.White,
    val isOneTimeEffect: Boolean
)
