/*
 * Empties the given input field whenever it is invoked.
 */
package com.cyberia.mbos

import android.widget.EditText

    internal class ClearInput(private val input: EditText) : () -> Unit {
        override fun invoke() { input.setText("") }
    }
