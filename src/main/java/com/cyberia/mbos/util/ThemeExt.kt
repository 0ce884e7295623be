package com.cyberia.mbos.util

import android.content.Context
import android.util.TypedValue

fun Context.themeColor(attr: Int, fallback: Int = 0): Int {
    val tv = TypedValue()
    // References are followed. If the theme lacks attr, fallback (0 by default) is returned.
    return if (theme.resolveAttribute(attr, tv, true)) tv.data else fallback
}
