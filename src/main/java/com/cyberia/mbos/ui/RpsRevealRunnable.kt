package com.cyberia.mbos.ui

import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Runnable form of revealRpsRound, so the reveal can be posted or scheduled and still see the
 * shared state.
 */
class RpsRevealRunnable(
    val mine: Ref.ObjectRef<Move?>,
    val played: HashSet<Int>,
    val busy: Ref.BooleanRef,
    val activity: MainActivity,
    val tvBig: TextView,
    val tvScore: TextView,
    val tvRound: TextView,
    val winsMe: Ref.IntRef,
    val winsBoard: Ref.IntRef
) : Runnable {
 override fun run() {
  revealRpsRound(mine, played, busy, activity, tvBig, tvScore, tvRound, winsMe, winsBoard)
 }
}
