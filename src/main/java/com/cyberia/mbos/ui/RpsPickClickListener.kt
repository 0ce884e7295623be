package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Holds the shared Ref cells and labels, so every click reaches onPickClick with the same mutable
 * pick state.
 */
class ConsoleMoreGameKtLambda10(
    val flag: Ref.BooleanRef,
    val selected: Ref.ObjectRef<*>,
    val countA: Ref.IntRef,
    val countB: Ref.IntRef,
    val activity: MainActivity,
    val label: TextView,
    val label1: TextView,
    val label2: TextView,
    val picked: HashSet<*>
) : View.OnClickListener {
 override fun onClick(view: View) {
  onPickClick(flag, selected, countA, countB, activity, label, label1, label2, picked, view)
 }
}
