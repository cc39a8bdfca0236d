/*
 * Enumerates weapon kinds and, in the companion object, groups them into fixed lists and maps them
 * to model asset paths and attachment transforms. The membership checks test a weapon against
 * those lists. getAssetNameForThrowableControl uses the bow-or-arrow check to choose between two
 * paths: an arrow model picked per type and by the age string passed in, or a plain lookup in
 * mapOfWeaponTypeToAssetName. The lists, maps and shared Transform are built together when the
 * companion object is first used. The collections are read-only, but the Transform inside them is
 * mutable.
 */
package com.obraro.legendsofraavana.game.EnumTypes

import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector3f

/**
 * The integer is only a constructor parameter, not a property, and values repeat (14 for
 * FANCYSWORD and Danda, 17, 18, and 51 for three members), so it cannot identify a member; compare
 * members by identity.
 */
enum class WeaponType(type:Int) {
    SIMPLESWORD(0),
    SIMPLEBOW(1),
    SIMPLEARROW(2),
    FANCYBOW(3),
    FANCYARROW(4),
    KISHKINDHABOW(5),
    KISHKINDHAARROW(6),
    KUBERABOW(7),
    KUBERAARROW(8),
    BowFireArrow(10),
    FireArrow2(51),
    ArrowGreenEnergyBalls(52),
    ArrowCrystalBall(53),
    ArrowWaterBall(54),
    ArrowElectricityBall(55),
    SIMPLEMACE(11),
    SPIKEDMACE(12),
    ROTATINGMACE(13),
    FANCYSWORD(14),
    Danda(14),
    Chakra(15),
    NIVATKAVACHASMACE(16),
    NIVATKAVACHASCREEPERWEAPON(17),
    NIVATKAVACHASBOSSDANDA(18),
    TIGERDAANAVWEAPON(17),
    VARAHAWEAPON(18),
    DAITYABOSSWEAPON(19),
    DAITYABOSSMACEWEAPON(20),
    KUBERAMACE(21),
    KAILASHAARMYWEAPON(22),
    KAILASHANANDIDANDA(23),
    KAILASHASHIVATRISHUL(24),
    KISHKINDHAMACE(25),
    KISHKINDHABAALIMACE(51),
    HAIHAYASARMYWEAPON(26),
    HAIHAYASARMYCHAKRA(27),
    HAIHAYASARJUNAWEAPON(28),
    HAIHAYASARJUNACHAKRA(29),
    YAKSHAARMYWEAPON(30),
    YAKSHAGUARDIANDANDA(31),
    YAMABUFFALOWEAPON(32),
    YAMALIZARDDUMMYWEAPONFORVFX(33),
    YAMADEVADANDA(34),
    SWARGAENTRYARMYWEAPON(35),
    AGNIARMYDANDA(36),
    AGNIDEVAWEAPON(37),
    VAYUARMYWEAPON(38),
    VAYUARMYBLADE(39),
    VAYUDEVAWEAPON(40),
    VAYUDEVABLADE(41),
    VARUNAARMYWEAPON(42),
    VARUNAARMYWEAPONTOOTH(43),
    VARUNADEVAWEAPON(44),
    SURYADEVAWEAPON(45),
    SURYADEVACHAKRA(46),
    SURYADEVASTRACHAKRA(51),
    INDRADEVAWEAPON(47),
    INDRADEVAWEAPONSTATICBOLT(48),
    COMMONSHOCKWAVE(49),
    FLATWARPSHOCKWAVE(50),
    BRAHMAARMOUR(56),
    NONE(160);

    companion object{
        /**
         * Holds six plain and fire arrows only; every bow and the four ball arrows such as
         * ArrowWaterBall are left out, unlike listOfBowTypeWeapons.
         */
        val arrowTypeWeaponsList = arrayOf(
            SIMPLEARROW,
            FANCYARROW,
            KISHKINDHAARROW,
            KUBERAARROW,
            BowFireArrow,
            FireArrow2
        )

        /**
         * Linear contains over the six-entry array, e.g. FANCYARROW gives true while
         * ArrowWaterBall and SIMPLEBOW give false.
         */
        fun isWeaponAnArrowType(weaponType:WeaponType):Boolean{
            return if(arrowTypeWeaponsList.contains(weaponType)){
                true
            }else{
                false
            }
        }

        /**
         * Fourteen types: the four bows, the plain, regional and fire arrows, and the four ball
         * arrows; this list decides which branch getAssetNameForThrowableControl takes.
         */
        val listOfBowTypeWeapons = listOf(
            BowFireArrow,
            SIMPLEARROW,
            SIMPLEBOW,
            FANCYBOW,
            FANCYARROW,
            FireArrow2,
            ArrowElectricityBall,
            ArrowWaterBall,
            ArrowGreenEnergyBalls,
            ArrowCrystalBall,
            KUBERABOW,
            KUBERAARROW,
            KISHKINDHAARROW,
            KISHKINDHABOW
        )
        /**
         * E.g. ArrowCrystalBall gives true, SIMPLEMACE gives false.
         */
        fun isWeaponBowOrArrowType(weaponType:WeaponType):Boolean{
            return if(listOfBowTypeWeapons.contains(weaponType)){
                true
            }else{
                false
            }
        }

        /**
         * The four bows with no arrows, a subset of listOfBowTypeWeapons.
         */
        val listOfBowOnlyWeapons = listOf(
            SIMPLEBOW,
            FANCYBOW,
            KISHKINDHABOW,
            KUBERABOW
        )
        /**
         * E.g. KUBERABOW gives true but KUBERAARROW gives false.
         */
        fun isWeaponBowOnlyType(weaponType:WeaponType):Boolean{
            return if(listOfBowOnlyWeapons.contains(weaponType)){
                true
            }else{
                false
            }
        }

        /**
         * Plain and fancy bows with their arrows, without the Kishkindha and Kubera kinds.
         */
        val listOfSimpleArrowOfPlayer = listOf(
            SIMPLEARROW,
            SIMPLEBOW,
            FANCYBOW,
            FANCYARROW
        )

        /**
         * Returns a model path or null. Bow and arrow types always get a non-null arrow path from
         * the when block. Other types get their map entry, which is null for types without one,
         * such as SIMPLESWORD, Chakra, COMMONSHOCKWAVE or NONE. currentAge is compared as an exact
         * string, so any value but "KingRaavana" counts as young.
         */
        fun getAssetNameForThrowableControl(weaponType:WeaponType,currentAge:String="YoungRaavana"):String? {
            return if(isWeaponBowOrArrowType(weaponType))// bow or arrow: pick the arrow model to throw
                when(weaponType){
                    FANCYBOW -> {
                        "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o"
                    }
                    // Only "KingRaavana" yields the fancy arrow, so FANCYARROW with the default
                    // age also yields SimpleArrowRaavana.j3o.
                    SIMPLEBOW , FANCYARROW -> {
                        if(currentAge != "KingRaavana")
                            "Models/Raavana/RaavanaYoung/SimpleArrowRaavana.j3o"
                        else
                            "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o"
                    }
                    KISHKINDHABOW -> {
                        "Models/Kishkindha/LevelNpc/KishkindhaArrow.j3o"
                    }
                    // The regional bow picks its regional arrow, but KUBERAARROW, KISHKINDHAARROW
                    // and SIMPLEARROW fall to the final else and get SimpleArrowRaavana.j3o at any
                    // age.
                    KUBERABOW -> {
                        "Models/Kubera Lanka/LevelNpc/KuberaArmyArrow.j3o"
                    }
                    // Same age rule as SIMPLEBOW: ArrowWaterBall with "KingRaavana" gives
                    // FancyArrowRaavana.j3o, with "YoungRaavana" SimpleArrowRaavana.j3o, even
                    // though the map lists the fancy arrow for it.
                    BowFireArrow, FireArrow2, ArrowGreenEnergyBalls, ArrowWaterBall, ArrowElectricityBall, ArrowCrystalBall ->{
                        if(currentAge == "KingRaavana")
                            "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o"
                        else
                            "Models/Raavana/RaavanaYoung/SimpleArrowRaavana.j3o"
                    }
                    else ->{
                        "Models/Raavana/RaavanaYoung/SimpleArrowRaavana.j3o"
                    }
                }
            else{
                // Only non-bow types reach this lookup, so the map's bow and arrow entries are
                // never read by this method.
                mapOfWeaponTypeToAssetName[weaponType]
            }

        }

        /**
         * Several types share one file, e.g. SIMPLEMACE and KUBERAMACE, Danda and
         * DAITYABOSSWEAPON, INDRADEVAWEAPON and INDRADEVAWEAPONSTATICBOLT; types left out, such as
         * FANCYSWORD or YAMALIZARDDUMMYWEAPONFORVFX, give null.
         */
        public val mapOfWeaponTypeToAssetName =
            mapOf(
                SIMPLEMACE to "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceWeapon.j3o",
                SPIKEDMACE to "Models/The Penance/LevelNpc/DaityasBossSpikedMace.j3o",
                Danda to "Models/The Penance/LevelNpc/DaityasBossDanda.j3o",
                SIMPLEBOW to "Models/Raavana/RaavanaYoung/SimpleRiggedBow.j3o",
                FANCYBOW to "Models/Raavana/RaavanaKing/FancyBowRigged.j3o",
                SIMPLEARROW to "Models/Raavana/RaavanaYoung/SimpleArrowRaavana.j3o",
                FANCYARROW to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                BowFireArrow to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                FireArrow2 to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                ArrowGreenEnergyBalls to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                ArrowCrystalBall to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                ArrowWaterBall to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                ArrowElectricityBall to "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o",
                KISHKINDHAARROW to "Models/Kishkindha/LevelNpc/KishkindhaArrow.j3o",
                KISHKINDHABOW to "Models/Kishkindha/LevelNpc/KishkindhaBowArrow.j3o",
                KUBERABOW to "Models/Kubera Lanka/LevelNpc/KuberaArmyBow.j3o",
                KUBERAARROW to "Models/Kubera Lanka/LevelNpc/KuberaArmyArrow.j3o",
                NIVATKAVACHASMACE to "Models/NivatKavachas/LevelNpc/NivatKavachasGada.j3o",
                NIVATKAVACHASBOSSDANDA to "Models/NivatKavachas/LevelNpc/NivatkavachBossDanda.j3o",
                NIVATKAVACHASCREEPERWEAPON to "Models/NivatKavachas/LevelNpc/CreeperWeapon.j3o",
                TIGERDAANAVWEAPON to "Models/The Penance/LevelNpc/TigerDaanavWeapon.j3o",
                VARAHAWEAPON to "Models/The Penance/LevelNpc/VarahaRoopWeapon.j3o",
                DAITYABOSSWEAPON to "Models/The Penance/LevelNpc/DaityasBossDanda.j3o",
                DAITYABOSSMACEWEAPON to "Models/The Penance/LevelNpc/DaityasBossSpikedMace.j3o",
                KUBERAMACE to "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceWeapon.j3o",
                KAILASHAARMYWEAPON to "Models/Kailasha/LevelNpc/KailashaArmyDanda.j3o",
                KAILASHANANDIDANDA to "Models/Kailasha/LevelNpc/KailashaNandiWeapon.j3o",
                KAILASHASHIVATRISHUL to "Models/Kailasha/LevelNpc/KailashaShivaTrishul.j3o",
                KISHKINDHAMACE to "Models/Kishkindha/LevelNpc/KishkindhaVaanarMace.j3o",
                KISHKINDHABAALIMACE to "Models/Kishkindha/LevelNpc/KishkindhaBaaliMace.j3o",
                HAIHAYASARMYWEAPON to "Models/Haihayas/LevelNpc/HaihayasChakraWeapon.j3o",
                HAIHAYASARMYCHAKRA to "Models/Haihayas/LevelNpc/HaihayasChakra.j3o",
                HAIHAYASARJUNAWEAPON to "Models/Haihayas/LevelNpc/HaihayasArjunaChakraSword.j3o",
                HAIHAYASARJUNACHAKRA to "Models/Haihayas/LevelNpc/HaihayasArjunaChakra.j3o",
                YAKSHAARMYWEAPON to "Models/Yaksha Kingdom/LevelNpc/YakshaArmyDanda.j3o",
                YAKSHAGUARDIANDANDA to "Models/Yaksha Kingdom/LevelNpc/YakshaArmyDanda.j3o",
                YAMABUFFALOWEAPON to "Models/Yama Lok/LevelNpc/YamaBuffaloArmyWeapon.j3o",
                YAMADEVADANDA to "Models/Yama Lok/LevelNpc/YamaDevaDanda.j3o",
                SWARGAENTRYARMYWEAPON to "Models/Swarga Lok/EntryIsland/LevelNpc/SwargaEntryArmyDanda.j3o",
                AGNIARMYDANDA to "Models/Swarga Lok/AgniLok/LevelNpc/AgniArmyWeapon.j3o",
                AGNIDEVAWEAPON to "Models/Swarga Lok/AgniLok/LevelNpc/AgniDevaWeapon.j3o",
                VAYUARMYWEAPON to "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmyDanda.j3o",
                VAYUARMYBLADE to "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmyDandaBlade.j3o",
                VAYUDEVAWEAPON to "Models/Swarga Lok/VayuLok/LevelNpc/VayuDevaDanda.j3o",
                VAYUDEVABLADE to "Models/Swarga Lok/VayuLok/LevelNpc/VayuDevaDandaBlade.j3o",
                VARUNAARMYWEAPON to "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmyWeapon.j3o",
                VARUNAARMYWEAPONTOOTH to "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmyWeaponTooth.j3o",
                VARUNADEVAWEAPON to "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaDevaDanda.j3o",
                SURYADEVAWEAPON to "Models/Swarga Lok/IndraLok/LevelNpc/SuryaDevaWeapon.j3o",
                SURYADEVACHAKRA to "Models/Swarga Lok/IndraLok/LevelNpc/SuryaChakra.j3o",
                SURYADEVASTRACHAKRA to "Models/Swarga Lok/IndraLok/LevelNpc/SuryaAstraChakra.j3o",
                INDRADEVAWEAPON to "Models/Swarga Lok/IndraLok/LevelNpc/IndraDevaWeapon.j3o",
                INDRADEVAWEAPONSTATICBOLT to "Models/Swarga Lok/IndraLok/LevelNpc/IndraDevaWeapon.j3o"
            )

        /**
         * A single mutable Transform, not a copy per weapon, so a change made through one map
         * entry shows up for all three maces.
         */
        val simpleMaceTransforms =
            Transform().apply {
                    // jME's fromAngles takes X, Y, Z in radians: -HALF_PI about X, -2.9662306
                    // about Y, none about Z.
                    setRotation(Quaternion().fromAngles(-FastMath.HALF_PI,-2.9662306f,0f))
                // Small offset, mostly +0.11 along Y.
                setTranslation(Vector3f(0.0000548000f,+0.11005111f,-0.00014470f))
            }
        /**
         * Only three weapons have an entry; any other type returns null, which callers must
         * handle.
         */
        val mapOfWeaponTypeToTransforms = mapOf(
            SIMPLEMACE to simpleMaceTransforms,
            SPIKEDMACE to simpleMaceTransforms,
            Danda to simpleMaceTransforms
        )
    }
}
