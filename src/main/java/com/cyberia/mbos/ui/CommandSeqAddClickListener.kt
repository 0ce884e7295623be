package com.cyberia.mbos.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.cyberia.mbos.MainActivity

/**
 * Holds no state; every click forwards both inputs, the step list and the container to
 * onCommandSeqAddClick.
 */
internal class CommandSeqAddClickListener(
    private val etCmd: EditText, private val activity: MainActivity,
    private val etDelay: EditText, private val steps: ArrayList<CommandSeqStore.Step>,
    private val listBox: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) { onCommandSeqAddClick(etCmd, activity, etDelay, steps, listBox, view) }
}
