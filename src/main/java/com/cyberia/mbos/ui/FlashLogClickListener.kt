/*
 * Click handler for one flash-log row: it forwards its index, the shared set of selected indices,
 * and the row and status views to onFlashLogClick.
 */
package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.cyberia.mbos.MainActivity

internal class FlashLogClickListener(
    private val index: Int, private val selected: HashSet<Int>, private val row: TextView,
    private val activity: MainActivity, private val status: TextView
) : View.OnClickListener {
    override fun onClick(view: View) { onFlashLogClick(index, selected, row, activity, status, view) }
}
