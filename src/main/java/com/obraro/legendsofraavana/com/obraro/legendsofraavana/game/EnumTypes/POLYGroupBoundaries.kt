/*
 * Lists twelve group boundaries, each holding an integer from 1 to 12 that equals its position in
 * the list plus one.
 */
package com.obraro.legendsofraavana.com.obraro.legendsofraavana.game.EnumTypes

enum class POLYGroupBoundaries(val boundary: Int) {
    BOUNDARY_1(1),
    BOUNDARY_2(2),
    BOUNDARY_3(3),
    BOUNDARY_4(4),
    BOUNDARY_5(5),
    BOUNDARY_6(6),
    BOUNDARY_7(7),
    BOUNDARY_8(8),
    BOUNDARY_9(9),
    BOUNDARY_10(10),
    BOUNDARY_11(11),
    BOUNDARY_12(12)
}
