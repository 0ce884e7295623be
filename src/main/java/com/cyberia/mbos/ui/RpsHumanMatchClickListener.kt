package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to onRpsHumanMatchClick. first, second and third are Ref cells, so a value
 * written during one click stays visible in later clicks.
 */
class RpsHumanMatchClickListener(
    val busy: Ref.BooleanRef,
    val first: Ref.ObjectRef<Move?>,
    val second: Ref.ObjectRef<Move?>,
    val third: Ref.ObjectRef<Move?>,
    val button: MaterialButton,
    val tvBig: TextView,
    val activity: MainActivity,
    val tvScore: TextView,
    val tvRound: TextView
) : View.OnClickListener {
 override fun onClick(view: View) {
  onRpsHumanMatchClick(busy, first, second, third, button, tvBig, activity, tvScore, tvRound, view)
 }
}
