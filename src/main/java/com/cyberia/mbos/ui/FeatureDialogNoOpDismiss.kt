package com.cyberia.mbos.ui

/**
 * Also a no-op callback; behaves the same as FeatureDialogAction1.
 */
internal object FeatureDialogAction2 : () -> Unit {
    override fun invoke() {}
}
