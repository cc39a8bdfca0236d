/*
 * Holds the asset paths and mini-map geometry the game looks up by level: leaf materials reached
 * by a negative material index, the material for each weapon model, a centre point and a square
 * span for each level's map image, and a function that builds the path of that image. The centre
 * points and the spans are two parallel runs of thirteen values each, eight for levels 1 to 8 and
 * five for the sub-levels of level 9. Nothing here changes at run time, so the values can be read
 * from any thread and in any order.
 */
package com.obraro.legendsofraavana.game

import com.jme3.math.Vector2f

/**
 * Leaf materials picked by a negative material index of a level scene: -1 gives entry 0, -6 gives
 * entry 5. The first two are opaque; from -3 on the level scene loader blends them.
 */
val bushesLeafMatArray = arrayOf(
    "Materials/Generated/TreesAndBush/BushLeaf1.j3m",
    "Materials/Generated/TreesAndBush/BushLeaf2.j3m",
    "Materials/Generated/TreesAndBush/BushLeaf3.j3m",
    "Materials/Generated/TreesAndBush/BushLeaf4.j3m",
    "Materials/Generated/TreesAndBush/BushLeaf5.j3m",
    "Materials/Generated/TreesAndBush/BushLeaf6.j3m"
)

/**
 * Each weapon model gets the material of the character that carries it: the player's bows and
 * arrows the young or king Raavana material, an NPC's weapon its own weapon material where the NPC
 * has one (additionalMaterial), else the NPC's common material.
 */
val mapOfWeaponAssetToMaterialName = mapOf(
    "Models/Raavana/RaavanaYoung/SimpleRiggedBow.j3o" to "Materials/Generated/Raavana/RaavanaYoung.j3m",
    "Models/Raavana/RaavanaYoung/SimpleArrowRaavana.j3o" to "Materials/Generated/Raavana/RaavanaYoung.j3m",
    "Models/Raavana/RaavanaKing/FancyBowRigged.j3o" to "Materials/Generated/Raavana/RaavanaKing.j3m",
    "Models/Raavana/RaavanaKing/FancyArrowRaavana.j3o" to "Materials/Generated/Raavana/RaavanaKing.j3m",
    "Models/NivatKavachas/LevelNpc/NivatKavachasGada.j3o" to "Materials/Generated/Nivatkavachas/Vav.j3m",
    "Models/NivatKavachas/LevelNpc/NivatkavachBossDanda.j3o" to "Materials/Generated/Nivatkavachas/NivatkavachasBoss.j3m",
    "Models/NivatKavachas/LevelNpc/CreeperWeapon.j3o" to "Materials/Generated/Nivatkavachas/Bark.j3m",
    "Models/The Penance/LevelNpc/DaityasBossSpikedMace.j3o" to "Materials/Generated/The Penance/DaityaBossDanda.j3m",
    "Models/The Penance/LevelNpc/DaityasBossDanda.j3o" to "Materials/Generated/The Penance/DaityaBossDanda.j3m",
    "Models/The Penance/LevelNpc/TigerDaanavWeapon.j3o" to "Materials/Generated/The Penance/TigerDaanav.j3m",
    "Models/The Penance/LevelNpc/VarahaRoopWeapon.j3o" to "Materials/Generated/The Penance/VarahaRoop.j3m",
    "Models/Kubera Lanka/LevelNpc/KuberaArmyMaceWeapon.j3o" to "Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m",
    "Models/Kubera Lanka/LevelNpc/KuberaArmyBow.j3o" to "Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m",
    "Models/Kubera Lanka/LevelNpc/KuberaArmyArrow.j3o" to "Materials/Generated/Kubera Lanka/KuberaArmyWeapon.j3m",
    "Models/Kailasha/LevelNpc/KailashaArmyDanda.j3o" to "Materials/Generated/Kailasha/KailashaArmy.j3m",
    "Models/Kailasha/LevelNpc/KailashaNandiWeapon.j3o" to "Materials/Generated/Kailasha/KailashaNandi.j3m",
    "Models/Kailasha/LevelNpc/KailashaShivaTrishul.j3o" to "Materials/Generated/Kailasha/KailashaShiva.j3m",
    "Models/Kishkindha/LevelNpc/KishkindhaVaanarMace.j3o" to "Materials/Generated/Kishkindha/VaanarMace.j3m",
    "Models/Kishkindha/LevelNpc/KishkindhaBaaliMace.j3o" to "Materials/Generated/Kishkindha/VaanarMace.j3m",
    "Models/Kishkindha/LevelNpc/KishkindhaBowArrow.j3o" to "Materials/Generated/Kishkindha/Vaanar.j3m",
    "Models/Kishkindha/LevelNpc/KishkindhaArrow.j3o" to "Materials/Generated/Kishkindha/Vaanar.j3m",
    "Models/Haihayas/LevelNpc/HaihayasChakraWeapon.j3o" to "Materials/Generated/Haihayas/HaihayasArmy.j3m",
    "Models/Haihayas/LevelNpc/HaihayasChakra.j3o" to "Materials/Generated/Haihayas/HaihayasArmy.j3m",
    "Models/Haihayas/LevelNpc/HaihayasArjunaChakraSword.j3o" to "Materials/Generated/Haihayas/KaartaVeeryaArjuna.j3m",
    "Models/Haihayas/LevelNpc/HaihayasArjunaChakra.j3o" to "Materials/Generated/Haihayas/KaartaVeeryaArjuna.j3m",
    "Models/Yaksha Kingdom/LevelNpc/YakshaArmyDanda.j3o" to "Materials/Generated/Yaksha Kingdom/YakshaArmy.j3m",
    "Models/Yama Lok/LevelNpc/YamaBuffaloArmyWeapon.j3o" to "Materials/Generated/Yama Lok/YamaBuffaloArmy.j3m",
    "Models/Yama Lok/LevelNpc/YamaDevaDanda.j3o" to "Materials/Generated/Yama Lok/YamaDeva.j3m",
    "Models/Swarga Lok/EntryIsland/LevelNpc/SwargaEntryArmyDanda.j3o" to "Materials/Generated/Swarga Lok/EntryIsland/SwargaEntryArmy.j3m",
    "Models/Swarga Lok/AgniLok/LevelNpc/AgniArmyWeapon.j3o" to "Materials/Generated/Swarga Lok/Agni Lok/AgniArmy.j3m",
    "Models/Swarga Lok/AgniLok/LevelNpc/AgniDevaWeapon.j3o" to "Materials/Generated/Swarga Lok/Agni Lok/AgniDeva.j3m",
    "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmyDanda.j3o" to "Materials/Generated/Swarga Lok/Vayu Lok/VayuArmy.j3m",
    "Models/Swarga Lok/VayuLok/LevelNpc/VayuArmyDandaBlade.j3o" to "Materials/Generated/Swarga Lok/Vayu Lok/VayuArmy.j3m",
    "Models/Swarga Lok/VayuLok/LevelNpc/VayuDevaDanda.j3o" to "Materials/Generated/Swarga Lok/Vayu Lok/VayuDeva.j3m",
    "Models/Swarga Lok/VayuLok/LevelNpc/VayuDevaDandaBlade.j3o" to "Materials/Generated/Swarga Lok/Vayu Lok/VayuDeva.j3m",
    "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmyWeapon.j3o" to "Materials/Generated/Swarga Lok/Varuna Lok/VarunaArmy.j3m",
    "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaArmyWeaponTooth.j3o" to "Materials/Generated/Swarga Lok/Varuna Lok/VarunaArmy.j3m",
    "Models/Swarga Lok/VarunaLok/LevelNpc/VarunaDevaDanda.j3o" to "Materials/Generated/Swarga Lok/Varuna Lok/VarunaDeva.j3m",
    "Models/Swarga Lok/IndraLok/LevelNpc/SuryaDevaWeapon.j3o" to "Materials/Generated/Swarga Lok/Indra Lok/SuryaDeva.j3m",
    "Models/Swarga Lok/IndraLok/LevelNpc/SuryaChakra.j3o" to "Materials/Generated/Swarga Lok/Indra Lok/SuryaDeva.j3m",
    "Models/Swarga Lok/IndraLok/LevelNpc/SuryaAstraChakra.j3o" to "Materials/Generated/Swarga Lok/Indra Lok/SuryaDeva.j3m",
    "Models/Swarga Lok/IndraLok/LevelNpc/IndraDevaWeapon.j3o" to "Materials/Generated/Swarga Lok/Indra Lok/IndraDeva.j3m"
)

/**
 * Mini-map: the world x/z point at the centre of each level's map image and the world units its
 * width (and height) spans. They follow the level states' MapBounds; levels 9a-9e, which have
 * none, span their path markers, start and portal.
 */
val centrePointMapViewNivatKavachas = Vector2f(0f, 0f)
val centrePointMapViewThePenance = Vector2f(0f, 0f)
/**
 * The only one of the first eight centres that is off the origin. The map image is shifted 35
 * units toward negative x and 32.5 toward positive z.
 */
val centrePointMapViewKuberaLanka = Vector2f(-35f, 32.5f)
val centrePointMapViewKailasha = Vector2f(0f, 0f)
val centrePointMapViewKishkindha = Vector2f(0f, 0f)
val centrePointMapViewHaihayas = Vector2f(0f, 0f)
val centrePointMapViewYaksha = Vector2f(0f, 0f)
val centrePointMapViewYamaLok = Vector2f(0f, 0f)
/**
 * From here on, the centres lie further along negative z, at -420, -1005, -1570 and -2150. So each
 * later Swarga map looks at a region far from the origin rather than at one shared space.
 */
val centrePointMapViewSwargaEntry = Vector2f(0f, 60f)
/**
 * A worked case: a span of 400 about this centre would cover x from -475 to -75 and z from -620 to
 * -220. That is the centre plus or minus half the span on each axis.
 */
val centrePointMapViewAgniLok = Vector2f(-275f, -420f)
val centrePointMapViewVayuLok = Vector2f(180f, -1005f)
val centrePointMapViewVarunaLok = Vector2f(405f, -1570f)
val centrePointMapViewIndraLok = Vector2f(615f, -2150f)

/**
 * Each value is the whole side of the square in world units, so the image reaches half of it from
 * its centre on each axis. For example, 1720 reaches 860 units left, right, up and down.
 */
const val mapView1WidthHeight = 1720f
const val mapView2WidthHeight = 1700f
const val mapView3WidthHeight = 1500f
const val mapView4WidthHeight = 1700f
const val mapView5WidthHeight = 1700f
const val mapView6WidthHeight = 1700f
const val mapView7WidthHeight = 1700f
/**
 * Level 8 covers 800 units, under half the span of levels 1 to 7, so one pixel of its image stands
 * for less ground.
 */
const val mapView8WidthHeight = 800f
/**
 * The level 9 sub-levels have the smallest spans, from 400 to 750 units.
 */
const val mapView9aWidthHeight = 400f
const val mapView9bWidthHeight = 550f
const val mapView9cWidthHeight = 750f
const val mapView9dWidthHeight = 600f
const val mapView9eWidthHeight = 600f

/**
 * Folder of the mini-map images inside the app's assets.
 */
const val mapAssetBaseAddress = "Textures/MapViews/"

/**
 * GameMap1View.jpg to GameMap8View.jpg, and GameMap9aView.jpg to GameMap9eView.jpg for the
 * sub-levels 0 to 4 of level 9.
 */
fun fetchMapViewImageAddress(level: Int, subLevel: Int): String {
    // For level 9, adding subLevel to the Char 'a' gives a Char, which is then appended: subLevel
    // 2 gives "Textures/MapViews/GameMap9cView.jpg". Any other level ignores subLevel and inserts
    // its number, so level 3 gives "Textures/MapViews/GameMap3View.jpg".
    return if (level == 9)
        mapAssetBaseAddress + "GameMap9" + ('a' + subLevel) + "View.jpg"
    else
        mapAssetBaseAddress + "GameMap" + level + "View.jpg"
}
