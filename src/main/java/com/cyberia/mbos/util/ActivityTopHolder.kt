/*
 * Shares one Activity reference that any thread can read via a volatile field.
 */
package com.cyberia.mbos.util

import android.app.Activity

/** 记录最近一个可见的 Activity。 */
object ActivityTopHolder {
    @Volatile var top: Activity? = null
}
