package com.cyberia.mbos.ui

import android.view.HapticFeedbackConstants
import android.view.View
import com.cyberia.mbos.util.ThemeManager

/** Uniform haptic feedback (only fires when the "haptic feedback" switch is on). */
object Haptics {
    fun tick(view: View) { if (ThemeManager.isHapticEnabled(view.context)) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
    fun View.setOnClickWithHaptic(action: () -> Unit) { setOnClickListener { tick(it); action() } }
}
