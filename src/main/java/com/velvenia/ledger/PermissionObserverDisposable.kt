/*
 * Returned by a DisposableEffect; on dispose it removes the observer from the lifecycle, so the
 * observer stops receiving events.
 */
package com.velvenia.ledger

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PermissionObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
