/*
 * Reads a color from the current theme, and returns the fallback when the attribute cannot be
 * resolved.
 */
package com.cyberia.mbos.util

import android.content.Context
import android.util.TypedValue

fun Context.themeColor(attr: Int, fallback: Int = 0): Int {
    val tv = TypedValue()
    return if (theme.resolveAttribute(attr, tv, true)) tv.data else fallback
}

/** 两参形式：非 Context 接收者处（如自定义 View、工具函数）取主题色，解析不到返回 0 */
fun themeColor(context: Context, attr: Int): Int = context.themeColor(attr)
