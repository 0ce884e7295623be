/*
 * Click handler for a feature chip with no logic of its own: it passes the chip, the shared set of
 * selected names, its feature, the activity and the label to onFeatureChipClick.
 */
package com.cyberia.mbos.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.cyberia.mbos.MainActivity

internal class FeatureChipClickListener(
    private val chip: Chip, private val selected: HashSet<String>,
    private val feature: FeatureCatalog.Feature, private val activity: MainActivity,
    private val label: TextView
) : View.OnClickListener {
    override fun onClick(view: View) { onFeatureChipClick(chip, selected, feature, activity, label, view) }
}
