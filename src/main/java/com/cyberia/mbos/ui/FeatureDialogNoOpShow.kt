/*
 * Default zero-argument callback; invoking it does nothing and returns Unit.
 */
package com.cyberia.mbos.ui

/** 默认回调：不做任何事。 */
internal object FeatureDialogNoOpShow : Function0<Unit> {
    override fun invoke() {}
}
