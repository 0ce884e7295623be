package com.cyberia.mbos.ui

/**
 * Also a no-op callback; behaves the same as FeatureDialogNoOpShow.
 */
internal object FeatureDialogNoOpDismiss : () -> Unit {
    override fun invoke() {}
}
