package de.lanveria.fieldnotes

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the observer again as soon as the composition is left. */
class AutoSyncDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * With a null lifecycle this does nothing, since no observer was registered.
     */
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
