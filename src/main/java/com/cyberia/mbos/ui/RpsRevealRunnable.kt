package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Runnable form of refreshPickedRound, so the refresh can be posted or scheduled and still see the
 * shared state.
 */
class ConsoleMoreGameKtLambda8(
    val selected: Ref.ObjectRef<*>,
    val picked: HashSet<*>,
    val flag: Ref.BooleanRef,
    val activity: MainActivity,
    val label: TextView,
    val label1: TextView,
    val label2: TextView,
    val countA: Ref.IntRef,
    val countB: Ref.IntRef
) : Runnable {
 override fun run() {
  refreshPickedRound(selected, picked, flag, activity, label, label1, label2, countA, countB)
 }
}
