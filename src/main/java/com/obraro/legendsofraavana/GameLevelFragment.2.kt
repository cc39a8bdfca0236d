package com.obraro.legendsofraavana

import android.content.Context
import android.util.TypedValue

fun Context.toPx(dp: Int): Float{
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP ,
        dp.toFloat() ,
        resources.displayMetrics
    )
}

fun Context.toDp(px: Float): Float{
    val dpi: Float = resources.displayMetrics.densityDpi.toFloat()
    // 160 dpi is the one-to-one baseline, so 100 px at 320 dpi gives 50 dp.
    return px / (dpi / 160)
}
