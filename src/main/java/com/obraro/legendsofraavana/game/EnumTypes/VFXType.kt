/*
 * Lists the visual effect kinds, each with an integer code, and keeps in the companion the
 * particle settings for the kinds that have them. Callers look a type up in
 * mapOfVFXTypeToParticleData and get null for any type left out. Each sprite sheet path is the
 * shared LegendsOfRaavana.spriteSheetBaseAddress plus a file name, joined once when the map is
 * built.
 */
package com.obraro.legendsofraavana.game.EnumTypes

import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.data.WeaponsParticleEffectsData
import com.obraro.legendsofraavana.game.LegendsOfRaavana

/**
 * Only NONE has vfx 0; every other type gets its own clone of the particle material, so setting
 * one type's sprite sheet never changes another's.
 */
enum class VFXType(val vfx:Int){
    /**
     * Codes are written out, 0 to 16 in declaration order with none repeated, so vfx equals the
     * ordinal. Inserting an entry keeps the written codes but breaks that equality for every entry
     * after it.
     */
    NONE(0),
    FIRE(1),
    AURA(2),
    SMOKE(3),
    BLOODSPLATTER(4),
    /**
     * BLOODSPLATTER borrows the FireArrow entry, so changing that entry changes both effects.
     */
    FireArrow(5),
    FireArrow2(6),
    GreenEnergyBalls(7),
    WaterBall(8),
    CrystalBall(9),
    ElectricityBall(10),
    ElectricSparks(11),
    /**
     * DirtShockwave and FlatWarpShockwave are the only entries built with isOneTimeEffect = true;
     * the TornadoShockwave entry is set to keep emitting.
     */
    DirtShockwave(12),
    FlatWarpShockwave(13),
    TornadoShockwave(14),
    StaticBolt(15),
    /**
     * The semicolon ends the entry list and is required because the companion object follows.
     */
    SUNFIREBALL(16);

    /**
     * The map holds 13 entries, one for each type except NONE, FIRE, AURA and BLOODSPLATTER, and
     * each entry's first argument repeats its key. mapOf keeps them in written order, and through
     * this Map type they cannot be changed afterwards.
     */
    companion object {
        /**
         * Shockwaves are one-time effects: all particles are emitted at once and grow from
         * startSize to endSize, so DirtShockwave ends 30 units wide each way (the player's blast
         * radius) and FlatWarpShockwave 60 (the bosses' blast radius). The others ride on a
         * thrown weapon and keep emitting at particlesPerSec while it flies. FIRE, AURA, NONE and
         * BLOODSPLATTER have no entry; the blood splatter borrows the FireArrow entry.
         */
        val mapOfVFXTypeToParticleData = mapOf(
            SMOKE to WeaponsParticleEffectsData(SMOKE, 20, LegendsOfRaavana.spriteSheetBaseAddress + "Smoke.png", 4, 4,
                1.5f, 2.5f, 1f, 3f, 8f, Vector3f(0f, 1f, 0f), ColorRGBA(0.6f, 0.6f, 0.6f, 0.6f), ColorRGBA(0.3f, 0.3f, 0.3f, 0f), isOneTimeEffect = false),
            FireArrow to WeaponsParticleEffectsData(FireArrow, 30, LegendsOfRaavana.spriteSheetBaseAddress + "FireArrow.png", 2, 2,
                0.2f, 0.4f, 0.6f, 0.1f, 60f, Vector3f.ZERO, ColorRGBA(1f, 0.6f, 0.1f, 1f), ColorRGBA(1f, 0f, 0f, 0f), isOneTimeEffect = false),
            FireArrow2 to WeaponsParticleEffectsData(FireArrow2, 30, LegendsOfRaavana.spriteSheetBaseAddress + "FireArrow2.png", 2, 2,
                0.2f, 0.4f, 0.8f, 0.1f, 60f, Vector3f.ZERO, ColorRGBA(1f, 0.9f, 0.4f, 1f), ColorRGBA(1f, 0.3f, 0f, 0f), isOneTimeEffect = false),
            GreenEnergyBalls to WeaponsParticleEffectsData(GreenEnergyBalls, 20, LegendsOfRaavana.spriteSheetBaseAddress + "GreenEnergyBalls.png", 4, 4,
                0.3f, 0.5f, 1.2f, 0.4f, 40f, Vector3f.ZERO, ColorRGBA(0.3f, 1f, 0.3f, 1f), ColorRGBA(0f, 0.5f, 0f, 0f), isOneTimeEffect = false),
            WaterBall to WeaponsParticleEffectsData(WaterBall, 20, LegendsOfRaavana.spriteSheetBaseAddress + "WaterBall.png", 4, 4,
                0.3f, 0.5f, 1.2f, 0.4f, 40f, Vector3f.ZERO, ColorRGBA(0.4f, 0.7f, 1f, 1f), ColorRGBA(0f, 0.2f, 1f, 0f), isOneTimeEffect = false),
            CrystalBall to WeaponsParticleEffectsData(CrystalBall, 20, LegendsOfRaavana.spriteSheetBaseAddress + "CrystalBall.png", 4, 4,
                0.3f, 0.5f, 1.2f, 0.4f, 40f, Vector3f.ZERO, ColorRGBA(0.8f, 1f, 1f, 1f), ColorRGBA(0.5f, 0.5f, 1f, 0f), isOneTimeEffect = false),
            ElectricityBall to WeaponsParticleEffectsData(ElectricityBall, 20, LegendsOfRaavana.spriteSheetBaseAddress + "ElectricityBall.png", 4, 4,
                0.2f, 0.4f, 1.2f, 0.5f, 50f, Vector3f.ZERO, ColorRGBA(0.7f, 0.7f, 1f, 1f), ColorRGBA(0.4f, 0f, 1f, 0f), isOneTimeEffect = false),
            ElectricSparks to WeaponsParticleEffectsData(ElectricSparks, 10, LegendsOfRaavana.spriteSheetBaseAddress + "ElectricSparks.png", 4, 4,
                0.1f, 0.2f, 0.8f, 0.2f, 30f, Vector3f.ZERO, ColorRGBA(1f, 1f, 0.6f, 1f), ColorRGBA(0.5f, 0.5f, 1f, 0f), isOneTimeEffect = false),
            DirtShockwave to WeaponsParticleEffectsData(DirtShockwave, 3, LegendsOfRaavana.spriteSheetBaseAddress + "DirtShockwave.png", 1, 1,
                0.8f, 0.8f, 1f, 30f, 0f, Vector3f.ZERO, ColorRGBA(0.6f, 0.45f, 0.3f, 1f), ColorRGBA(0.4f, 0.3f, 0.2f, 0f), isOneTimeEffect = true),
            FlatWarpShockwave to WeaponsParticleEffectsData(FlatWarpShockwave, 3, LegendsOfRaavana.spriteSheetBaseAddress + "FlatWarpShockwave.png", 1, 1,
                1f, 1f, 1f, 60f, 0f, Vector3f.ZERO, ColorRGBA(0.6f, 0.8f, 1f, 1f), ColorRGBA(0.2f, 0.4f, 1f, 0f), isOneTimeEffect = true),
            TornadoShockwave to WeaponsParticleEffectsData(TornadoShockwave, 20, LegendsOfRaavana.spriteSheetBaseAddress + "TornadoShockwave.png", 4, 4,
                0.4f, 0.6f, 2f, 6f, 30f, Vector3f.ZERO, ColorRGBA(0.8f, 0.8f, 0.8f, 0.8f), ColorRGBA(0.5f, 0.5f, 0.5f, 0f), isOneTimeEffect = false),
            StaticBolt to WeaponsParticleEffectsData(StaticBolt, 10, LegendsOfRaavana.spriteSheetBaseAddress + "StaticBolt.png", 4, 4,
                0.1f, 0.2f, 1.5f, 0.5f, 40f, Vector3f.ZERO, ColorRGBA(0.9f, 0.9f, 1f, 1f), ColorRGBA(0.3f, 0.3f, 1f, 0f), isOneTimeEffect = false),
            SUNFIREBALL to WeaponsParticleEffectsData(SUNFIREBALL, 30, LegendsOfRaavana.spriteSheetBaseAddress + "SunFireBall.png", 4, 4,
                0.3f, 0.5f, 2f, 0.6f, 60f, Vector3f.ZERO, ColorRGBA(1f, 0.8f, 0.2f, 1f), ColorRGBA(1f, 0.2f, 0f, 0f), isOneTimeEffect = false)
        )
    }
}
