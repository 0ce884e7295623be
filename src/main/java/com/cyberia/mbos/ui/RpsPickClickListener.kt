package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.cyberia.mbos.MainActivity
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Holds the shared Ref cells and labels, so every click reaches onRpsPickClick with the same
 * mutable pick state.
 */
class RpsPickClickListener(
    val busy: Ref.BooleanRef,
    val mine: Ref.ObjectRef<Move?>,
    val winsMe: Ref.IntRef,
    val winsBoard: Ref.IntRef,
    val activity: MainActivity,
    val tvBig: TextView,
    val tvScore: TextView,
    val tvRound: TextView,
    val played: HashSet<Int>
) : View.OnClickListener {
 override fun onClick(view: View) {
  onRpsPickClick(busy, mine, winsMe, winsBoard, activity, tvBig, tvScore, tvRound, played, view)
 }
}
