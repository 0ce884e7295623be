package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to onRoundButtonClick. first, second and third are Ref cells, so a value written
 * during one click stays visible in later clicks.
 */
class ConsoleMoreGameKtLambda9(
    val flag: Ref.BooleanRef,
    val first: Ref.ObjectRef<*>,
    val second: Ref.ObjectRef<*>,
    val third: Ref.ObjectRef<*>,
    val button: MaterialButton,
    val label: TextView,
    val activity: MainActivity,
    val label1: TextView,
    val label2: TextView
) : View.OnClickListener {
 override fun onClick(view: View) {
  onRoundButtonClick(flag, first, second, third, button, label, activity, label1, label2, view)
 }
}
