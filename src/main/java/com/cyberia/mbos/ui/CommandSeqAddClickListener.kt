package com.cyberia.mbos.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.cyberia.mbos.MainActivity

/**
 * Holds no state; every click forwards both inputs, the item list and the container to onAddClick.
 */
internal class FeatureAddClickListener(
    private val textInput: EditText, private val activity: MainActivity,
    private val otherInput: EditText, private val items: ArrayList<*>,
    private val container: LinearLayout, private val host: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View) { onAddClick(textInput, activity, otherInput, items, container, host, view) }
}
